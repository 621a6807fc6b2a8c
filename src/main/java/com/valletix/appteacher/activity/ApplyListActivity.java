/*
 * Shows two application lists, one per tab, whose addresses come from the intent extras "url0" and
 * "url1". Each loadData sends both requests with a shared callback stamped with the current round,
 * so replies from an older round are dropped. handleApplication collects the replies in
 * applications and builds the pager once two have arrived. Selecting a tab or receiving a
 * ProfileInfo event clears the collection and reloads both lists, and the rebuilt pager returns to
 * the remembered tab. Creating an application uses the create_url of the latest reply and opens
 * ApplyDetailActivity for the new id.
 */
package com.valletix.appteacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.ApplyPagerAdapter;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.ApplicationCreate;
import com.valletix.appteacher.model.ApplicationList;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.session.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplyListActivity extends BaseViewActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ApplyPagerAdapter pagerAdapter;
    /**
     * Holds the replies of the current round only; reload clears it before the next requests go
     * out.
     */
    List<ApplicationList> applications = new ArrayList<>();

    /**
     * Overwritten by every list reply, so it holds the create_url of whichever list arrived last.
     */
    private String createUrl;
    /**
     * The tab the user last picked, applied again each time the pager is rebuilt.
     */
    private int currentTab;
    private boolean rebuildingPager;
    /**
     * Incremented by every loadData; a callback forwards replies only while the value it captured
     * still equals this field.
     */
    private int round;

    @Override
    protected void initViews() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onDataLoaded(String type, ResponseWrapper result, String mode) {
        if (TextUtils.equals(type, RequestInfo.ApiApplication.getOperationType())) {
            handleApplication(result);
        } else if (TextUtils.equals(type, RequestInfo.ApiApplicationCreate.getOperationType())) {
            handleApplicationCreate(result);
        }
    }

    private void handleApplication(ResponseWrapper result) {
        ApplicationList application = (ApplicationList) result.data;
        if (!TextUtils.isEmpty(application.title)) {
            getTitleView().setTitle(application.title);
        }

        // A list with status "0" is shown on the first tab
        if (TextUtils.equals(application.application_status, "0")) {
            // For example, replies with status "1" then "0" end up as ["0" list, "1" list]; with
            // two "0" lists the later one comes first, and with no "0" list the arrival order
            // stands.
            applications.add(0, application);
        } else {
            applications.add(application);
        }

        // The pager is set up once both lists have arrived
        if (applications.size() == 2) {
            // A new adapter is made each round and given the current pair of lists.
            pagerAdapter = new ApplyPagerAdapter();
            pagerAdapter.setItems(applications);
            rebuildingPager = true;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentTab);
            rebuildingPager = false;
            // A tapped item opens ApplyDetailActivity with that item's url and course name.
            pagerAdapter.setOnItemClickListener(new ApplyPagerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(ApplicationList.ApplicationItem item) {
                    Intent intent = new Intent(ApplyListActivity.this, ApplyDetailActivity.class);
                    intent.putExtra("url", item.url);
                    intent.putExtra("course_name", item.course_name);
                    startActivity(intent);
                }
            });
        }

        createUrl = application.create_url;
    }

    private void handleApplicationCreate(ResponseWrapper result) {
        ApplicationCreate application = (ApplicationCreate) result.data;
        // No detail screen opens when the reply has no application id.
        if (!TextUtils.isEmpty(application.application_id)) {
            Intent intent = new Intent(ApplyListActivity.this, ApplyDetailActivity.class);
            intent.putExtra("application_id", application.application_id);
            intent.putExtra("url", application.application_detail_url);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (rebuildingPager) return; // setAdapter re-selects tabs itself; reloading then would loop
                // The chosen tab is stored before reloading so that the rebuilt pager lands on it.
                currentTab = tab.getPosition();
                reload();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void loadData() {
        String url0 = getIntent().getStringExtra("url0");
        String url1 = getIntent().getStringExtra("url1");
        // Both requests go out together; their replies meet in handleApplication. Replies of an
        // earlier round are dropped, so two rounds never mix in one list.
        final int thisRound = ++round;
        ResponseDispatcher.ResponseCallback callback = new ResponseDispatcher.ResponseCallback() {
            @Override
            public void onResponse(@NonNull String key, Object data, int status, String tag) {
                // For example, a tab switch during loading starts round 2; round-1 replies then
                // see thisRound 1 against round 2 and are discarded.
                if (thisRound == round) {
                    ApplyListActivity.this.onResponse(key, data, status, tag);
                }
            }

            @Override
            public Activity getCallbackActivity() {
                return ApplyListActivity.this;
            }
        };
        ApplicationList.request(callback, url0);
        ApplicationList.request(callback, url1);
    }

    public void onApply(View view) {
        // The button does nothing until a list reply has supplied a non-empty create_url; this
        // request uses the activity itself as callback, so its reply skips the round check.
        if (!TextUtils.isEmpty(createUrl)) {
            ApplicationCreate.request(ApplyListActivity.this, createUrl);
        }
    }

    /**
     * Any ProfileInfo event, such as the one AddStudentActivity posts on exit, reloads both lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void handleApplyListChange(ProfileInfo profileInfo) {
        reload();
    }

    public void reload() {
        // Clearing before loading means the size check in handleApplication counts only replies of
        // the new round.
        applications.clear();
        loadData();

    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_apply_list;
    }
}
