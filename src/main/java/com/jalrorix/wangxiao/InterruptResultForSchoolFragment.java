/*
 * Shows the result of a two-group answering contest side by side. onCreateView binds every view,
 * then onViewCreated reads the summary list from the hosting WangXiaoActivity. It puts the two
 * entries in the room's group order, decides win or draw by average score and plays a sound. Each
 * side's user grid gets head images loaded asynchronously and a cover icon chosen from each user's
 * correct rate. Half a second later the header, both sides and the vs icon fade in, and when that
 * fade ends the winner's badge slides in; PkResultFlag carries the outcome from scoring to the
 * sound and the fade listener.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.view.StrokeTextView;

import java.util.List;

public class InterruptResultForSchoolFragment extends Fragment{
    private HeadGridView left_user_list;
    private HeadGridView right_user_list;
    private StrokeTextView left_title;
    private StrokeTextView right_title;
    private StrokeTextView left_average_score;
    private StrokeTextView right_average_score;
    private ImageView iv_pk_result;
    private ImageView iv_left_win_icon;
    private ImageView iv_right_win_icon;
    private ImageView iv_vs_icon;
    private ImageView iv_right_head;
    private ImageView iv_left_head;
    private ConstraintLayout cl_left;
    private ConstraintLayout cl_right;
    /**
     * Outcome codes stored in PkResultFlag. The flag starts as FLAG_DRAW and is only changed when
     * the two averages differ, so equal averages keep the draw.
     */
    private final int FLAG_LEFT_SUCCESS = 1;
    private final int FLAG_DRAW = 2;
    private final int FLAG__RIGHT_SUCCESS = 3;
    private int PkResultFlag = FLAG_DRAW;
    private ConstraintLayout transitions_container;

    /**
     * Assigned in initData from getActivity(); updatePkSummary and onStageTimeTick return early
     * while it is still null.
     */
    protected WangXiaoActivity activity;

    public InterruptResultForSchoolFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets no argument Bundle; the fragment pulls its data from the host
     * activity in initData.
     */
    public static InterruptResultForSchoolFragment newInstance() {
        return new InterruptResultForSchoolFragment();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_wx_interrupt_result_for_school, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so every view field that updatePkSummary writes to has already
        // been assigned by initView.
        initData();
    }

    private void initView(View view) {
        transitions_container = view.findViewById(R.id.transitions_container);
        iv_pk_result = view.findViewById(R.id.iv_pk_result);
        iv_vs_icon = view.findViewById(R.id.iv_vs_icon);
        iv_left_win_icon = view.findViewById(R.id.iv_left_win_icon);
        iv_right_win_icon = view.findViewById(R.id.iv_right_win_icon);
        iv_left_head = view.findViewById(R.id.iv_left_head);
        iv_right_head = view.findViewById(R.id.iv_right_head);
        cl_left = view.findViewById(R.id.cl_left);
        cl_right = view.findViewById(R.id.cl_right);

        left_title = view.findViewById(R.id.left_title);
        right_title = view.findViewById(R.id.right_title);

        left_average_score = view.findViewById(R.id.left_average_score);
        right_average_score = view.findViewById(R.id.right_average_score);

        left_user_list = view.findViewById(R.id.left_user_list);
        right_user_list = view.findViewById(R.id.right_user_list);

    }

    private void initData() {
        // getActivity() is null when the fragment is not attached, which the check below handles;
        // the cast requires the host to be a WangXiaoActivity.
        activity = (WangXiaoActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            activity.changeFullscreen();
        }
        updatePkSummary(activity.getPkSummaryData());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(iv_right_win_icon!=null){
            iv_right_win_icon.clearAnimation();
        }
        if(iv_left_win_icon!=null){
            iv_left_win_icon.clearAnimation();
        }
        if(iv_pk_result!=null){
            iv_pk_result.clearAnimation();
        }
        if(cl_left!=null){
            cl_left.clearAnimation();
        }
        if(cl_right!=null){
            cl_right.clearAnimation();
        }
        if(iv_vs_icon!=null) {
            iv_vs_icon.clearAnimation();
        }
    }

    /**
     * Draw sound for equal averages. Otherwise a viewer who is in one of the two groups hears the
     * win or the lose sound for that group, and a viewer in neither group (the school instructor)
     * hears the win sound for the winning side.
     */
    private void playResultSound(PkResult leftResult, PkResult rightResult) {
        if (PkResultFlag == FLAG_DRAW) {
            activity.playSound("5.PK结果平.mp3");
            return;
        }
        PkResult winner = PkResultFlag == FLAG_LEFT_SUCCESS ? leftResult : rightResult;
        PkResult loser = PkResultFlag == FLAG_LEFT_SUCCESS ? rightResult : leftResult;
        // -1 means the viewer belongs to no group; a user whose group is 0 or below also keeps -1.
        long myGroup = -1;
        Room room = activity.getRoomData();
        if (room != null && activity.welcome != null) {
            Room.User me = room.getUser(activity.welcome.id);
            if (me != null && me.group > 0) {
                myGroup = me.group;
            }
        }
        // Worked example: myGroup 7, loser.group_id 7, winner.group_id 9 gives the lose sound;
        // myGroup -1, or a viewer in the winning group, gives the win sound.
        if (myGroup != -1 && myGroup == loser.group_id && myGroup != winner.group_id) {
            activity.playSound("5.PK结果输.mp3");
        } else {
            activity.playSound("5.PK结果赢.mp3");
        }
    }

    private void updatePkSummary(List<PkResult> groups_results) {
        if(activity == null){
            return;
        }
        if (groups_results == null) {
            Logger.e("groups_results 为空");
            return;
        }
        // Entries 0 and 1 are taken as the two sides; later entries are ignored.
        PkResult leftResult = groups_results.get(0);
        PkResult rightResult = groups_results.get(1);
        Room roomData = activity.getRoomData();
        if (leftResult == null || rightResult == null) {
            Logger.e("leftResult or rightResult is null");
            return;
        }
        // Swaps the sides when the room's first group is not the first result. Example: room
        // groups [id 9, id 4], results [group 4, group 9]: 9 != 4, so the left side shows group 9,
        // matching the room's order.
        if (roomData.groups != null && roomData.groups.size() > 1 && activity.getRoomData().groups.get(0).id != leftResult.group_id) {
            leftResult = groups_results.get(1);
            rightResult = groups_results.get(0);
        }

        // Both badges stay hidden until the fade in showAllAnim ends and the winner's badge is
        // revealed.
        iv_left_win_icon.setVisibility(View.GONE);
        iv_right_win_icon.setVisibility(View.GONE);
        // Strict comparisons: equal averages, for example 80.0 and 80.0, leave PkResultFlag at
        // FLAG_DRAW.
        if (leftResult.average_score > rightResult.average_score) {
            PkResultFlag = FLAG_LEFT_SUCCESS;
        } else if (leftResult.average_score < rightResult.average_score) {
            PkResultFlag = FLAG__RIGHT_SUCCESS;
        }
        // The sound plays at once, before the delayed fade-in starts.
        playResultSound(leftResult, rightResult);
        //左边各组的头像、名字、平均分、排名

        GlideUtil.loadImage(activity, leftResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, iv_left_head);
        left_title.setText(leftResult.name);
        left_average_score.setText(String.valueOf(leftResult.average_score));
        // The Rank objects in this list are changed in place: head_img is replaced by the room
        // user's image where a matching user exists, otherwise the rank keeps its own head_img.
        final List<PkResult.Rank> leftUserResultList = leftResult.rank;
        //data['user_id'] roomdata['users']中查找头像，更新leftUserResultList
        if (leftUserResultList != null && !leftUserResultList.isEmpty() && roomData != null) {
            for (PkResult.Rank rank : leftUserResultList) {
                Room.User user = roomData.getUser(rank.user_id);
                if (user != null) {
                    rank.head_img = user.head_img;
                }
            }
        }
        // A single drawable serves as both placeholder and error image for every grid cell on both
        // sides.
        final Drawable defaultBg = ContextCompat.getDrawable(activity, R.drawable.wx_default_icon);

        // A missing rank list shows an empty grid.
        for(int i=0;leftUserResultList != null && i<leftUserResultList.size();i++){
            PkResult.Rank rank = leftUserResultList.get(i);
            // getResultByRate maps the rate to 0 for all correct, 1 for none correct and 2 for
            // partly correct, which picks the cover icon.
            int temp = getResultByRate(rank.correct_rate);
            final int resultIconRes;
            if(temp == 0){
                resultIconRes = R.drawable.wx_interupt_right;
            }else if(temp == 1){
                resultIconRes = R.drawable.wx_interupt_wrong;
            }else{
                resultIconRes = R.drawable.wx_interupt_half_wrong;
            }
            // The callback writes into cell index whenever the image arrives, possibly after the
            // loop; the cover icon is set right away.
            final int index = i;
            GlideUtil.loadDrawable(activity, rank.head_img, defaultBg, defaultBg, false, GlideUtil.MODE_CENTER_CROP, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable drawable) {
                    left_user_list.setDrawable(index, drawable);
                }
            });
            left_user_list.setCoverDrawableRes(i, resultIconRes);
        }
        left_user_list.setVisibility(View.VISIBLE);

        // The right side repeats the left side's steps with its own views and list, reusing
        // defaultBg.
        GlideUtil.loadImage(activity, rightResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, iv_right_head);
        right_title.setText(rightResult.name);
        right_average_score.setText(String.valueOf(rightResult.average_score));
        final List<PkResult.Rank> rightUserResultList = rightResult.rank;
        //data['user_id'] roomdata['users']中查找头像，更新rightUserResultList
        if (rightUserResultList != null && !rightUserResultList.isEmpty() && roomData != null) {
            for (PkResult.Rank rank : rightUserResultList) {
                Room.User user = roomData.getUser(rank.user_id);
                if (user != null) {
                    rank.head_img = user.head_img;
                }
            }
        }
        for(int i=0;rightUserResultList != null && i<rightUserResultList.size();i++){
            PkResult.Rank rank = rightUserResultList.get(i);
            int temp = getResultByRate(rank.correct_rate);
            final int resultIconRes;
            if(temp == 0){
                resultIconRes = R.drawable.wx_interupt_right;
            }else if(temp == 1){
                resultIconRes = R.drawable.wx_interupt_wrong;
            }else{
                resultIconRes = R.drawable.wx_interupt_half_wrong;
            }
            final int index = i;
            GlideUtil.loadDrawable(activity, rank.head_img, defaultBg, defaultBg, false, GlideUtil.MODE_CENTER_CROP, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable drawable) {
                    right_user_list.setDrawable(index, drawable);
                }
            });
            right_user_list.setCoverDrawableRes(i, resultIconRes);
        }
        right_user_list.setVisibility(View.VISIBLE);

        // The Handler uses the calling thread's looper, here the main thread, and showAllAnim runs
        // 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAllAnim();
            }
        }, 500);
    }

    private void showAllAnim() {
        // One animation instance drives all four views from transparent to opaque over 800 ms.
        // Fill-after keeps them opaque, and its end listener reveals the badge that matches
        // PkResultFlag.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (PkResultFlag) {
                    case FLAG_LEFT_SUCCESS:
                        iv_left_win_icon.setVisibility(View.VISIBLE);
                        showLeftWinIconAnim();
                        break;
                    case FLAG_DRAW:
                        //暂无动画
                        break;
                    case FLAG__RIGHT_SUCCESS:
                        iv_right_win_icon.setVisibility(View.VISIBLE);
                        showRightWinIconAnim();
                        break;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The views become visible before the animation is attached; the fade starts at alpha 0,
        // so they appear gradually rather than popping in.
        iv_pk_result.setVisibility(View.VISIBLE);
        cl_left.setVisibility(View.VISIBLE);
        cl_right.setVisibility(View.VISIBLE);
        iv_vs_icon.setVisibility(View.VISIBLE);
        iv_pk_result.setAnimation(alphaAnimation);
        cl_left.setAnimation(alphaAnimation);
        cl_right.setAnimation(alphaAnimation);
        iv_vs_icon.setAnimation(alphaAnimation);
    }

    private void showLeftWinIconAnim() {
        // X starts half a parent width to the left of the badge's laid-out position and ends at
        // offset 0; Y stays at 0, so the badge slides in horizontally over 500 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,-0.5f,
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        iv_left_win_icon.setAnimation(translateAnimation);
    }

    private void showRightWinIconAnim() {
        // Same slide as the left badge, but starting 1.5 parent widths to the right.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1.5f,
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        iv_right_win_icon.setAnimation(translateAnimation);
    }

    /**
     * Fullscreen and a hidden status bar are reapplied on every tick of the named current stage,
     * so a rotation back to portrait during that stage is undone on the next tick.
     */
    public void onStageTimeTick(Schedule.Stage stage, int elapse) {
        if(activity == null){
            return;
        }
        if (stage.equals(activity.getCurrentStage()) && activity.isCurrentStage("中断答题结果公示")) {
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
                activity.changeFullscreen();
            }
            activity.showStatusBar(false);
        }
    }

    /**
     * Rates of 1 or more give 0, rates of 0 or less give 1, and anything between gives 2; for
     * example 0.5 gives 2.
     */
    private int getResultByRate(float rate){
        if(rate >= 1){
            return 0;
        }else if(rate <=0 ){
            return 1;
        }else{
            return 2;
        }
    }
}
