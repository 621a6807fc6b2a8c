/*
 * Shows the result of a two-group contest, taken from the host WangXiaoActivity, by comparing the
 * groups' average scores and playing win, draw or loss effects. The caller's group is always
 * placed on the left. The sequence runs in a fixed order. newInstance stores the flag,
 * onCreateView binds the views, and onViewCreated pulls the summary. updatePkSummary fills in the
 * scores and picks PkResultFlag, then showAllAnim starts the Lottie layers. The first Lottie frame
 * times the entry of the team cards, and the card animations' end listeners fire the avatar
 * effects. The host pushes countdown updates through onStageTimeTick, and onDetach cancels and
 * releases every animation held in the fields.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifDrawable;

public class InteruptResultNewFragment extends Fragment {

    protected WangXiaoActivity activity;

    private LottieAnimationView lottie_bottom_layer;
    private LottieAnimationView lottie_success_layer;
    private GifImageView gif_ribbon;
    private TextView timerView;
    private View tipsView;
    private ImageView groupHead1;
    private TextView groupTitle1;
    private TextView groupScore1;
    private ImageView groupHead2;
    private TextView groupTitle2;
    private TextView groupScore2;
    private TextView myInfoView; // 显示我的得分以及组内排名
    private ImageView left_me_tag; // 左边头像:我的标识
    private ImageView right_me_tag; // 右边头像:我的标识
    private TextView group_info1_name; // 左边头像旁边:最优秀的同学名字
    private TextView group_info2_name; // 右边头像旁边:最优秀的同学名字
    private TextView group_info1_tip; // 左边头像旁边:优秀同学名字前面的提示文字
    private TextView group_info2_tip; // 右边头像旁边:优秀同学名字前面的提示文字

    /**
     * Read from the fragment arguments in initData; it only decides whether tipsView is shown.
     */
    private boolean is_prepare_interrupt; //准备课或者课程
    private GifDrawable ribbonGif; //赢得比赛的彩带动画
    /**
     * The three result codes stored in PkResultFlag: the left group's average above, equal to, or
     * below the right group's.
     */
    private final int FLAG_SUCCESS = 1;
    private final int FLAG_DRAW = 2;
    private final int FLAG_FAIL = 3;
    private ConstraintLayout cl_team1_bg;
    private ConstraintLayout cl_success_avatar;
    private ConstraintLayout cl_team2_bg;
    private ImageView iv_right_head_bg;
    private ImageView iv_left_head_bg;
    private ImageView iv_beam;
    /**
     * Lottie asset paths for the bottom layer, chosen per result in showAllAnim. The layer is only
     * configured when both paths are non-empty.
     */
    private String lottie_json = "";
    private String lottie_assets = "";
    /**
     * Flips to true on the first update frame of the bottom Lottie layer, so the start time and
     * ribbon are set up only once per play. It is reset in the success branch before playback and
     * again in onDetach.
     */
    private AtomicBoolean isLottieAnimStart = new AtomicBoolean(false);
    /**
     * Set by updatePkSummary before showAllAnim reads it. The animation timing, delays and extra
     * scale animators all branch on it.
     */
    private int PkResultFlag = FLAG_SUCCESS;
    /**
     * Loaded in initData, then replaced by the copies actually attached to the views once the
     * cards enter, so onDetach cancels the running ones.
     */
    private Animation animLeftScale;
    private Animation animRightScale;
    private Animation myInfoScale;
    /**
     * Wall-clock time of the bottom layer's first frame. Later frames measure the delay before the
     * team cards appear against it.
     */
    private long lottieAnimStartTime;

    private ObjectAnimator successAvatarScaleAnim; //赢得比赛后头像放大动画
    private ObjectAnimator avatarBeamRotateAnim; //赢得比赛后光束旋转动画
    private ObjectAnimator lottieScale1;
    private ObjectAnimator lottieScale2;
    private ObjectAnimator ribbonScale;
    private ObjectAnimator ribbonZoomScale;
    private ObjectAnimator ribbonFade;

    /**
     * Builds the fragment with the flag in its arguments, so the value survives re-creation of the
     * fragment. It is read back in initData with a default of false.
     */
    public static InteruptResultNewFragment newInstance(boolean is_prepare_interrupt) {
        Bundle args = new Bundle();
        args.putBoolean("is_prepare_interrupt", is_prepare_interrupt);
        InteruptResultNewFragment fragment = new InteruptResultNewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built and bound here, but the data is not filled in until onViewCreated,
        // after every field from initView exists.
        View view = inflater.inflate(R.layout.layout_wx_interupt_result_new, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    /**
     * Every view field used later is bound here. updatePkSummary and the animation methods assume
     * none of them is null.
     */
    private void initView(View view) {
        lottie_bottom_layer = view.findViewById(R.id.lottie_bottom_layer);
        lottie_success_layer = view.findViewById(R.id.lottie_success_layer);
        gif_ribbon = view.findViewById(R.id.gif_ribbon);
        timerView = view.findViewById(R.id.timer_text);
        tipsView = view.findViewById(R.id.interupt_result_tips);
        groupHead1 = view.findViewById(R.id.group_head1);
        groupTitle1 = view.findViewById(R.id.group_title1);
        groupScore1 = view.findViewById(R.id.group_score1);
        groupHead2 = view.findViewById(R.id.group_head2);
        groupTitle2 = view.findViewById(R.id.group_title2);
        groupScore2 = view.findViewById(R.id.group_score2);
        myInfoView = view.findViewById(R.id.my_info);
        left_me_tag = view.findViewById(R.id.iv_left_me_tag);
        right_me_tag = view.findViewById(R.id.iv_right_me_tag);
        group_info1_name = view.findViewById(R.id.group_info1_name);
        group_info2_name = view.findViewById(R.id.group_info2_name);
        group_info1_tip = view.findViewById(R.id.group_info1_tip);
        group_info2_tip = view.findViewById(R.id.group_info2_tip);
        cl_team2_bg = view.findViewById(R.id.cl_team2_bg);
        cl_team1_bg = view.findViewById(R.id.cl_team1_bg);
        cl_success_avatar = view.findViewById(R.id.cl_success_avatar);
        iv_right_head_bg = view.findViewById(R.id.iv_right_head_bg);
        iv_left_head_bg = view.findViewById(R.id.iv_left_head_bg);
        iv_beam = view.findViewById(R.id.iv_beam);
    }

    /**
     * Needs the host to be a WangXiaoActivity, because the cast and all later calls use its
     * methods. Without a host it stops before any view is filled.
     */
    private void initData() {
        activity = (WangXiaoActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (getArguments()!=null) {
            is_prepare_interrupt = getArguments().getBoolean("is_prepare_interrupt", false);
        }
        // The result screen is shown in fullscreen, so a portrait host is switched first.
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            activity.changeFullscreen();
        }
        animLeftScale = AnimationUtils.loadAnimation(getContext(), R.anim.team_left_scale_in);
        animRightScale = AnimationUtils.loadAnimation(getContext(), R.anim.team_right_scale_in);
        myInfoScale = AnimationUtils.loadAnimation(getContext(), R.anim.my_info_scale_in);

        // Everything visible depends on this call: scores, names, sounds and the animation chain.
        updatePkSummary(activity.getPkSummaryData());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (ribbonGif != null) {
            ribbonGif.stop();
            ribbonGif.recycle();
            ribbonGif = null;
        }
        if (gif_ribbon != null){
            gif_ribbon.destroyDrawingCache();
            gif_ribbon.clearAnimation();
            gif_ribbon.setVisibility(View.GONE);
            gif_ribbon = null;
        }
        if (avatarBeamRotateAnim != null) {
            avatarBeamRotateAnim.cancel();
            avatarBeamRotateAnim = null;
        }
        if (successAvatarScaleAnim != null) {
            successAvatarScaleAnim.cancel();
            successAvatarScaleAnim = null;
        }
        if (lottieScale1 != null) {
            lottieScale1.cancel();
            lottieScale1 = null;
        }
        if (lottieScale2 != null) {
            lottieScale2.cancel();
            lottieScale2 = null;
        }
        if (ribbonScale != null) {
            ribbonScale.cancel();
            ribbonScale = null;
        }
        if (ribbonZoomScale != null) {
            ribbonZoomScale.cancel();
            ribbonZoomScale = null;
        }
        if (ribbonFade != null) {
            ribbonFade.cancel();
            ribbonFade = null;
        }
        // Resetting the flag means a later play of the bottom layer would again record a fresh
        // start time.
        if (isLottieAnimStart != null){
            isLottieAnimStart.set(false);
        }
        if (animLeftScale != null){
            animLeftScale.cancel();
            animLeftScale = null;
        }
        if (animRightScale != null){
            animRightScale.cancel();
            animRightScale = null;
        }
        if (myInfoScale != null){
            myInfoScale.cancel();
            myInfoScale = null;
        }
        if (lottie_bottom_layer != null){
            lottie_bottom_layer.cancelAnimation();
            lottie_bottom_layer.removeAllUpdateListeners();
            lottie_bottom_layer.clearAnimation();
            lottie_bottom_layer = null;
        }
        if (lottie_success_layer != null){
            lottie_success_layer.cancelAnimation();
            lottie_success_layer.removeAllUpdateListeners();
            lottie_success_layer.clearAnimation();
            lottie_success_layer = null;
        }
    }


    /**
     * Expects a list holding at least the two groups at indices 0 and 1. The "me" group is the one
     * whose group_id equals the caller's group. If the caller is not found in the room, index 0 is
     * treated as theirs.
     */
    private void updatePkSummary(List<PkResult> groups_results) {
        if (activity == null) {
            return;
        }
        // The tips view depends only on the argument flag and is set before the null check, so it
        // is correct even when no results arrive.
        tipsView.setVisibility(is_prepare_interrupt ? View.VISIBLE : View.GONE);
        if (groups_results == null) {
            Logger.e("groups_results 为空");
            return;
        }
        Room roomData = activity.getRoomData();
        Room.User me = roomData.getUser(activity.welcome.id);
        PkResult myoPkResult,otherPkResult;
        if (me != null) {
            // Only index 1 is tested. Any other group value, including a match on index 0, leaves
            // index 0 as the caller's group.
            if (me.group == groups_results.get(1).group_id){
                myoPkResult = groups_results.get(1);
                otherPkResult = groups_results.get(0);
            }else {
                myoPkResult = groups_results.get(0);
                otherPkResult = groups_results.get(1);
            }
        }else {
            myoPkResult = groups_results.get(0);
            otherPkResult = groups_results.get(1);
        }

        // All result-specific views are hidden first, so only the branch below decides which ones
        // become visible.
        lottie_bottom_layer.setVisibility(View.GONE);
        lottie_success_layer.setVisibility(View.GONE);
        gif_ribbon.setVisibility(View.GONE);
        left_me_tag.setVisibility(View.GONE);
        right_me_tag.setVisibility(View.GONE);

        // Compares averages from the caller's side. For example, 85 against 70 gives FLAG_SUCCESS,
        // and both Lottie layers and the win sound are played. 70 against 85 gives FLAG_FAIL, and
        // 85 against 85 gives FLAG_DRAW. In every case the left "me" tag is shown, because the
        // caller's group is always drawn on the left.
        if (myoPkResult.average_score > otherPkResult.average_score) {
            PkResultFlag = FLAG_SUCCESS;
            lottie_bottom_layer.setVisibility(View.VISIBLE);
            lottie_success_layer.setVisibility(View.VISIBLE);
            left_me_tag.setVisibility(View.VISIBLE);
            activity.playSound("interupt_success.mp3");
        } else if (myoPkResult.average_score < otherPkResult.average_score) {
            lottie_bottom_layer.setVisibility(View.VISIBLE);
            left_me_tag.setVisibility(View.VISIBLE);
            PkResultFlag = FLAG_FAIL;
            activity.playSound("interupt_fail.mp3");
        }else{
            lottie_bottom_layer.setVisibility(View.VISIBLE);
            left_me_tag.setVisibility(View.VISIBLE);
            PkResultFlag = FLAG_DRAW;
            activity.playSound("interupt_draw.mp3");
        }
        // A null rank list is treated as empty, so the loop below simply finds nothing and
        // myInfoView keeps its layout text.
        List<PkResult.Rank> list = myoPkResult.rank != null ? myoPkResult.rank : Collections.<PkResult.Rank>emptyList();
        for (PkResult.Rank rank : list) {
            if (rank.user_id == activity.welcome.id) {
                // The rank shown is 1-based. An entry at index 2 of the rank list is reported as
                // position 3, passed through WxUtils.formatInteger.
                int myrank = myoPkResult.rank.indexOf(rank) + 1;
                myInfoView.setText(WxUtils.format("我的得分：%d       组内排名：第%s", rank.score, WxUtils.formatInteger(myrank)));
            }
        }
        // The default icon is used both as the placeholder and as the error image, so a missing
        // group image still leaves a head shown.
        GlideUtil.loadImage(activity, myoPkResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, groupHead1);
        groupTitle1.setText(myoPkResult.name);
        groupScore1.setText(String.valueOf(myoPkResult.average_score));
        // The top student's name is shown only when the group has a positive average and that
        // student finished the exercise and is in the room. Otherwise the tip stays as the layout
        // left it.
        if (myoPkResult.rank != null && !myoPkResult.rank.isEmpty() && myoPkResult.average_score > 0 && myoPkResult.rank.get(0).finished_exercise) {
            Room.User user_temp = roomData.getUser(myoPkResult.rank.get(0).user_id);
            if (user_temp != null) {
                group_info1_name.setText(user_temp.name);
                group_info1_tip.setVisibility(View.VISIBLE);
            }
        }
        // The right side mirrors the left for the other group and uses the same top-student rule.
        GlideUtil.loadImage(activity, otherPkResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, groupHead2);
        groupTitle2.setText(otherPkResult.name);
        groupScore2.setText(String.valueOf(otherPkResult.average_score));
        if (otherPkResult.rank != null && !otherPkResult.rank.isEmpty() && otherPkResult.average_score > 0 && otherPkResult.rank.get(0).finished_exercise) {
            Room.User user_temp = roomData.getUser(otherPkResult.rank.get(0).user_id);
            if (user_temp != null) {
                group_info2_name.setText(user_temp.name);
                group_info2_tip.setVisibility(View.VISIBLE);
            }
        }

        showAllAnim();
    }

    /**
     * Builds the whole animation sequence for the current PkResultFlag. It uses fresh
     * view-animation copies rather than the ones loaded in initData, and the copies are only
     * attached once the timing in the Lottie frame callback allows. The right card and my-info
     * animations drop their hardware layers when they end. The left card's end listener is set per
     * result and triggers the avatar effects.
     */
    private void showAllAnim(){
        if (activity == null){
            return;
        }
        Animation final_anim_left = AnimationUtils.loadAnimation(activity, R.anim.team_left_scale_in);
        Animation final_anim_right = AnimationUtils.loadAnimation(activity, R.anim.team_right_scale_in);
        Animation final_anim_info = AnimationUtils.loadAnimation(activity, R.anim.my_info_scale_in);
        final_anim_right.setAnimationListener(new QuitHardware(cl_team2_bg));
        final_anim_info.setAnimationListener(new QuitHardware(myInfoView));

        switch (PkResultFlag) {
            case FLAG_SUCCESS:
                // Only a win shows the rotating beam behind the avatar.
                iv_beam.setVisibility(View.VISIBLE);

                // On a win the right head gets the success background, and on a loss the
                // backgrounds are swapped.
                iv_right_head_bg.setImageResource(R.drawable.bg_success_head);
                iv_left_head_bg.setImageResource(R.drawable.bg_fail_head);

                final_anim_left.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // The left card has finished entering. Its hardware layer is dropped, and then
                    // the beam spin and the avatar enlargement start together.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cl_team1_bg.setLayerType(View.LAYER_TYPE_NONE, null);
                        rotateFlash();
                        scaleSuccessAvatar();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // If decoding the GIF throws, ribbonGif stays null. The ribbon is then never
                // shown, because scaleRibbon and the visibility change both check for it.
                try {
                    ribbonGif = new GifDrawable(activity.getResources(), R.drawable.ribbon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lottie_json = "images/success/bottom_layer.json";
                lottie_assets = "images/success/bottom_layer";
                // The strong cache strategy keeps the parsed composition cached for reuse. The
                // success layer loops for as long as the fragment shows it.
                lottie_success_layer.setAnimation("images/success/success_layer.json", LottieAnimationView.CacheStrategy.Strong);
                lottie_success_layer.loop(true);
                lottie_success_layer.useHardwareAcceleration(true);
                lottie_success_layer.setImageAssetsFolder("images/success/success_layer");
                if (ribbonGif != null) {
                    gif_ribbon.setImageDrawable(ribbonGif);
                    // The ribbon is started here but stays hidden until the first Lottie frame
                    // makes it visible.
                    ribbonGif.setLoopCount(10);
                    ribbonGif.start();
                    ribbonGif.setSpeed(2.0f);
                }
                isLottieAnimStart.set(false);
                break;

            // A draw has no left-card listener, so no avatar effect follows the card entry.
            case FLAG_DRAW:
                iv_right_head_bg.setImageResource(R.drawable.bg_draw_head);
                iv_left_head_bg.setImageResource(R.drawable.bg_draw_head);
                lottie_json = "draw_data.json";
                lottie_assets = "images/draw";
                break;

            case FLAG_FAIL:
                iv_right_head_bg.setImageResource(R.drawable.bg_fail_head);
                iv_left_head_bg.setImageResource(R.drawable.bg_success_head);
                lottie_json = "fail_data.json";
                lottie_assets = "images/fail";

                final_anim_left.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // On a loss the avatar gets a short spring instead of the beam and
                    // enlargement.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cl_team1_bg.setLayerType(View.LAYER_TYPE_NONE, null);
                        springFailAvatar();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
        }

        // Every branch of the switch sets both paths, so the bottom layer is configured for each
        // of the three result codes.
        if (!TextUtils.isEmpty(lottie_json) && !TextUtils.isEmpty(lottie_assets)) {
            lottie_bottom_layer.setAnimation(lottie_json, LottieAnimationView.CacheStrategy.Strong);
            lottie_bottom_layer.loop(true);
            lottie_bottom_layer.useHardwareAcceleration(true);
            lottie_bottom_layer.setImageAssetsFolder(lottie_assets);
        }

        // Runs on every frame of the looping bottom layer. The first frame records the start time
        // and reveals the ribbon. Later frames wait until the delay has passed before bringing in
        // the team cards.
        lottie_bottom_layer.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (!isLottieAnimStart.get()) {
                    lottieAnimStartTime = System.currentTimeMillis();
                    isLottieAnimStart.set(true);
                    if (ribbonGif != null) { //播放彩带动画
                        scaleRibbon();
                        gif_ribbon.setVisibility(View.VISIBLE);
                    }
                }
                // A win brings the cards in sooner. For example, with the first frame at T, a win
                // triggers at the first frame at or after T+800 ms, while a draw or loss waits
                // until T+1500 ms.
                long time = (PkResultFlag == FLAG_SUCCESS ? 800 : 1500);
                // It is the hasStarted check that keeps this block from repeating once the left
                // animation has begun. After the start time is reset to 0, the elapsed-time test
                // alone is always true.
                if (System.currentTimeMillis() - lottieAnimStartTime >= time && !final_anim_left.hasStarted()) {
                    // The attached copies replace the fields, so onDetach cancels the animations
                    // that are really running.
                    animLeftScale = final_anim_left;
                    animRightScale = final_anim_right;
                    myInfoScale = final_anim_info;

                    lottieAnimStartTime = 0;
                    scaleLottieIcon();

                    // Hardware layers are enabled just for the entry animations. The listeners
                    // remove them again when each animation ends.
                    cl_team1_bg.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    cl_team2_bg.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    myInfoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    // setAnimation only schedules the animation, which begins on the next draw of
                    // each view once it becomes visible below.
                    cl_team1_bg.setAnimation(final_anim_left);
                    cl_team2_bg.setAnimation(final_anim_right);
                    myInfoView.setAnimation(final_anim_info);
                    cl_team1_bg.setVisibility(View.VISIBLE);
                    cl_team2_bg.setVisibility(View.VISIBLE);
                    myInfoView.setVisibility(View.VISIBLE);
                }
            }
        });
        lottie_bottom_layer.playAnimation();
        if (PkResultFlag == FLAG_SUCCESS) { //播放成功时的头顶动画
            lottie_success_layer.playAnimation();
        }
    }

    /**
     * Starts from rotation 0 and turns once to 360 degrees in 1500 ms at constant speed. No repeat
     * count is set, so the animator's default of zero repeats applies and the restart mode has no
     * effect. The hardware layer is removed when it ends.
     */
    private void rotateFlash() {
        iv_beam.setRotation(0);
        ObjectAnimator rotate = ObjectAnimator.ofPropertyValuesHolder(iv_beam, PropertyValuesHolder.ofFloat(View.ROTATION, 360f));
        rotate.addListener(new _QuitHardware(iv_beam));
        rotate.setRepeatMode(ValueAnimator.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1500);
        rotate.start();
        this.avatarBeamRotateAnim = rotate;
    }

    /**
     * Enlarges the avatar from 1 to 1.2 in 300 ms. The scale is reset first so a second call
     * starts from normal size.
     */
    private void scaleSuccessAvatar() { //赢得比赛后头像放大动画
        cl_success_avatar.setScaleX(1);
        cl_success_avatar.setScaleY(1);
        ObjectAnimator avatar = ObjectAnimator.ofPropertyValuesHolder(cl_success_avatar,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f));
        avatar.addListener(new _QuitHardware(cl_success_avatar));
        avatar.setDuration(300);
        // The 500 ms delay only applies when the result is not a win.
        if (PkResultFlag != FLAG_SUCCESS){
            avatar.setStartDelay(500);
        }
        avatar.start();
        successAvatarScaleAnim = avatar;
    }

    /**
     * The ribbon starts at 30% size and fully transparent, and after 200 ms reaches full size and
     * opacity over 500 ms.
     */
    private void scaleRibbon() {
        gif_ribbon.setScaleX(0.3f);
        gif_ribbon.setScaleY(0.3f);
        gif_ribbon.setAlpha(0f);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(gif_ribbon, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
        scale.setDuration(500);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(gif_ribbon, "alpha", 0f, 1f);
        alpha.setDuration(500);
        alpha.setInterpolator(new DecelerateInterpolator());
        // Both children are kept in fields so onDetach can cancel them.
        ribbonZoomScale = scale;
        ribbonFade = alpha;
        // Both run together through the set, 200 ms late, so its listener sees them end.
        animatorSet.addListener(new _QuitHardware(gif_ribbon));
        animatorSet.playTogether(scale, alpha);
        animatorSet.setStartDelay(200);
        animatorSet.start();
    }

    /**
     * Shrinks the bottom Lottie layer to 0.8 while the team cards come in. On a win the ribbon and
     * success layer shrink with it. The set's 500 ms duration overrides each child's, and its
     * listener drops the hardware layers of all three views when the set ends.
     */
    private void scaleLottieIcon() {
        lottie_bottom_layer.setScaleX(1);
        lottie_bottom_layer.setScaleY(1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new _QuitHardware(lottie_bottom_layer, gif_ribbon, lottie_success_layer));
        ObjectAnimator left = ObjectAnimator.ofPropertyValuesHolder(lottie_bottom_layer,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f));
        this.lottieScale1 = left;
        if (PkResultFlag == FLAG_SUCCESS) {
            gif_ribbon.setScaleX(1);
            gif_ribbon.setScaleY(1);
            lottie_success_layer.setScaleX(1);
            lottie_success_layer.setScaleY(1);
            ObjectAnimator middle = ObjectAnimator.ofPropertyValuesHolder(gif_ribbon,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f));
            ObjectAnimator right = ObjectAnimator.ofPropertyValuesHolder(lottie_success_layer,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f));
            // onDetach cancels the ribbon animator through lottieScale2 and the success-layer
            // animator through ribbonScale.
            this.lottieScale2 = middle;
            this.ribbonScale = right;
            animatorSet.playTogether(left, middle, right);
        } else {
            animatorSet.play(left);
        }
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    /**
     * Bumps the avatar to 1.2 in 100 ms and back to 1 in 100 ms, one after the other, for a 200 ms
     * spring in total.
     */
    private void springFailAvatar() { //输掉比赛后头像弹动动画
        AnimatorSet animatorSet = new AnimatorSet();
        PropertyValuesHolder bigScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f);
        PropertyValuesHolder bigScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f);
        ObjectAnimator bigAnim = ObjectAnimator.ofPropertyValuesHolder(cl_success_avatar, bigScaleX, bigScaleY);
        bigAnim.setDuration(100);
        bigAnim.setInterpolator(new LinearInterpolator());

        PropertyValuesHolder smallScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f, 1f);
        PropertyValuesHolder smallScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f, 1f);
        ObjectAnimator smallAnim = ObjectAnimator.ofPropertyValuesHolder(cl_success_avatar, smallScaleX, smallScaleY);
        smallAnim.setDuration(100);
        smallAnim.setInterpolator(new LinearInterpolator());

        animatorSet.addListener(new _QuitHardware(cl_success_avatar));
        animatorSet.playSequentially(bigAnim, smallAnim);
        animatorSet.start();
    }

    /**
     * Called by the host on each countdown tick. It acts only when the passed stage is the
     * activity's current stage and that stage has the result-screen name. Each tick rewrites the
     * timer text, an icon span followed by the bold remaining time, and re-applies fullscreen and
     * the hidden status bar.
     */
    public void onStageTimeTick(Schedule.Stage currentStage, int timeToEndSecond) {
        if (activity == null) {
            return;
        }
        if (currentStage.equals(activity.getCurrentStage())
                && activity.isCurrentStage("中断答题结果公示")) {
            if (timerView != null) {
                Spanny spanny = new Spanny("ICON", activity.centerImageSpan)
                        .append(WxUtils.makeTimeString(timeToEndSecond), new StyleSpan(Typeface.BOLD));
                timerView.setText(spanny);
            }
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
                activity.changeFullscreen();
            }
            activity.showStatusBar(false);
        }
    }


    /**
     * A listener for view animations that drops its view's hardware layer at the end, undoing the
     * LAYER_TYPE_HARDWARE set before the entry.
     */
    private class QuitHardware implements Animation.AnimationListener {
        private View view;
        public QuitHardware(View view){
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The layer type is only cleared when the view is hardware accelerated.
            if (view.isHardwareAccelerated()) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * The Animator counterpart of QuitHardware, covering any number of views. Android's Animator
     * calls onAnimationEnd after onAnimationCancel, so the layers are also dropped when onDetach
     * cancels a set.
     */
    private class _QuitHardware implements Animator.AnimatorListener {
        private View[] views;

        public _QuitHardware(View... views){
            this.views = views;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Each view passed in is expected to be non-null, since the loop calls
            // isHardwareAccelerated on it directly.
            if (views != null) {
                for (View view : views) {
                    if (view.isHardwareAccelerated()) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
