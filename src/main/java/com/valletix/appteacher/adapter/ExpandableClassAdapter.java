/*
 * Supplies an ExpandableListView with lesson summaries as groups and, for each group, a list of
 * class sessions as children. childLists is read with the same index as groups, so the two lists
 * must stay aligned. Each group and child view is inflated fresh and filled directly, and
 * convertView is not used. A child shows its date and student total plus one inflated row per
 * class in detailInfo. Taps go to one listener: a class row sends onResult with the session's
 * schedule_url, and the time view sends onItemAction with that url and the group position.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.listener.OnItemEventListener;
import com.valletix.appteacher.model.ClassDetail;
import com.valletix.appteacher.model.ClassDetail.ClassDetailItem;
import com.valletix.appteacher.model.LessonSummary;
import com.jalrorix.tools.GlideUtil;

import java.util.List;

public class ExpandableClassAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<LessonSummary> groups;
    private List<List<ClassDetail>> childLists;
    /**
     * Shared by all child views; when it is null, taps are ignored.
     */
    private OnItemEventListener<String, String> listener;

    public ExpandableClassAdapter(Context context, List<LessonSummary> groups, List<List<ClassDetail>> childLists) {
        this.context = context;
        this.groups = groups;
        this.childLists = childLists;
    }

    public void setOnChildClickListener(OnItemEventListener<String, String> listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        // A null groups list gives no groups.
        return groups == null ? 0 : groups.size();
    }

    public void updateData(List<LessonSummary> groups, List<List<ClassDetail>> childLists) {
        this.groups = groups;
        this.childLists = childLists;
        // The list is told at once, so no layout pass sees the new counts unannounced.
        notifyDataSetChanged();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        //每一种课程下的上课时间列表
        if (childLists == null || childLists.size() == 0) {
            // A null or empty childLists gives every group zero children; otherwise childLists
            // needs an entry for each group index.
            return 0;
        } else {
            return childLists.get(groupPosition).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the position itself, boxed, not the LessonSummary.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childLists.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions: the group id is the group index and the child id the index
        // within its group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        final LessonSummary lesson = groups.get(groupPosition);
        GroupHolder groupHolder = new GroupHolder();
        // A new view is inflated on each call, so the arrow always follows the isExpanded value
        // passed in.
        View view = View.inflate(context, R.layout.item_gropu_layout, null);
        groupHolder.lessonIcon = view.findViewById(R.id.ic_lesson);
        groupHolder.statusIcon = view.findViewById(R.id.group_status);
        groupHolder.lessonName = view.findViewById(R.id.lesson_name);
        groupHolder.totalStudents = view.findViewById(R.id.lesson_total_students);
        groupHolder.lessonName.setText(lesson.lessonName);
        groupHolder.totalStudents.setText(lesson.totalStudent);
        GlideUtil.loadImage(context, lesson.lessIcon, groupHolder.lessonIcon);
        //根据展开状态设置箭头图标
        if (isExpanded)
            groupHolder.statusIcon.setBackgroundResource(R.mipmap.ic_arrow_down_black);
        else
            groupHolder.statusIcon.setBackgroundResource(R.mipmap.ic_arrow_right_black);
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children are looked up by the same groupPosition used for groups, so childLists must
        // line up with groups.
        final ClassDetail detail = childLists.get(groupPosition).get(childPosition);
        ChildHolder holder = new ChildHolder();
        View view = View.inflate(context, R.layout.item_child_layout, null);
        holder.lessonTime = view.findViewById(R.id.lesson_time);
        holder.clickView = view.findViewById(R.id.click_view);
        holder.lessonStudents = view.findViewById(R.id.lesson_students);
        holder.classDetail = view.findViewById(R.id.class_detail);
        holder.lessonTime.setText(detail.classDate);
        holder.lessonStudents.setText(detail.totalStudent);
        List<ClassDetailItem> detailInfo = detail.detailInfo;
        // The class container starts empty, and one row is added for each ClassDetailItem in list
        // order.
        holder.classDetail.removeAllViews();
        for (int i = 0; i < detailInfo.size(); i++) {
            final ClassDetailItem item = detailInfo.get(i);
            View classView = View.inflate(context, R.layout.item_child_lclasses_layout, null);
            TextView className = classView.findViewById(R.id.class_name);
            TextView classId = classView.findViewById(R.id.class_id);
            TextView totalStudents = classView.findViewById(R.id.class_total_students);
            className.setText(item.className);
            classId.setText(item.classID);
            totalStudents.setText(item.student);
            // Each class row reports the session's url, so every class under one session leads to
            // the same place.
            bindItemClick(classView, detail.schedule_url);
            holder.classDetail.addView(classView);
        }
        // The time view passes the group position, not the child position.
        bindTimeClick(holder.clickView, detail.schedule_url, groupPosition);
        return view;
    }

    private void bindItemClick(View itemView, final String url) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onResult(url);
            }
        });
    }

    private void bindTimeClick(TextView clickView, final String url, final int position) {
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemAction(url, position);
            }
        });
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so the list can deliver clicks on them.
        return true;
    }


    static class GroupHolder {
        ImageView lessonIcon;
        ImageView statusIcon;
        TextView lessonName;
        TextView totalStudents;
    }

    static class ChildHolder {
        TextView lessonTime;
        TextView clickView;
        TextView lessonStudents;
        LinearLayout classDetail;
    }
}
