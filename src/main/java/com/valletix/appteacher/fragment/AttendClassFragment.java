/*
 * Shows a three-tab class screen whose tabs switch a ViewPager of ClassPagerAdapter pages.
 * initContentView binds the tab views before setting up the pager, because setupViewPager marks
 * the first tab as selected. A tab click moves the pager and updates which tab looks selected. A
 * page change only updates currentPage, not the tabs.
 */
package com.valletix.appteacher.fragment;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.ClassPagerAdapter;
import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.widgets.NoSlidingViewPager;

import java.util.ArrayList;
import java.util.List;

public class AttendClassFragment extends BaseTeacherFragment implements View.OnClickListener {

    /**
     * Index of the last page the pager reported as selected.
     */
    private int currentPage;
    private View rootView;
    private TextView unStartTab;
    private TextView goingOnTab;
    private TextView finishedTab;
    private View statusView;
    private ImageView backButton;
    private NoSlidingViewPager viewPager;
    private ClassPagerAdapter pagerAdapter;
    private List<String> titles;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_attend_class, container, false);
        return rootView;
    }

    @Override
    protected void initContentView() {
        bindViews();
        setupViewPager();
    }

    private void setupViewPager() {
        unStartTab.setSelected(true);
        titles = new ArrayList<>();
        pagerAdapter = new ClassPagerAdapter(activity.getSupportFragmentManager());
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // when tabs change.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void bindViews() {
        statusView = rootView.findViewById(R.id.status_view);
        backButton = rootView.findViewById(R.id.iv_back);
        unStartTab = rootView.findViewById(R.id.un_start);
        goingOnTab = rootView.findViewById(R.id.going_on);
        finishedTab = rootView.findViewById(R.id.finished);
        viewPager = rootView.findViewById(R.id.view_pager);
        unStartTab.setOnClickListener(this);
        goingOnTab.setOnClickListener(this);
        finishedTab.setOnClickListener(this);
        // Sizes the status bar placeholder view using the inherited setStatusBarHeight.
        setStatusBarHeight(statusView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click from the back id is ignored.
            case R.id.iv_back:
                break;
            case R.id.un_start:
                selectTab(0);
                break;
            case R.id.going_on:
                selectTab(1);
                break;
            case R.id.finished:
                selectTab(2);
                break;
        }
    }

    /**
     * Moves the pager first, then marks exactly one tab as selected. A position outside 0 to 2
     * still moves the pager but leaves the tab states unchanged.
     */
    private void selectTab(int position) {
        viewPager.setCurrentItem(position);
        switch (position) {
            case 0:
                unStartTab.setSelected(true);
                goingOnTab.setSelected(false);
                finishedTab.setSelected(false);
                break;
            case 1:
                unStartTab.setSelected(false);
                goingOnTab.setSelected(true);
                finishedTab.setSelected(false);
                break;
            case 2:
                unStartTab.setSelected(false);
                goingOnTab.setSelected(false);
                finishedTab.setSelected(true);
                break;
        }
    }
}
