/*
 * Fetches class groups with AttendClassList.request(this, "1", "1") whenever the page becomes
 * visible and shows them in a RecyclerView through ClassListAdapter. refresh sends the request,
 * and onDataLoaded sends a reply with a matching key to showClassList. showClassList copies the
 * groups into classList, leaves exactly the first group expanded and passes classList to the
 * adapter.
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

public class ClassGoingOnFragmentTest extends BaseTeacherFragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * This is the same list instance given to the adapter in initAdapter and again to setItems on
     * each load.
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
        // Keeps up to 20 off-screen item views ready for rebinding before RecyclerView sends them
        // to its shared recycled pool.
        recyclerView.setItemViewCacheSize(20);
    }

    private void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void refresh(boolean fromRefreshItem) {
        // Sends the same request as ClassGoingOnFragment; the reply is routed by key in
        // onDataLoaded.
        AttendClassList.request(this,"1","1");
    }

    @Override
    protected void onDataLoaded(String key, ResponseWrapper responseWrapper, String mode) {
        hideRefresh();
        if(TextUtils.equals(key, RequestInfo.AttendClass.getOperationType())){
            showClassList(responseWrapper);
        }
    }

    /**
     * Clearing first makes each load replace the previous rows. A reply with a null list leaves
     * classList empty.
     */
    private void showClassList(ResponseWrapper responseWrapper) {
        classList.clear();
        AttendClassList dataList = (AttendClassList) responseWrapper.data;
        if(dataList.list!=null){
            classList.addAll(dataList.list);
        }

        // Every group's flag is rewritten, whatever the reply carried. With three groups, for
        // example, the flags become true, false, false, so only the first group starts open.
        if(classList!=null&&classList.size()>0){
            for (int i = 0; i <classList.size() ; i++) {
                if(i==0) {
                    classList.get(0).isExpanded = true;
                }else{
                    classList.get(i).isExpanded = false;
                }
            }
        }
        adapter.setItems(classList);
    }

    /**
     * A new request goes out every time the page is shown, not only the first time.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
           refresh(true);
        }
    }
}
