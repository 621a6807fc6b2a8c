/*
 * Loads class groups with AttendClassList.request(this, "1", "1") and shows them in an
 * ExpandableListView. Each group becomes a LessonSummary header, and each header's lessons become
 * a list of ClassDetail children. groupList and lessonGroups are parallel lists: index i of
 * lessonGroups holds the children of header i. showData rebuilds both lists from the reply, and
 * refreshList pushes them to the adapter and leaves only the first group open. Clicking a child
 * opens LessonDetailActivity with the string the adapter reports.
 */
package com.valletix.appteacher.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.ExpandableClassAdapter;
import com.valletix.appteacher.activity.LessonDetailActivity;
import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.listener.OnItemEventListener;
import com.valletix.appteacher.router.ModelConverter;
import com.valletix.appteacher.model.LessonSummary;
import com.valletix.appteacher.model.AttendClassList;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.model.ClassDetail;
import com.valletix.appteacher.network.RequestInfo;

import java.util.ArrayList;
import java.util.List;

public class ClassGoingOnFragment extends BaseTeacherFragment {

    private View rootView;
    private ExpandableListView expandableListView; //扩展列表
    private ExpandableClassAdapter adapter;//扩展列表adapter
    //列表头集合
    private List<LessonSummary> groupList; //列表头数据
    /**
     * Kept the same length as groupList. showData adds exactly one child list for every header it
     * adds, even when that list is empty.
     */
    private List<List<ClassDetail>> lessonGroups;


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_class_unstart,container,false);
        return rootView;
    }

    /**
     * The list view has to be looked up before initAdapter attaches the adapter to it.
     */
    @Override
    protected void initContentView() {
        initExpandableList();
        initAdapter();
    }



    private void initAdapter() {

        groupList = new ArrayList<>();//列表头集合
        lessonGroups = new ArrayList<>();
        // The adapter is built over the same two list objects that showData later clears and
        // refills.
        adapter = new ExpandableClassAdapter(activity,groupList,lessonGroups);
        expandableListView.setAdapter(adapter);

        // groupList was created empty two lines above, so this expands nothing on first setup. The
        // first group is opened by refreshList once data has arrived.
        if(groupList!=null&&groupList.size()>0){
            expandableListView.expandGroup(0);
        }


        // Both callbacks do the same thing: they start LessonDetailActivity with the given string
        // as the "LessonUrl" extra. The type argument of onItemAction is ignored.
        adapter.setOnChildClickListener(new OnItemEventListener<String ,String>() {
            @Override
            public void onItemAction(String item, int type) {
                startActivity(new Intent(activity, LessonDetailActivity.class)
                        .putExtra("LessonUrl", item));
            }

            @Override
            public void onResult(String item) {
                startActivity(new Intent(activity, LessonDetailActivity.class)
                        .putExtra("LessonUrl", item));

            }
        });


    }

    private void initExpandableList() {
        expandableListView = rootView.findViewById(R.id.expandable_list);
    }


    @Override
    public void refresh(boolean fromRefreshItem) {
        AttendClassList.request(this,"1","1");
    }

    @Override
    protected void onDataLoaded(String key, ResponseWrapper responseWrapper, String mode) {

        // The refresh indicator is hidden for every reply, whatever its key or mode.
        hideRefresh();
        if(TextUtils.equals(key, RequestInfo.AttendClass.getOperationType())){
            showData(responseWrapper);
        }

    }

    /**
     * Both lists are cleared together so that they stay parallel. Without the clear, a second
     * refresh would append a copy of every header.
     */
    private void showData(ResponseWrapper responseWrapper) {

        groupList.clear();
        lessonGroups.clear();

        AttendClassList data = (AttendClassList) responseWrapper.data;

        //列表头数据
        List<AttendClassList.ClassGroup> classGroups = data.list;
        // A null or empty group list leaves both lists empty, and refreshList then shows no
        // groups.
        if(classGroups!=null&&classGroups.size()>0){
            for (int i = 0; i <classGroups.size() ; i++) {
               AttendClassList.ClassGroup classGroup = classGroups.get(i);
                //组装列表头数据
               LessonSummary mLessonName = ModelConverter.toLessonSummary(classGroup);

                groupList.add(mLessonName);

                //组装列表子项数据

                List<AttendClassList.ClassGroup.CourseSchedule> milesson_data = classGroup.milesson_data;
                // Every header gets a child list, kept parallel by position; a group with a null
                // or empty lesson list gets an empty one.
                List<ClassDetail> classSchedules = new ArrayList<>();
                if(milesson_data!=null&&milesson_data.size()>0){
                    for (int j = 0; j <milesson_data.size() ; j++) {
                        AttendClassList.ClassGroup.CourseSchedule classSchedule = milesson_data.get(j);
                        // Each lesson's course_data is converted into class items first, and those
                        // items are bundled with the lesson into a single ClassDetail child.
                        classSchedules.add(ModelConverter.toClassDetail(classSchedule, ModelConverter.toClassItems(classSchedule.course_data)));
                    }
                }
                lessonGroups.add(classSchedules);
            }
        }
        refreshList();
    }

    /**
     * 更新列表状态
     */
    private void refreshList() {
        // After the adapter gets the new lists, every group is collapsed and group 0 is expanded.
        // For example, with three groups where the user had opened group 2, groups 0, 1 and 2
        // collapse and only group 0 reopens.
        adapter.updateData(groupList,lessonGroups);
        if(groupList!=null&&groupList.size()>0){
            for (int i = 0; i < groupList.size(); i++) {
                expandableListView.collapseGroup(i);
            }
            expandableListView.expandGroup(0);
        }
    }

}
