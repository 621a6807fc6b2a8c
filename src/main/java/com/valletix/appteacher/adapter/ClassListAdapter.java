/*
 * Shows lesson groups as expandable rows. Each row has a title with icon, name and student count,
 * and a nested ChildLessonAdapter list of that group's schedules. The expanded state lives on the
 * ClassGroup model in isExpanded, so bindData restores the arrow and child visibility whenever a
 * row is bound again. A title tap flips the flag and updates the views in place without notifying
 * the adapter. setItems replaces the whole list and refreshes every row.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.model.AttendClassList.ClassGroup;
import com.valletix.appteacher.model.AttendClassList.ClassGroup.CourseSchedule;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;

import java.util.List;

public class ClassListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * May be null; getItemCount then reports no rows.
     */
    private List<ClassGroup> items;

    public ClassListAdapter(Context context, List<ClassGroup> items) {
        this.context = context;
        this.items = items;
    }

    public ClassGroup getItem(int position) {
        return items.get(position);
    }


    /**
     * Swaps in the new list and redraws all rows, since nothing tells which rows changed.
     */
    public void setItems(List<ClassGroup> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AttendGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_attend_class, parent, false);
        return new AttendGroupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AttendGroupHolder) holder).bindData();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    class AttendGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout titleLayout;
        private ImageView lessonIcon;
        private ImageView statusIcon;
        private TextView lessonName;
        private TextView totalStudents;
        private RecyclerView childRecycler;

        public AttendGroupHolder(View view) {
            super(view);
            titleLayout = view.findViewById(R.id.group_title);
            lessonIcon = view.findViewById(R.id.ic_lesson);
            statusIcon = view.findViewById(R.id.group_status);
            lessonName = view.findViewById(R.id.lesson_name);
            totalStudents = view.findViewById(R.id.lesson_total_students);
            childRecycler = view.findViewById(R.id.child_recycler);

            titleLayout.setOnClickListener(this);
            childRecycler.setLayoutManager(new LinearLayoutManager(context));
            // Tablets get 24dp of left padding and phones 12dp; the title keeps 12dp on the right
            // and the child list none.
            titleLayout.setPadding(Utils.isTablet(context) ? Utils.dp2px(context, 24) : Utils.dp2px(context, 12), 0,
                    Utils.dp2px(context, 12), 0);
            childRecycler.setPadding(Utils.isTablet(context) ? Utils.dp2px(context, 24) : Utils.dp2px(context, 12), 0, 0,
                    0);

        }

        private void bindData() {
            // The item comes from the holder's current adapter position, not the position passed
            // to onBindViewHolder.
            ClassGroup group = getItem(getAdapterPosition());
            lessonName.setText(group.milesson_name);
            totalStudents.setText(group.student_milesson_count);
            GlideUtil.loadImage(context, group.milesson_icon, lessonIcon);
            //控制展开或折叠
            //控制孩子的显示和隐藏
            if (group.isExpanded) {
                statusIcon.setBackgroundResource(R.mipmap.ic_arrow_down_black);
                childRecycler.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setBackgroundResource(R.mipmap.ic_arrow_right_black);
                childRecycler.setVisibility(View.GONE);
            }
            List<CourseSchedule> lessons = group.milesson_data;
            // A new child adapter is built on every bind, so the nested list shows the
            // milesson_data of the group now in this row.
            ChildLessonAdapter childAdapter = new ChildLessonAdapter(context, lessons);
            childRecycler.setAdapter(childAdapter);
        }

        @Override
        public void onClick(View view) {
            ClassGroup group = getItem(getAdapterPosition());
            // Only titleLayout has this listener, so taps elsewhere in the row never toggle the
            // group.
            if (view == titleLayout) {
                if (group.isExpanded) {
                    //折叠
                    group.isExpanded = false;
                    statusIcon.setBackgroundResource(R.mipmap.ic_arrow_right_black);
                    childRecycler.setVisibility(View.GONE);
                } else {
                    //展开
                    group.isExpanded = true;
                    statusIcon.setBackgroundResource(R.mipmap.ic_arrow_down_black);
                    childRecycler.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
