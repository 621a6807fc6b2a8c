/*
 * Shows a full-screen overlay with the result of a two-group contest after an interrupted
 * answering stage. show stores the caller's flag and result list and looks up the current user. It
 * forces full screen, inflates the view stub once through initInteruptResult, and then calls
 * updatePkSummary, which clears every element, fills both group panels and picks an animation
 * path. Non-instructors get a spring-scaled verdict badge, a star and a spinning flash before the
 * panels slide in, while instructors go straight to the panels. onStageTimeTick refreshes the
 * countdown while the matching stage runs, and hide only hides the inflated root.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import java.util.List;

/**
 * Every view field below is null until initInteruptResult has inflated the stub, so reset,
 * updatePkSummary and the animation methods must only be reached after it.
 */
public class InteruptResultHelper {

    private WangXiaoActivity activity;
    private ViewStub viewStub;
    private ViewGroup rootView;
    private ImageView pkResultView;
    private ImageView flashView;
    private ImageView starView;
    private ImageView groupBg1;
    private ImageView groupBg2;
    private ImageView groupHead1;
    private ImageView groupHead2;
    private TextView groupTitle1;
    private TextView groupTitle2;
    private TextView groupScoreTitle1;
    private TextView groupScoreTitle2;
    private TextView groupScore1;
    private TextView groupScore2;
    private TextView groupInfo1;
    private TextView groupInfo2;
    private View meTagView;
    private TextView myInfoView;
    private View tipsView;
    private TextView timerView;
    /**
     * The endlessly repeating rotation of flashView, kept so the next rotateFlash can cancel it;
     * without that, two rotations would drive the same view at once.
     */
    private ObjectAnimator rotateAnim;
    /**
     * Both values come from the last show call and are read only by updatePkSummary.
     */
    private boolean is_prepare_interrupt;
    private List<PkResult> groups_results;
    /**
     * The room member whose id matches activity.welcome.id, or null if the room data has none;
     * null is handled like a non-instructor throughout.
     */
    private Room.User user;

    public InteruptResultHelper(WangXiaoActivity activity, ViewStub viewStub) {
        this.activity = activity;
        this.viewStub = viewStub;
    }

