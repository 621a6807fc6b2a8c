/*
 * Shows class students in a RecyclerView. Each row loads the avatar as a circle and shows the name
 * with the user id in brackets and the phone number. The remove button appears only for students
 * that have a delete_student_url. Row taps go to the listener from setOnItemClickListener through
 * onItemLongClick, and remove taps go to the delete listener through onItemClick, both with the
 * student and its adapter position.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemClickListener;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.ClassStudents;
import com.jalrorix.tools.GlideUtil;

import java.util.List;

public class StudentAdapter3 extends RecyclerView.Adapter {
    private Context context;
    /**
     * Held by reference; updateData replaces it and redraws every row.
     */
    private List<ClassStudents.StudentItem> students;
    private OnItemLongClickListener<ClassStudents.StudentItem> clickListener;
    private OnItemClickListener<ClassStudents.StudentItem> deleteListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((StudentViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setOnItemClickListener(OnItemLongClickListener<ClassStudents.StudentItem> listener){
        this.clickListener = listener;
    }

    public void setOnDeleteListener(OnItemClickListener<ClassStudents.StudentItem> listener){
        this.deleteListener = listener;
    }



    public StudentAdapter3(Context context, List<ClassStudents.StudentItem> data) {
        this.context = context;
        this.students = data;
    }

    public void updateData(List<ClassStudents.StudentItem> data) {
        this.students = data;
        super.notifyDataSetChanged();
    }

    @NonNull
    public StudentViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_student_layout, parent, false);
        return new StudentViewHolder(view);
    }

    public ClassStudents.StudentItem getStudent(int position) {
        // Throws for a position outside the list, as List.get does.
        return students.get(position);
    }

    /**
     * The position argument is unused; bind reads getAdapterPosition instead.
     */
    public void bindHolder(@NonNull final StudentViewHolder holder, final int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return students == null ? 0 : students.size();
    }

    class StudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatarView;
        private TextView nameView;
        private TextView phoneView;
        private TextView removeButton;

        public StudentViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.student_avator);
            nameView = view.findViewById(R.id.student_name);
            phoneView = view.findViewById(R.id.student_phone);
            removeButton = view.findViewById(R.id.remove_student);
            // One listener serves both the row and the remove button, and onClick tells them apart
            // by view identity.
            view.setOnClickListener(this);
        }

        private void bind() {
            ClassStudents.StudentItem student = getStudent(getAdapterPosition());
            GlideUtil.loadCircleImage(context, avatarView, student.head_img, 0, R.drawable.default_icon);
            // For example, name "A" and user_id "7" show as "A(7)".
            nameView.setText(student.name + "(" + student.user_id + ")");
            phoneView.setText(student.phonenum);

            // Visibility is reset on every bind, so a recycled row never keeps a button left over
            // from another student.
            if (TextUtils.isEmpty(student.delete_student_url)) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                // The listener is attached only when the button is shown.
                removeButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if(view == itemView){
                if (clickListener != null) {
                    // Row taps are dropped when no listener is set.
                    clickListener.onItemLongClick(students.get(getAdapterPosition()), getAdapterPosition());
                }
            }else if(view == removeButton){
                // This path calls deleteListener without a null check, so setOnDeleteListener must
                // be called before any student with a delete_student_url is shown.
                deleteListener.onItemClick(students.get(getAdapterPosition()), getAdapterPosition());
            }
        }

    }


}
