/*
 * Shows the homework set in the 布置作业 stage: the stage's JSON content is parsed into a Zuoye, one
 * clickable row is built per exercise, and the frame's right edge moves depending on whether there
 * is an image. onViewCreated finds the views and then fills them, and dataShow makes the fill
 * happen at most once. A short delayed message through the fragment's handler plays a sound, and
 * onStageTimeTick updates the countdown only for that stage. Tapping a row opens the exercise
 * target and toggles the activity's control bar.
 */
package com.jalrorix.wangxiao;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Zuoye;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

public class ZuoYeFragment extends BaseFragment {
    /**
     * Message code for the delayed sound posted at the end of fillData.
     */
    private static final int PLAY_SOUND = 1;
    private Zuoye zuoye;
    private TextView tvCountTime, tv_no_zuoye;
    private TextView titleView;
    private ImageView zuoYeImg;
    private View zuoYeFrame;
    private LinearLayout zuoYeList;
    private TextView tipsView;
    /**
     * Set once the list is built; fillData returns early while it is true.
     */
    private boolean dataShow;

    public ZuoYeFragment() {

    }

    public static ZuoYeFragment newInstance() {
        return new ZuoYeFragment();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message counts as handled even when activity is null and no sound plays.
        if (msg.what == PLAY_SOUND) {
            if (activity != null) {
                activity.playSound("08公布结果-信息上浮呈现.mp3");
            }
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zuo_ye, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        fillData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending PLAY_SOUND message, if any, so no sound plays after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void findViews(View view){
        tvCountTime = view.findViewById(R.id.timer_text);
        titleView = view.findViewById(R.id.title_view);
        tv_no_zuoye = view.findViewById(R.id.tv_no_zuoye);
        tipsView = view.findViewById(R.id.tips_view);
        zuoYeImg = view.findViewById(R.id.zuo_ye_img);
        zuoYeFrame = view.findViewById(R.id.zuo_ye_frame);
        zuoYeList = view.findViewById(R.id.zuo_ye_list);
        ImageView bg = view.findViewById(R.id.bg);
        GlideUtil.loadImage(activity, R.drawable.wx_ke_hou_bg3, bg);
        // isOtt selects a plain green background instead of the drawable.
        if(activity.isOtt){
            view.setBackgroundColor(0xff66bb6a);
        }else{
            view.setBackgroundResource(R.drawable.wx_interupt_bg);
        }
    }

    private void fillData() {
        // Returns if the views are not found yet or the list has already been built.
        if (zuoYeList == null || dataShow) {
            return;
        }
        // Parses only while the current stage is 布置作业 and has content; otherwise an earlier parsed
        // zuoye is reused, and with none the method returns with dataShow still false.
        if(activity.isCurrentStage("布置作业") && activity.getCurrentStage().content != null){
            Logger.d("布置作业","content = "+activity.getCurrentStage().content);
            zuoye = new Gson().fromJson(activity.getCurrentStage().content,Zuoye.class);
        }
        if(zuoye == null){
            return;
        }
        dataShow = true;
        // Requires a non-null exercise list; an empty one shows the no-homework text, hides tips
        // and title, and the loop below adds no rows.
        if (zuoye.exercise.size() == 0){
            tv_no_zuoye.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
        }else{
            tipsView.setText(zuoye.tips);
            titleView.setText(zuoye.title);
        }
        zuoYeList.removeAllViews();
        for (int i = 0; i < zuoye.exercise.size(); ++i) {
            // This local shadows the field, and the final copy is what the click listener captures
            // for its row.
            final Zuoye.ExerciseBean zuoye = this.zuoye.exercise.get(i);
            final View itemView = getLayoutInflater().inflate(R.layout.layout_zuo_ye_item, zuoYeList, false);
            TextView zuoYeTitle = itemView.findViewById(R.id.zuo_ye_title);
            TextView zuoYeScore = itemView.findViewById(R.id.zuo_ye_score);
            View itemRoot = itemView.findViewById(R.id.itemRoot);
            // Numbers start at 1 and <br> tags become line breaks, so 'A<br>B' at index 0 shows as
            // '1.A' then 'B' on the next line.
            zuoYeTitle.setText((i + 1) + "." + zuoye.title.replaceAll("<br>","\n"));
            zuoYeScore.setText("+" + zuoye.score + "学分");
            itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openView(zuoye.target);
                    toggleControlBar();
                }
            });
            zuoYeList.addView(itemView);
        }
        // After the loop, zuoye refers to the field again: with an image URL the frame ends at
        // v_guideline3 and the image loads, otherwise it ends at v_guideline2.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) zuoYeFrame.getLayoutParams();
        if (!TextUtils.isEmpty(zuoye.img_url)) {
            layoutParams.rightToRight = R.id.v_guideline3;
            Glide.with(activity).load(zuoye.img_url).into(zuoYeImg);
        } else {
            layoutParams.rightToRight = R.id.v_guideline2;
        }
        zuoYeFrame.setLayoutParams(layoutParams);
        zuoYeList.setVisibility(View.VISIBLE);
        // The sound plays about 100 ms later through handleMessage.
        handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND), 100);
    }

    private void toggleControlBar() {
        activity.toggleControlBar();
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int countTime) {
        // Only ticks of the 布置作业 stage update the countdown.
        if (!stage.name.equals("布置作业")) {
            return;
        }
        if (tvCountTime != null) {
            // The ICON text is drawn as the countdown icon by its image span, followed by the bold
            // time from makeTimeString.
            Spanny spny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                    .append(WxUtils.makeTimeString(countTime), new StyleSpan(Typeface.BOLD));
            tvCountTime.setText(spny);
        }
    }
}
