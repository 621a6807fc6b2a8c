/*
 * Shows a full-screen placeholder for one named stage of the class. onViewCreated fills the title
 * and hint once from the host activity's current stage, and onStageTimeTick rewrites the countdown
 * on each tick the host sends for this stage. Subclasses supply the stage name, default title and
 * countdown wording through the constructor, and the hint through getTips. The timer text is only
 * built while the view exists and the fragment has an activity, so ticks arriving earlier or later
 * are dropped.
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
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

/**
 * live_frame screen of a waiting stage: the stage title, a hint and the stage's countdown, updated
 * on every stage tick. A tap shows or hides the control bar.
 */
public abstract class StageScreenFragment extends BaseFragment {
    /**
     * Compared with Schedule.Stage.name to decide which ticks and display names belong to this
     * screen.
     */
    private final String stageName;
    private final String title;
    private final String countdownPrefix;
    private final String countdownSuffix;

    private TextView timerView;

    protected StageScreenFragment(String stageName, String title, String countdownPrefix, String countdownSuffix) {
        this.stageName = stageName;
        this.title = title;
        this.countdownPrefix = countdownPrefix;
        this.countdownSuffix = countdownSuffix;
    }

    /** The hint under the title, for the current stage (null before the schedule arrives). */
    protected abstract CharSequence getTips(Schedule.Stage stage);

    /** Whether the stage is the one this screen belongs to. */
    protected boolean isOwnStage(Schedule.Stage stage) {
        // A null stage (no schedule yet) never matches, so callers can pass getCurrentStage()
        // straight through.
        return stage != null && stageName.equals(stage.name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_stage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.wx_new_stage_title);
        TextView tipsView = view.findViewById(R.id.wx_new_stage_tips);
        timerView = view.findViewById(R.id.wx_new_stage_timer);
        // Read once here; later stage changes do not rewrite the title or hint, only the countdown
        // through onStageTimeTick.
        Schedule.Stage stage = activity.getCurrentStage();
        // The server's display name wins when the current stage is this one and has one.
        if (isOwnStage(stage) && stage.display_name != null && stage.display_name.length() > 0) {
            titleView.setText(stage.display_name);
        } else {
            titleView.setText(title);
        }
        tipsView.setText(getTips(stage));
        // A fixed background colour replaces the layout's one on the isOtt host.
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

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        // Ticks of other stages are ignored; time is the whole seconds left in the stage.
        if (!isOwnStage(stage) || timerView == null || activity == null) {
            return;
        }
        // The placeholder text "ICON" is covered by the image span. With prefix P and suffix S, a
        // tick of 90 gives the icon, P, the bold string WxUtils.makeTimeString builds for 90, then
        // S; a negative tick is shown as 0.
        Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                .append(countdownPrefix)
                .append(WxUtils.makeTimeString(Math.max(time, 0)), new StyleSpan(Typeface.BOLD))
                .append(countdownSuffix);
        timerView.setText(spanny);
        // Set visible on every tick, so the timer appears with the first tick that matches this
        // stage.
        timerView.setVisibility(View.VISIBLE);
    }
}
