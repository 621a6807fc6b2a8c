/*
 * Shows the after-class review page by reusing KeHouFragment's layout: the back button is made
 * visible and calls the host's onBackPressed, the fifth tab and the second tab bar are hidden, and
 * the progress text and bar stay hidden. While the host ReviewActivity reports a submit in
 * progress, a loading image covers the content, and a ReviewSubmitEvent delivered on the main
 * thread swaps them back. The host activity must be a ReviewActivity, since onViewCreated casts to
 * it.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.jalrorix.wangxiao.adapter.WxScoreAdapter;
import com.jalrorix.wangxiao.event.ReviewSubmitEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 互动课后页面
 */
public class KeHouReviewFragment extends KeHouFragment {
    ImageView loadingView;
    View contentView;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading_layout);
        loadingView.setImageResource(R.drawable.wx_khtjdd);
        contentView = view.findViewById(R.id.content_layout);
        View back = view.findViewById(R.id.kehou_back);
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        if (((ReviewActivity) activity).isSubmiting()) {
            loadingView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initData() {
        selectTab(0);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        tabs[4].setVisibility(View.GONE);
        tabLayout2.setVisibility(View.GONE);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSubmit(ReviewSubmitEvent event) {
        loadingView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateProgress(int levelId) {
        tvRate.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void setScoreAdapter(WxScoreAdapter adapter) {
        // The adapter passed in is not used. A new WxScoreAdapter is built from
        // classScoreData.scoreDetails and the room data with its boolean flag set to true, so
        // classScoreData must already be loaded when this runs.
        super.setScoreAdapter(new WxScoreAdapter(activity, true, classScoreData.scoreDetails, activity.getRoomData()));
    }
}