    /**
     * Ticks for any stage other than the activity's current one are dropped, and so is the current
     * one unless isCurrentStage matches the given stage name.
     */
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        if (activity == null) {
            return;
        }
        if (stage.equals(activity.getCurrentStage())) {
            if (!activity.isCurrentStage("中断答题结果公示")) {
                return;
            }
            // timerView stays null until the stub is inflated, so ticks that arrive before the
            // first show only keep the screen mode and status bar in line.
            if (timerView != null) {
                // The text is an icon span followed by the formatted time in bold.
                Spanny spanny = new Spanny("ICON", activity.centerImageSpan).append(WxUtils.makeTimeString(time), new StyleSpan(Typeface.BOLD));
                timerView.setText(spanny);
            }
            // Full screen is checked again on each tick, so if the screen mode returns to portrait
            // during the stage, the next tick switches it back.
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
                activity.changeFullscreen();
            }
            activity.showStatusBar(false);
        }
    }

    public void show(boolean is_prepare_interrupt, List<PkResult> groups_results) {
        if (activity == null) {
            return;
        }
        // The user is looked up again on every show, so changes in room data between two results
        // are picked up.
        user = activity.getRoomData().getUser(activity.welcome.id);
        this.is_prepare_interrupt = is_prepare_interrupt;
        this.groups_results = groups_results;
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            activity.changeFullscreen();
        }
        // This order is needed: updatePkSummary dereferences the views that initInteruptResult
        // assigns.
        initInteruptResult();
        updatePkSummary();
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * The rootView guard turns repeated calls into no-ops, which matters because a ViewStub can be
     * inflated only once.
     */
    public void initInteruptResult() {
        if (rootView != null) {
            return;
        }
        rootView = (ViewGroup) viewStub.inflate();
        // The root stays hidden until updatePkSummary makes it visible.
        rootView.setVisibility(View.GONE);
        timerView = rootView.findViewById(R.id.timer_text);
        tipsView = rootView.findViewById(R.id.interupt_result_tips);
        pkResultView = rootView.findViewById(R.id.interupt_result_vs);
        flashView = rootView.findViewById(R.id.interupt_result_flash);
        starView = rootView.findViewById(R.id.interupt_result_star);
        groupHead1 = rootView.findViewById(R.id.group_head1);
        groupBg1 = rootView.findViewById(R.id.group_bg1);
        groupTitle1 = rootView.findViewById(R.id.group_title1);
        groupScoreTitle1 = rootView.findViewById(R.id.group_score_title1);
        groupScore1 = rootView.findViewById(R.id.group_score1);
        groupInfo1 = rootView.findViewById(R.id.group_info1);
        groupHead2 = rootView.findViewById(R.id.group_head2);
        groupBg2 = rootView.findViewById(R.id.group_bg2);
        groupTitle2 = rootView.findViewById(R.id.group_title2);
        groupScoreTitle2 = rootView.findViewById(R.id.group_score_title2);
        groupScore2 = rootView.findViewById(R.id.group_score2);
        groupInfo2 = rootView.findViewById(R.id.group_info2);
        myInfoView = rootView.findViewById(R.id.my_info);
        meTagView = rootView.findViewById(R.id.me_tag);

        GlideUtil.loadImage(activity, R.drawable.wx_pk_group_left, groupBg1);
        GlideUtil.loadImage(activity, R.drawable.wx_pk_group_right, groupBg2);
        // Half of the longer screen side, at a 4:3 ratio: on a 1920x1080 screen, size is 960 and
        // height is 720, so the background is decoded at 960x720 with no disk cache and no fade.
        int size = (int)(Math.max(activity.screenWidth, activity.screenHeight) * 0.5f);
        int height = (int)(size * 0.75f);
        RequestOptions requestOptions =  new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(size, height)
                .dontAnimate();
        // The background is set asynchronously when the load finishes, so the overlay may be
        // visible for a moment before it has a background.
        Glide.with(activity).load(R.drawable.wx_interupt_bg).apply(requestOptions).into(new SimpleTarget<Drawable>(size,height) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                rootView.setBackground(resource);
            }
        });

        // On this device type the text sizes are enlarged (setTextSize takes sp units), and the
        // star image is loaded only in the else branch.
        if (activity.isOtt) {
            timerView.setTextSize(24);
            groupTitle1.setTextSize(30);
            groupScoreTitle1.setTextSize(26);
            groupScore1.setTextSize(50);
            groupInfo1.setTextSize(25);
            groupTitle2.setTextSize(30);
            groupScoreTitle2.setTextSize(26);
            groupScore2.setTextSize(50);
            groupInfo2.setTextSize(25);
            myInfoView.setTextSize(30);
        }else {
            GlideUtil.loadImage(activity, R.drawable.wx_interupt_result_star, starView);
        }
    }

    /**
     * Hides every result element and clears the info texts so that a second show starts blank;
     * titles and scores are left alone because updatePkSummary always overwrites them.
     */
    private void reset() {
        pkResultView.setVisibility(View.GONE);
        flashView.setVisibility(View.GONE);
        starView.setVisibility(View.GONE);

        groupBg1.setVisibility(View.GONE);
        groupBg2.setVisibility(View.GONE);
        groupHead1.setVisibility(View.GONE);
        groupHead2.setVisibility(View.GONE);
        groupTitle1.setVisibility(View.GONE);
        groupTitle2.setVisibility(View.GONE);
        groupScoreTitle1.setVisibility(View.GONE);
        groupScoreTitle2.setVisibility(View.GONE);
        groupScore1.setVisibility(View.GONE);
        groupScore2.setVisibility(View.GONE);
        groupInfo1.setVisibility(View.GONE);
        groupInfo2.setVisibility(View.GONE);
        groupInfo1.setText("");
        groupInfo2.setText("");
        myInfoView.setText("");
        myInfoView.setVisibility(View.GONE);
        meTagView.setVisibility(View.GONE);
    }

    private void updatePkSummary() {
        rootView.setVisibility(View.VISIBLE);

        reset();

        // The tips view is shown only when the prepare-interrupt flag was passed to show.
        tipsView.setVisibility(is_prepare_interrupt ? View.VISIBLE : View.GONE);

        // With a null list the root is already visible, so the overlay stays up showing at most
        // the tips.
        if (groups_results == null) {
            Logger.e("groups_results 为空");
            return;
        }

        // The current user's group is always shown on the left
        PkResult leftResult;
        PkResult rightResult;
        // Example: if the user's group equals the group_id of element 1, element 1 goes to the
        // left panel and element 0 to the right; otherwise the list order is kept.
        if (user != null && user.group == groups_results.get(1).group_id) {
            leftResult = groups_results.get(1);
            rightResult = groups_results.get(0);
        } else {
            leftResult = groups_results.get(0);
            rightResult = groups_results.get(1);
        }
        if (leftResult == null || rightResult == null) {
            Logger.e("leftResult or rightResult 为空");
            return;
        }

        // For non-instructors the verdict badge is hidden here and later revealed by showAnim.
        // Averages are compared from the left group's side: 85 against 80 picks the win sound,
        // badge and first flash image. A tie picks the draw badge but uses the same second flash
        // image as a loss.
        if (user == null || user.isInstructor() == false) {
            pkResultView.setVisibility(View.GONE);
            if (leftResult.average_score > rightResult.average_score) {
                activity.playSound("5.PK结果赢.mp3");
                GlideUtil.loadImage(activity, R.drawable.wx_pk_success, pkResultView);
                GlideUtil.loadImage(activity, R.drawable.wx_interupt_result_flash, flashView);
            } else if (leftResult.average_score < rightResult.average_score) {
                activity.playSound("5.PK结果输.mp3");
                GlideUtil.loadImage(activity, R.drawable.wx_pk_fail, pkResultView);
                GlideUtil.loadImage(activity, R.drawable.wx_interupt_result_flash2, flashView);
            } else {
                activity.playSound("5.PK结果平.mp3");
                GlideUtil.loadImage(activity, R.drawable.wx_pk_draw, pkResultView);
                GlideUtil.loadImage(activity, R.drawable.wx_interupt_result_flash2, flashView);
            }
            // The rank shown is the matching entry's index plus one, so a user who is the third
            // entry sees 3. If no entry matches, myInfoView keeps the empty text set by reset.
            if (leftResult.rank != null) {
                for (PkResult.Rank rank : leftResult.rank) {
                    if (rank.user_id == activity.welcome.id) {
                        myInfoView.setText(WxUtils.format("我的得分：%d       组内排名：第%d", rank.score, leftResult.rank.indexOf(rank) + 1));
                        break;
                    }
                }
            }
        } else {
            // Instructors get placeholder dashes instead of a score and rank.
            myInfoView.setText("我的得分：--       组内排名：--");
        }

        // The default icon serves as both placeholder and error image for the group avatar.
        GlideUtil.loadImage(activity, leftResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, groupHead1);
        groupTitle1.setText(leftResult.name);
        groupScore1.setText(String.valueOf(leftResult.average_score));
        // The first-place line appears only when the rank list is non-empty, the average is above
        // zero, entry 0 has finished the exercise and that user is found in room data. Otherwise
        // groupInfo1 keeps the empty text from reset.
        if (leftResult.rank != null && !leftResult.rank.isEmpty() && leftResult.average_score > 0) {
            PkResult.Rank rank = leftResult.rank.get(0);
            if (rank != null && rank.finished_exercise == true) {
                Room.User user1 = activity.getRoomData().getUser(rank.user_id);
                if (user1 != null) {
                    groupInfo1.setText(WxUtils.format("%s 获得本组第一", user1.name));
                }
            }
        }

        GlideUtil.loadImage(activity, rightResult.img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CENTER_CROP, groupHead2);
        groupTitle2.setText(rightResult.name);
        groupScore2.setText(String.valueOf(rightResult.average_score));
        // Same rules as the left panel, applied to the right group.
        if (rightResult.rank != null && !rightResult.rank.isEmpty() && rightResult.average_score > 0) {
            PkResult.Rank rank = rightResult.rank.get(0);
            if (rank != null && rank.finished_exercise == true) {
                Room.User user1 = activity.getRoomData().getUser(rank.user_id);
                if (user1 != null) {
                    groupInfo2.setText(WxUtils.format("%s 获得本组第一", user1.name));
                }
            }
        }

        // Instructors see the panels without the verdict badge and without the me tag.
        if (user != null && user.isInstructor()) {
            showResultAnim(false);
        } else {
            showAnim();
        }
    }

    /**
     * On old devices the springs are skipped: the flash appears, the panels show without
     * transitions (showResultAnim checks the same flag) and the flash starts spinning.
     */
    private void showAnim() {
        pkResultView.setVisibility(View.VISIBLE);
        if (activity.isOldDevice()) {
            flashView.setVisibility(View.VISIBLE);
            showResultAnim(true);
            rotateFlash();
            return;
        }

        // The badge grows from zero. A damping ratio of 0.2 is well below 1, so the spring
        // overshoots and bounces before settling at scale 1.
        pkResultView.setScaleX(0);
        pkResultView.setScaleY(0);
        SpringAnimation scaleXAnim = new SpringAnimation(pkResultView, SpringAnimation.SCALE_X, 1);
        scaleXAnim.getSpring().setStiffness(1200);
        scaleXAnim.getSpring().setDampingRatio(0.2f);
        // Only the X spring has an end listener; the Y spring uses the same stiffness and damping,
        // so both end together and one listener is enough to chain the star.
        scaleXAnim.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                starView.setVisibility(View.VISIBLE);
                starView.setScaleX(0);
                starView.setScaleY(0);

                // The star uses a stiffer, slightly more damped spring, and its X end listener
                // triggers the panel transition, so the panels appear only after the badge and the
                // star have settled.
                SpringAnimation scaleXAnim = new SpringAnimation(starView, SpringAnimation.SCALE_X, 1);
                scaleXAnim.getSpring().setStiffness(2500);
                scaleXAnim.getSpring().setDampingRatio(0.3f);
                scaleXAnim.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        showResultAnim(true);
                    }
                });
                SpringAnimation scaleYAnim = new SpringAnimation(starView, SpringAnimation.SCALE_Y, 1);
                scaleYAnim.getSpring().setStiffness(2500);
                scaleYAnim.getSpring().setDampingRatio(0.3f);
                scaleXAnim.start();
                scaleYAnim.start();
                // The flash starts together with the star, not after it.
                rotateFlash();
            }
        });
        SpringAnimation scaleYAnim = new SpringAnimation(pkResultView, SpringAnimation.SCALE_Y, 1);
        scaleYAnim.getSpring().setStiffness(1200);
        scaleYAnim.getSpring().setDampingRatio(0.2f);
        scaleXAnim.start();
        scaleYAnim.start();
    }

    /**
     * The flash is reset to scale 0 and rotation 0, so every call starts from the same upright,
     * invisible state. It grows to full size over 200 ms and then turns 360 degrees every 10
     * seconds at a constant rate, restarting forever.
     */
    private void rotateFlash() {
        flashView.setVisibility(View.VISIBLE);
        flashView.setScaleX(0);
        flashView.setScaleY(0);
        flashView.setRotation(0);
        if (rotateAnim != null) {
            rotateAnim.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(flashView,
                PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 1.0f),
                PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 1.0f));
        scaleAnimator.setDuration(200);
        ObjectAnimator rotationAnimator = ObjectAnimator.ofPropertyValuesHolder(flashView,
                PropertyValuesHolder.ofFloat(ImageView.ROTATION, 360));
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(10000);
        // Only the rotation is stored, because the 200 ms scale animation finishes on its own.
        rotateAnim = rotationAnimator;
        set.play(scaleAnimator).before(rotationAnimator);
        set.start();
    }

    /**
     * On newer devices beginDelayedTransition records the current layout, so the visibility
     * changes below are animated. Left-column views slide in from the left, right-column views
     * from the right and myInfoView from the bottom. The me tag scales in only when animate is
     * true. On old devices the views simply appear.
     */
    private void showResultAnim(boolean animate) {
        if (!activity.isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupBg1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupBg2));
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupHead1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupHead2));
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupTitle1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupTitle2));
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScoreTitle1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScoreTitle2));
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScore1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScore2));
            transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupInfo1));
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupInfo2));
            transitionSet.addTransition(new Slide(Gravity.BOTTOM).addTarget(myInfoView));
            if (animate) {
                transitionSet.addTransition(new Scale().addTarget(meTagView));
            }
            // This call must come before the visibility changes; if it came after them, they would
            // take effect without any transition.
            TransitionManager.beginDelayedTransition(rootView, transitionSet);
        }

        groupBg1.setVisibility(View.VISIBLE);
        groupBg2.setVisibility(View.VISIBLE);
        groupHead1.setVisibility(View.VISIBLE);
        groupHead2.setVisibility(View.VISIBLE);
        groupTitle1.setVisibility(View.VISIBLE);
        groupTitle2.setVisibility(View.VISIBLE);
        groupScoreTitle1.setVisibility(View.VISIBLE);
        groupScoreTitle2.setVisibility(View.VISIBLE);
        groupScore1.setVisibility(View.VISIBLE);
        groupScore2.setVisibility(View.VISIBLE);
        groupInfo1.setVisibility(View.VISIBLE);
        groupInfo2.setVisibility(View.VISIBLE);
        // Only the animate path shows the me tag, so instructors, who reach this method with
        // false, never see it.
        if (animate) {
            meTagView.setVisibility(View.VISIBLE);
        }
        myInfoView.setVisibility(View.VISIBLE);
    }
}
