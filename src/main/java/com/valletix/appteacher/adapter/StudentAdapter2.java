/*
 * Lists the members of a class in one RecyclerView. Rows whose role is "助教" use the assistant
 * layout, which also shows the header text, member count and rating. All other rows use the
 * student layout. updateData replaces the list and header values and rebinds every row. A row tap
 * opens the member's detail URL, and the cancel button reports the member to cancelListener.
 * Whether cancel is shown is fixed from hideCancel when each holder is created.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.TeacherStudentList;
import com.valletix.appteacher.router.WebNavigator;
import com.jalrorix.tools.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class StudentAdapter2 extends RecyclerView.Adapter {

    /**
     * updateData replaces this reference wholesale, and it is kept as passed.
     */
    private List<TeacherStudentList.TeacherStudent> students;
    private String header;
    private int memberCount;
    /**
     * This is read only in the holder constructor, so it must be set before holders are created.
     */
    private boolean hideCancel;
    private Context context;

    private OnItemLongClickListener<TeacherStudentList.TeacherStudent> cancelListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindStudentHolder((StudentViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createStudentHolder(parent, viewType);
    }

    public void setOnCancelClickListener(OnItemLongClickListener<TeacherStudentList.TeacherStudent> cancelListener) {
        this.cancelListener = cancelListener;
    }

    public StudentAdapter2(Context context, List<TeacherStudentList.TeacherStudent> items) {
        this.context = context;
        this.students = items;
    }

    /**
     * The header and memberCount are shown only by assistant rows, and the rebind applies them to
     * all rows at once.
     */
    public void updateData(List<TeacherStudentList.TeacherStudent> items, String header, int memberCount) {
        this.students = items;
        this.header = header;
        this.memberCount = memberCount;
        super.notifyDataSetChanged();
    }

    public void setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
    }

    public int getStudentCount() {
        List<TeacherStudentList.TeacherStudent> list = new ArrayList<>();
        // Requires students to be non-null. Entries whose role is not "助教" are counted. For
        // example, roles [null, "助教", "x"] give 2.
        for (TeacherStudentList.TeacherStudent item : students) {
            if (TextUtils.isEmpty(item.role) || !"助教".equals(item.role))
                list.add(item);
        }

        return list.size();
    }


    @NonNull
    public StudentViewHolder createStudentHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 inflates the student layout and any other type inflates the assistant
        // layout.
        View root = viewType == 1 ? LayoutInflater.from(context).inflate(R.layout.item_student_layout, parent, false) : LayoutInflater.from(context).inflate(R.layout.item_assistant_layout, parent, false);
        return new StudentViewHolder(root);
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty role counts as a student row (type 1).
        TeacherStudentList.TeacherStudent student = getItem(position);
        // 1: student row, 2: assistant (助教) row
        if (TextUtils.isEmpty(student.role) || !"助教".equals(student.role))
            return 1;
        else
            return 2;
    }

    public TeacherStudentList.TeacherStudent getItem(int pos) {
        return students.get(pos);
    }

    public void bindStudentHolder(@NonNull StudentViewHolder holder, int position) {
        holder.bindData();
    }

    @Override
    public int getItemCount() {
        return students == null ? 0 : students.size();
    }

    class StudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView studentAvatar;
        private TextView studentName;
        private TextView studentPhone;
        private TextView confirmStatusView;
        private TextView studentClass;
        private TextView joinTime;
        private Button cancelButton;


        private TextView lessonDate;
        private TextView classmates;
        private TextView teacherName;
        private TextView teacherPhone;
        private TextView approveStatus;
        private RatingBar teacherRating;
        private ImageView teacherAvatar;

        /**
         * The holder looks up views from both layouts. Ids missing from the inflated layout stay
         * null, and bindData touches only views from the layout its role selects.
         */
        public StudentViewHolder(View itemView) {
            super(itemView);
            studentAvatar = itemView.findViewById(R.id.student_avator);
            teacherAvatar = itemView.findViewById(R.id.teacher_avator);
            studentName = itemView.findViewById(R.id.student_name);
            studentPhone = itemView.findViewById(R.id.student_phone);
            confirmStatusView = itemView.findViewById(R.id.teacher_status);
            studentClass = itemView.findViewById(R.id.student_class);
            joinTime = itemView.findViewById(R.id.student_join_time);
            cancelButton = itemView.findViewById(R.id.cancel_confirm);

            lessonDate = itemView.findViewById(R.id.lesson_date);
            classmates = itemView.findViewById(R.id.class_mates);
            teacherName = itemView.findViewById(R.id.teacher_name);
            teacherPhone = itemView.findViewById(R.id.teacher_phone);
            approveStatus = itemView.findViewById(R.id.approve_status);
            teacherRating = itemView.findViewById(R.id.teacher_level);

            itemView.setOnClickListener(this);

            // The cancel button may be absent from the inflated layout, and it is wired only when
            // hideCancel is false at construction.
            if (cancelButton != null) {
                if (hideCancel) {
                    cancelButton.setVisibility(View.GONE);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(this);
                }
            }
        }

        private void bindData() {
            TeacherStudentList.TeacherStudent data = getItem(getAdapterPosition());
            // This branches on role the same way getItemViewType does, since "助教".equals(null) is
            // false, so the views used always exist in the inflated layout.
            if (!"助教".equals(data.role)) {
                GlideUtil.loadCircleImage(context, studentAvatar, data.head_image, 0, R.drawable.default_icon);
                // The name is shown as user_name followed by the id in parentheses. For example,
                // "abc" and 12 give "abc(12)".
                studentName.setText(data.user_name + "(" + data.user_id + ")");
                studentPhone.setText(data.mobile);
                confirmStatusView.setText(data.confirm_status);
                studentClass.setVisibility(View.VISIBLE);
                joinTime.setVisibility(View.VISIBLE);
                // Empty values are written as "" so a recycled row never keeps the previous
                // member's text.
                studentClass.setText(TextUtils.isEmpty(data.remark_info) ? "" : data.remark_info);
                joinTime.setText(TextUtils.isEmpty(data.timestamp) ? "" : data.timestamp);
            } else {
                lessonDate.setText(header);
                // A count of 0 shows nothing, and otherwise the count is suffixed with "人". For
                // example, 8 shows "8人".
                if (memberCount == 0)
                    classmates.setText("");
                else
                    classmates.setText(memberCount + "人");
                teacherName.setText(data.user_name + "(" + data.user_id + ")");
                teacherPhone.setText(data.mobile);
                approveStatus.setText(data.confirm_status);
                // favorable_rate is passed straight to the RatingBar as the star value.
                teacherRating.setRating(data.favorable_rate);
                GlideUtil.loadCircleImage(context, teacherAvatar, data.head_image, 0, R.drawable.default_icon);
            }
        }

        @Override
        public void onClick(View v) {
            TeacherStudentList.TeacherStudent data = students.get(getAdapterPosition());
            if (v == itemView) {
                // Opening the detail page needs a cancelListener to be set, even though the page is
                // opened without it.
                if (cancelListener != null)
                    WebNavigator.openWebPage(itemView.getContext(), data.get_user_detail_url);
            } else if (v == cancelButton) {
                // A cancel tap requires cancelListener to be set, because it is called here
                // without a null check.
                cancelListener.onItemLongClick(data, getAdapterPosition());
            }
        }
    }
}
