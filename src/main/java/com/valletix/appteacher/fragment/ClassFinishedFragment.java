/*
 * Fetches a list of class groups with AttendClassList.request(this, "2", "2") each time the page
 * becomes visible and shows the groups in a vertical RecyclerView through ClassListAdapter.
 * refresh sends the request, onDataLoaded picks out the reply by key, and showClassList refills
 * classList, marks the first group as expanded and hands the items to the adapter.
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

public class ClassFinishedFragment extends BaseTeacherFragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Built empty in initAdapter and refilled on each load; the adapter is created over this list.
     */
    private List<AttendClassList.ClassGroup> classList;
    private ClassListAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_class_goingon,container,false);
        return rootView;
    }

    /**
     * initRecyclerView must run first, because initAdapter sets the adapter on the view that
     * initRecyclerView looks up. Both rely on rootView having been set by createContentView.
     */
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
        AttendClassList.request(this,"2","2");
    }

    @Override
    protected void onDataLoaded(String key, ResponseWrapper responseWrapper, String mode) {
        // The refresh indicator is hidden for every reply, including other keys and failed loads,
        // before the key is checked.
        hideRefresh();
        if(TextUtils.equals(key, RequestInfo.AttendClass.getOperationType())){
            showClassList(responseWrapper);
        }
    }

    /**
     * The list is cleared before the copy, so a repeated refresh replaces the rows instead of
     * appending to them. The cast assumes that every reply for this key carries AttendClassList
     * data.
     */
    private void showClassList(ResponseWrapper responseWrapper) {
        classList.clear();
        AttendClassList dataList = (AttendClassList) responseWrapper.data;
        if(dataList.list!=null){
            classList.addAll(dataList.list);
        }
        if(classList!=null&&classList.size()>0){
            // addAll copies references, so this flag is also seen on the same group in
            // dataList.list, which is the list passed to the adapter below.
            classList.get(0).isExpanded = true;
        }
        adapter.setItems(dataList.list);
    }

    /**
     * Each time the page becomes visible a new request is sent, so switching back to it reloads
     * the list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            refresh(true);
        }
    }
}
