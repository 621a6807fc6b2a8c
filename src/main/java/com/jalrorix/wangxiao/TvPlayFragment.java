/*
 * Fills the video area with a text prompt when the lesson video is not played on this device.
 * refresh reads the host's current stage and shows either the break message with a countdown, or
 * the watch-the-TV message with the timer hidden. It runs when the view is created, on every
 * StageChangeEvent, and once a second through refreshRunnable. That runnable is posted on resume
 * and removed on pause, so the countdown only ticks while the fragment is resumed.
 */
package com.jalrorix.wangxiao;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * video_frame screen used instead of a video player when the class has no video on this device
 * (hasVideo false: the lesson video runs on the classroom TV). It tells the user to watch the TV
 * and, during the break, counts down to the next lesson part. The host does not pass stage ticks
 * to this fragment, so the countdown is worked out once a second from the class clock.
 */
public class TvPlayFragment extends BaseFragment {

    /**
     * Period of the self-reposting refresh in milliseconds; the countdown is shown in whole
     * seconds, so one refresh a second is enough.
     */
    private static final long REFRESH_INTERVAL = 1000;

    private TextView tipsView;
    private TextView timerView;
    /**
     * Reposts itself after each run, forming a chain that only the removeCallbacks in onPause or
     * onResume ends.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public static TvPlayFragment newInstance() {
        return new TvPlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_tv_play, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tipsView = view.findViewById(R.id.wx_new_tv_tips);
        timerView = view.findViewById(R.id.wx_new_tv_timer);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.toggleControlBar();
                }
            }
        });
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single chain alive if onResume runs again without an onPause in
        // between.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        refresh();
    }

    private void refresh() {
        // Nothing can be drawn before onViewCreated sets the views, and an event or posted run may
        // arrive while activity is null.
        if (tipsView == null || activity == null) {
            return;
        }
        Schedule.Stage stage = activity.getCurrentStage();
        // Only the break stage's fixed name gets the countdown; any other stage, or no schedule at
        // all, shows the TV prompt.
        if (stage != null && "课间休息".equals(stage.name)) {
            tipsView.setText("课间休息中，休息一下眼睛吧~");
            long left = getStageLeftSeconds(stage);
            // -1 only comes from a host that cannot give the class time; the timer is then hidden
            // instead of showing a wrong value.
            if (left >= 0) {
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                        .append(WxUtils.makeTimeString((int) left), new StyleSpan(Typeface.BOLD))
                        .append(" 后上课");
                timerView.setText(spanny);
                timerView.setVisibility(View.VISIBLE);
            } else {
                timerView.setVisibility(View.GONE);
            }
        } else {
            tipsView.setText("本节课视频正在电视上播放，请抬头观看电视哦~");
            timerView.setVisibility(View.GONE);
        }
    }

    /**
     * Whole seconds left in the stage by the class clock (stage start plus its longest duration),
     * or -1 when the host cannot tell the class time.
     */
    private long getStageLeftSeconds(Schedule.Stage stage) {
        if (!(activity instanceof WangXiaoActivity)) {
            return -1;
        }
        // The subtraction needs start_at, getCurrentTime() and max_duration in one unit,
        // milliseconds given the /1000 below. Example: start_at 100000, now 160000, max_duration
        // 300000 gives passed 60000, left 240000 and a result of 240 s. A clock before the start
        // counts as 0 passed, and a spent duration stays at 0, never negative.
        long passed = getWxActivity().getCurrentTime() - stage.start_at;
        long left = stage.max_duration - Math.max(passed, 0);
        return Math.max(left, 0) / 1000;
    }
}
