/*
 * Lists teachers in a RecyclerView with a single selection kept in each item's is_selected flag,
 * so the caller's objects carry the selection and getSelectedTeacher reads it back. Tapping a row
 * toggles its own selection and clears all others, then redraws the whole list so the old
 * checkmark goes away. Rows whose is_delete is not 0 are bound as hidden views. The status button,
 * shown only when remove_url is set, hands the teacher to the remove listener.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.TeacherStudentList;
import com.jalrorix.tools.GlideUtil;

import java.util.List;

public class TeacherAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list; selection changes are written straight into its items.
     */
    private List<TeacherStudentList.TeacherStudent> teachers;
    private OnItemLongClickListener<TeacherStudentList.TeacherStudent> removeListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((TeacherViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setOnRemoveClickListener(OnItemLongClickListener<TeacherStudentList.TeacherStudent> removeListener){
        this.removeListener = removeListener;
    }


    public TeacherAdapter(Context context, List<TeacherStudentList.TeacherStudent> data) {
        this.context = context;
        this.teachers = data;
    }

    public void updateData(List<TeacherStudentList.TeacherStudent> data) {
        this.teachers = data;
        super.notifyDataSetChanged();
    }

    public TeacherStudentList.TeacherStudent getTeacher(int position) {
        return teachers.get(position);
    }

    public TeacherStudentList.TeacherStudent getSelectedTeacher() {
        // Returns the first selected teacher, or null for a null or empty list or when none is
        // selected; after any row tap, at most one teacher is selected.
        if (teachers != null && teachers.size() > 0) {
            for (int i = 0; i < teachers.size(); i++) {
                if (teachers.get(i).is_selected) {
                    return teachers.get(i);
                }
            }
        }
        return null;
    }

    @NonNull
    public TeacherViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_teacher_layout, parent, false);
        return new TeacherViewHolder(view);
    }

    public void bindHolder(@NonNull final TeacherViewHolder holder, final int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return teachers == null ? 0 : teachers.size();
    }

    class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView checkBox;
        private ImageView avatarView;
        private TextView nameView;
        private TextView phoneView;
        private TextView statusView;
        private RatingBar ratingBar;

        public TeacherViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            avatarView = view.findViewById(R.id.teacher_avator);
            nameView = view.findViewById(R.id.teacher_name);
            phoneView = view.findViewById(R.id.teacher_phone);
            statusView = view.findViewById(R.id.teacher_status);
            ratingBar = view.findViewById(R.id.teacher_level);
            view.setOnClickListener(this);
            // Both the row and the status button route to onClick, which tells them apart by view
            // identity.
            statusView.setOnClickListener(this);
        }

        private void bind() {
            // Reads by adapter position rather than by the bind argument, which bindHolder
            // ignores.
            TeacherStudentList.TeacherStudent teacher = getTeacher(getAdapterPosition());
            // A deleted teacher still counts in getItemCount; only its view is hidden.
            if (teacher.is_delete == 0) {
                itemView.setVisibility(View.VISIBLE);
                GlideUtil.loadCircleImage(context, avatarView, teacher.head_image, R.drawable.default_icon, R.drawable.default_icon);
                nameView.setText(teacher.user_name);
                phoneView.setText(teacher.mobile);
                ratingBar.setRating(teacher.favorable_rate);
                // The check image's selected state mirrors is_selected, so it is the redraw that
                // moves the mark.
                checkBox.setSelected(teacher.is_selected);

                // Hidden when the server gives no remove address, so only removable teachers can
                // be tapped for removal.
                if (TextUtils.isEmpty(teacher.remove_url)) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                }
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            TeacherStudentList.TeacherStudent teacher = getTeacher(getAdapterPosition());
            if(view!=null && view == statusView){
                if(removeListener!=null)
                    removeListener.onItemLongClick(teacher, getAdapterPosition());
            }else if(view!=null && view == itemView){
                // Single selection: clicking a selected item clears it, otherwise it becomes the only selected one
                if (teacher.is_selected) {
                    // For example, with the second of three teachers selected, tapping the third
                    // clears every flag and selects the third; tapping the third again leaves none
                    // selected.
                    teacher.is_selected = false;
                } else {
                    for (TeacherStudentList.TeacherStudent t : teachers) {
                        t.is_selected = false;
                    }
                    teacher.is_selected = true;
                }
                // A full redraw is needed because the row that was selected before can be anywhere
                // in the list.
                TeacherAdapter.super.notifyDataSetChanged();
            }

        }

    }


}
