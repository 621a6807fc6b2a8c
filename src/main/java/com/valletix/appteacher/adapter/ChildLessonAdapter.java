/*
 * Lists course schedules. Each row shows the start and end time, a lesson count with an optional
 * rate, and a nested list of that schedule's classes built by CourseClassAdapter. Tapping the row,
 * or any class row inside it, opens LessonDetailActivity with the schedule's course_schedule_url
 * under the extra key LessonUrl. Rows find their item through getAdapterPosition both when bound
 * and when clicked.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.activity.LessonDetailActivity;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.AttendClassList.ClassGroup.ClassItem;
import com.valletix.appteacher.model.AttendClassList.ClassGroup.CourseSchedule;

import java.util.List;

public class ChildLessonAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CourseSchedule> lessons;

    public ChildLessonAdapter(Context context, List<CourseSchedule> lessons) {
        this.context = context;
        this.lessons = lessons;
    }

    /**
     * Reads straight from the list by index, so the position must lie inside it.
     */
    public CourseSchedule getItem(int position) {
        return lessons.get(position);
    }

    @NonNull
    @Override
    public ChildLessonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cild_milesson, parent, false);
        return new ChildLessonHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ChildLessonHolder) holder).bindData();
    }


    @Override
    public int getItemCount() {
        // A null list shows as an empty list.
        return lessons == null ? 0 : lessons.size();
    }

    class ChildLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout titleLayout;
        private TextView lessonTime;
        private TextView lessonStudents;
        private RecyclerView classRecycler;

        public ChildLessonHolder(View view) {
            super(view);
            titleLayout = view.findViewById(R.id.title_layout);
            lessonTime = view.findViewById(R.id.lesson_time);
            lessonStudents = view.findViewById(R.id.lesson_students);
            classRecycler = view.findViewById(R.id.class_recycler);
            view.setOnClickListener(this);
            // The nested list gets its layout manager once per holder, while its adapter is
            // replaced on every bind.
            classRecycler.setLayoutManager(new LinearLayoutManager(context));
        }

        private void bindData() {
            CourseSchedule lesson = getItem(getAdapterPosition());
            // A null or empty class_rate leaves the brackets empty, e.g. a count of 12 reads 12
            // ().
            String rate = TextUtils.isEmpty(lesson.class_rate) ? "" : lesson.class_rate;
            // Example: class_start 09:00 and class_end 10:00 show as 09:00 至 10:00.
            String timeText = lesson.class_start + " 至 " + lesson.class_end;
            lessonTime.setText(timeText);
            String studentsText = lesson.lesson_count + " (" + rate + ")";
            lessonStudents.setText(studentsText);
            List<ClassItem> courseData = lesson.course_data;
            CourseClassAdapter classAdapter = new CourseClassAdapter(context, courseData);
            classRecycler.setAdapter(classAdapter);
            // The nested adapter reports ordinary taps through this long-click interface;
            // whichever class is tapped, the same schedule detail opens.
            classAdapter.setOnItemClickListener(new OnItemLongClickListener<ClassItem>() {
                @Override
                public void onItemLongClick(ClassItem data, int position) {
                    context.startActivity(new Intent(context, LessonDetailActivity.class)
                            .putExtra("LessonUrl", lesson.course_schedule_url));
                }
            });
        }

        @Override
        public void onClick(View view) {
            CourseSchedule lesson = getItem(getAdapterPosition());
            // Only the row view is registered with this listener, so the check matches each click
            // it gets.
            if (view == itemView) {
                context.startActivity(new Intent(context, LessonDetailActivity.class)
                        .putExtra("LessonUrl", lesson.course_schedule_url));
            }
        }
    }

}
