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
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

/**
 * live_frame screen of the stage "暂停": the stage title, a hint and the stage's countdown,
 * updated on every stage tick. A tap shows or hides the control bar.
 */
public class PauseFragment extends BaseFragment {
    private static final String STAGE = "暂停";

    private TextView titleView;
    private TextView tipsView;
    private TextView timerView;

    public static PauseFragment newInstance() {
        return new PauseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_stage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.wx_new_stage_title);
        tipsView = view.findViewById(R.id.wx_new_stage_tips);
        timerView = view.findViewById(R.id.wx_new_stage_timer);
        Schedule.Stage stage = activity.getCurrentStage();
        // The server's display name wins when the current stage is this one and has one.
        if (stage != null && STAGE.equals(stage.name) && stage.display_name != null && stage.display_name.length() > 0) {
            titleView.setText(stage.display_name);
        } else {
            titleView.setText("课程暂停中");
        }
        tipsView.setText(getTips(stage));
        if (activity.isOtt) {
            view.setBackgroundColor(0xff66bb6a);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.toggleControlBar();
                }
            }
        });
    }

    private CharSequence getTips(Schedule.Stage stage) {
        return "老师暂停了课程，稍后继续，请不要离开哦~";
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        // Ticks of other stages are ignored; time is the whole seconds left in the stage.
        if (stage == null || !STAGE.equals(stage.name) || timerView == null || activity == null) {
            return;
        }
        Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                .append(" 预计 ")
                .append(WxUtils.makeTimeString(Math.max(time, 0)), new StyleSpan(Typeface.BOLD))
                .append(" 后继续");
        timerView.setText(spanny);
        timerView.setVisibility(View.VISIBLE);
    }
}
