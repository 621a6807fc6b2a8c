/*
 * Fetches class groups with AttendClassList.request(this, "0", "0") each time the page becomes
 * visible and lists them in a RecyclerView through ClassListAdapter. A reply whose key matches is
 * copied into classList, the first group is marked expanded and the list is handed to the adapter.
 * The flags of the other groups are left as the reply set them.
 */
package com.valletix.appteacher.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.ClassListAdapter;
import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.model.AttendClassList;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;

import java.util.ArrayList;
import java.util.List;

public class ClassUnStrartFragment extends BaseTeacherFragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Created empty in initAdapter, and the same instance is passed to the adapter constructor and
     * to setItems.
     */
    private List<AttendClassList.ClassGroup> classList;
    private ClassListAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_class_goingon,container,false);
        return rootView;
    }

    @Override
    protected void initContentView() {
        initRecyclerView();
        initAdapter();

    }

    private void initAdapter() {
        classList = new ArrayList<>();
        adapter = new ClassListAdapter(activity,classList);
        recyclerView.setAdapter(adapter);
    }

    private void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void refresh(boolean fromRefreshItem) {
        AttendClassList.request(this,"0","0");
    }

    @Override
    protected void onDataLoaded(String key, ResponseWrapper responseWrapper, String mode) {
        // The refresh indicator is hidden for any reply before its key is checked.
        hideRefresh();
        if(TextUtils.equals(key, RequestInfo.AttendClass.getOperationType())){
            showClassList(responseWrapper);
        }
    }

    /**
     * The list is cleared before the copy, so a repeated refresh replaces rows rather than adding
     * to them. The cast assumes that this key always carries AttendClassList data.
     */
    private void showClassList(ResponseWrapper responseWrapper) {
        classList.clear();
        AttendClassList dataList = (AttendClassList) responseWrapper.data;
        if(dataList.list!=null){
            classList.addAll(dataList.list);
        }
        if(classList!=null&&classList.size()>0){
            // Only index 0 is set. For example, with three groups, groups 1 and 2 keep whatever
            // isExpanded value the reply gave them.
            classList.get(0).isExpanded = true;
        }
        adapter.setItems(classList);

    }

    /**
     * Visibility is the trigger for loading, so each return to the page sends the request again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
           refresh(true);
        }
    }
}
