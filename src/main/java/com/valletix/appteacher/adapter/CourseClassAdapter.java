/*
 * Lists classes, one row each with the class name, class id and student count, and reports a tap
 * on a row to a listener together with the row position. The listener uses the
 * OnItemLongClickListener interface but is called on an ordinary click. When no listener is set,
 * taps do nothing.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.AttendClassList.ClassGroup.ClassItem;

import java.util.List;

public class CourseClassAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ClassItem> courses;
    /**
     * Public, so it can also be assigned directly instead of through the setter.
     */
    public OnItemLongClickListener<ClassItem> listener;

    public void setOnItemClickListener(OnItemLongClickListener<ClassItem> listener) {
        this.listener = listener;
    }

    public CourseClassAdapter(Context context, List<ClassItem> courses) {
        this.context = context;
        this.courses = courses;
    }

    @NonNull
    @Override
    public CourseClassHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_child_lclasses_layout, parent, false);
        return new CourseClassHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CourseClassHolder) holder).bindData();
    }

    public ClassItem getItem(int position) {
        return courses.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list.
        return courses == null ? 0 : courses.size();
    }

    class CourseClassHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView className;
        TextView classId;
        TextView totalStudents;

        public CourseClassHolder(View view) {
            super(view);
            className = view.findViewById(R.id.class_name);
            classId = view.findViewById(R.id.class_id);
            totalStudents = view.findViewById(R.id.class_total_students);
            view.setOnClickListener(this);
        }

        public void bindData() {
            // Reads the item at the holder's current adapter position.
            ClassItem item = getItem(getAdapterPosition());
            className.setText(item.class_name);
            classId.setText(item.vs_class_id);
            totalStudents.setText(item.student_count);
        }

        @Override
        public void onClick(View view) {
            ClassItem item = getItem(getAdapterPosition());
            // Only the row view is registered, so every tap on the row reaches the listener once
            // one is set.
            if (view == itemView && listener != null)
                listener.onItemLongClick(item, getAdapterPosition());
        }
    }
}
