package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.detect.FaceDetectActivity;
import com.jalrorix.wangxiao.event.ForceFullScreenEvent;
import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joor.Reflect;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private TvPlayFragment tvPlayFragment;
    private InteruptResultBaseHelper interuptResultHelper;
    private MainFragment mainFragment;
    private BaseFragment liveFragment;
    private BaseFragment fullscreenFragment;
    private VideoFragment videoFragment;

    private boolean isTrial;
    private int race_state = 0;
    private int FaceDetectRequestCode = 32;
    private boolean isFaceDetect;
    public long userPresent;
    private ZJHelper zjHelper;
    public boolean useSysCache;

    private ImageView ivLiftCardTips;//举牌结果提示图片
    private LottieAnimationView lottieAnimationView;
    List<PkResult> pkSummaryData;

    private Video first_video;

    private long enterTime;
    private long tempUserCompare;
    private long videoAfterRelaxStartAt;
    private long classTimeAfterRelaxStartAt;

    private boolean isShowCard;
    private boolean isShowEvaluate;
    private FrameLayout viewCountDownLayout;

    private Schedule schedule;

    @Override
    protected void onStageTimerTick(int tick) {
        Logger.i("onStageTimerTick: " + tick);
        notifyFragmentTick(tick);
        zjHelper.updateData();
        // The face check runs at most 3 times per class, counted per class id in preferences, and
        // the count is raised before the check screen opens, so a check that is left early still
        // counts.
        if (isCurrentStage("课前预习")) {
            int wxFaceGuideTimes = PreferenceUtil.getWxFaceGuideTimes(this, getClassId() + "");
            if (wxFaceGuideTimes < 3) {
                // Without a race url the check may start on any tick of the preview stage;
                // isFaceDetect keeps it to one start per activity.
                if (!isTrial && TextUtils.isEmpty(race_url) && !isFaceDetect && !isOldDevice() && hasCamera) {//课前人脸识别
                    isFaceDetect = true;
                    setLandScrape();
                    lockScreen(true);
                    PreferenceUtil.setWxFaceGuideTimes(this, getClassId() + "", wxFaceGuideTimes + 1);
                    Intent intent = new Intent(this, FaceDetectActivity.class);
                    // The check screen gets the ticks left in the stage minus 4 seconds, e.g. tick
                    // 40 sends 36.
                    intent.putExtra("sec", tick - 4);
                    intent.putExtra("classId", getClassId() + "");
                    startActivityForResult(intent, FaceDetectRequestCode);
                } else if (!isTrial && tick >= 30 && tick <= 55 && !isFaceDetect && !isOldDevice() && hasCamera) {
                    isFaceDetect = true;
                    setLandScrape();
                    lockScreen(true);
                    PreferenceUtil.setWxFaceGuideTimes(this, getClassId() + "", wxFaceGuideTimes + 1);
                    Intent intent = new Intent(this, FaceDetectActivity.class);
                    intent.putExtra("sec", tick - 13);
                    intent.putExtra("classId", getClassId());
                    startActivityForResult(intent, FaceDetectRequestCode);
                }
            }
            // The countdown overlay shows only in the last 10 ticks of the preview.
            if (tick <= 10) {
                showCountDownTime(tick);
                // If no student has joined when the preview ends, the schedule jumps 4 stages
                // ahead instead of moving to the next one, and the countdown is cleared by showing
                // 0.
                if (tick == 1 && noStudent()) {
                    enterStage(currentStage.index + 4);
                    showCountDownTime(0);
                }
            }
        } else if (isCurrentStage("中断答题中")) {
            // With no student on the last tick, the answer stage skips 2 stages ahead.
            if (tick == 1 && noStudent()) {
                enterStage(currentStage.index + 2);
            }
        } else if (isCurrentStage("抢红包准备")) {
            if (tick <= 5) {
                showCountDownTime(tick);
            }
        } else if (isCurrentStage("视频授课")) {
            // The raise-card check needs the video to exist and a camera, and it runs once per
            // tick.
            if (videoFragment != null && hasCamera) {
                handLiftCard();
            }
            // The evaluation prompt is checked only on ticks ending in 6, so once every 10 ticks.
            // It shows when 280 to 320 seconds of video are left, e.g. 300000 ms left shows it.
            if (hasFastEvaluation && !isShowEvaluate && !isOldDevice() && tick % 10 == 6 && videoFragment != null) {
                long videoLeft = videoFragment.getVideoLeft();
                if (videoLeft <= 320000 && videoLeft >= 280000) {
                    showEvaluate();
                }
            }
        } else if (isCurrentStage("中断答题中")) {
            if (tick == 3) {
                interuptResultHelper.initInteruptResult();
            }
        } else {
            // Every stage without a countdown hides the countdown overlay.
            if (viewCountDownLayout != null) {
                viewCountDownLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks raised-card presence in two windows measured from 8 seconds after the relax point. If
     * relax starts at 100000 ms, seconds count from 108000, and a position of 169000 is second 61.
     * In the 60 to 62 second window, more than 39000 ms of userPresent growth since the baseline
     * shows the ok card; otherwise it shows the fail card. The second window, at 360 to 362
     * seconds, needs more than 199000 ms. Each card needs the viewer to have watched at least 39
     * or 199 seconds of that span since entering.
     */
    private void handLiftCard() {
        // Records the video position when the viewer first reached this check, so late joiners are
        // not judged on time they missed.
        if (enterTime == 0) {
            enterTime = videoFragment.getVideoCurrentPosition();
        }
        long videoCurrentPosition = (int) videoFragment.getVideoCurrentPosition();
        if (videoCurrentPosition > classTimeAfterRelaxStartAt) {
            // The relax start is fixed once, on the first tick past classTimeAfterRelaxStartAt.
            if (videoAfterRelaxStartAt == 0) {
                videoAfterRelaxStartAt = classTimeAfterRelaxStartAt + 8000;
            }
        }
        int videoSeconds = (int) (videoCurrentPosition - videoAfterRelaxStartAt) / 1000;
        int enterSeconds = (int) (enterTime - videoAfterRelaxStartAt) / 1000;
        if (videoSeconds < 20) {
            // The baseline presence is taken once, early, and compared at the window.
            if (tempUserCompare == 0) {
                tempUserCompare = userPresent;
            }
        } else if (videoSeconds <= 62 && videoSeconds >= 60) {
            if (userPresent - tempUserCompare > 39000) {
                if (videoSeconds - enterSeconds >= 39) {
                    showLiftOkCard();
                }
            } else {
                if (videoSeconds - enterSeconds >= 39) {
                    showLiftFailCard();
                }
            }
            // After the first window the baseline moves to the current presence, so the second
            // window measures only the time after it.
            tempUserCompare = userPresent;
        } else if (videoSeconds < 160) {
            if (tempUserCompare == 0) {
                tempUserCompare = userPresent;
            }
        } else if (videoSeconds <= 362 && videoSeconds >= 360) {
            if (userPresent - tempUserCompare > 199000) {
                if (videoSeconds - enterSeconds >= 199) {
                    showLiftOkCard();
                }
            } else {
                if (videoSeconds - enterSeconds >= 199) {
                    showLiftFailCard();
                }
            }
            // Clearing the baseline lets a later pass take a fresh one.
            tempUserCompare = 0;
        }
    }

    /**
     * isShowCard blocks overlapping cards. It is cleared only when the fade-out reaches 0, about
     * 5.8 s after the card appears.
     */
    private void showLiftOkCard() {
        if (isShowCard) {
            return;
        }
        isShowCard = true;
        ivLiftCardTips.setVisibility(View.VISIBLE);
        ivLiftCardTips.setAlpha(0);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.setAlpha(1);
        ivLiftCardTips.setImageResource(R.drawable.wx_lift_ok_card_tips);
        // The tip and the animation fade out together from 5000 to 5800 ms.
        ivLiftCardTips.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ivLiftCardTips != null) {
                    ValueAnimator valueAnimator = ObjectAnimator.ofFloat(1, 0);
                    valueAnimator.setDuration(800);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            ivLiftCardTips.setAlpha(value);
                            lottieAnimationView.setAlpha(value);
                            if (value == 0) {
                                ivLiftCardTips.setVisibility(View.GONE);
                                lottieAnimationView.setVisibility(View.GONE);
                                isShowCard = false;
                            }
                        }
                    });
                    valueAnimator.start();
                }
            }
        }, 5000);
        Animation push_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        lottieAnimationView.clearAnimation();
        lottieAnimationView.startAnimation(push_in);
        // The card animation starts 1 s after the slide-in, and the tip fades in 600 ms later,
        // over 1600 to 2400 ms.
        lottieAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lottieAnimationView.e();
                lottieAnimationView.setAnimation("correct_card.json");
                lottieAnimationView.setImageAssetsFolder("images/correct_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.b();
                ivLiftCardTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(0, 1);
                        valueAnimator.setDuration(800);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float value = (float) animation.getAnimatedValue();
                                ivLiftCardTips.setAlpha(value);
                            }
                        });
                        valueAnimator.start();
                    }
                }, 600);
            }
        }, 1000);
    }

    /**
     * Same timing and isShowCard guard as the ok card, with the fail animation and image.
     */
    private void showLiftFailCard() {
        if (isShowCard) {
            return;
        }
        isShowCard = true;
        ivLiftCardTips.setVisibility(View.VISIBLE);
        ivLiftCardTips.setAlpha(0);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.setAlpha(1);
        ivLiftCardTips.setImageResource(R.drawable.wx_lift_fail_card_tips);
        Animation push_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        lottieAnimationView.clearAnimation();
        lottieAnimationView.startAnimation(push_in);
        lottieAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lottieAnimationView.e();
                lottieAnimationView.setAnimation("fail_card.json");
                lottieAnimationView.setImageAssetsFolder("images/fail_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.b();
                ivLiftCardTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(0, 1);
                        valueAnimator.setDuration(800);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float value = (float) animation.getAnimatedValue();
                                ivLiftCardTips.setAlpha(value);
                            }
                        });
                        valueAnimator.start();
                    }
                }, 600);
            }
        }, 1000);

        ivLiftCardTips.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ivLiftCardTips != null) {
                    ValueAnimator valueAnimator = ObjectAnimator.ofFloat(1, 0);
                    valueAnimator.setDuration(800);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            ivLiftCardTips.setAlpha(value);
                            lottieAnimationView.setAlpha(value);
                            if (value == 0) {
                                ivLiftCardTips.setVisibility(View.GONE);
                                lottieAnimationView.setVisibility(View.GONE);
                                isShowCard = false;
                            }
                        }
                    });
                    valueAnimator.start();
                }
            }
        }, 5000);
    }

    @Override
    protected void onStageTimerFinished() {
        Logger.i("onStageTimerFinished");
        if (schedule == null) {
            return;
        }
        Schedule.Stage temp;
        // Moves to the following stage. On the last stage, or with no current stage, it falls back
        // to schedule.current_stage.
        if (currentStage != null && currentStage.index < schedule.stages.size() -1) {
            temp = schedule.stages.get(currentStage.index + 1);
        } else {
            temp = schedule.stages.get(schedule.current_stage);
        }
        //时间轴结束，切换至下一阶段
        stageChanged(temp, false, true);
    }

    private void notifyFragmentTick(int tick) {
        // Nothing is sent until a stage is set. Each fragment may be null until its stage has
        // built it.
        if (currentStage == null) return;
        if (liveFragment != null) {
            liveFragment.onStageTimeTick(currentStage, tick);
        }
        if (videoFragment != null) {
            videoFragment.onStageTimeTick(currentStage, tick);
        }
        if (mainFragment != null) {
            mainFragment.onStageTimeTick(currentStage, tick);
        }
        if (fullscreenFragment != null) {
            fullscreenFragment.onStageTimeTick(currentStage, tick);
        }
        if (interuptResultHelper != null) {
            interuptResultHelper.onStageTimeTick(currentStage, tick);
        }
    }

    private void onForceFullScreen() {
        EventBus.getDefault().post(new ForceFullScreenEvent());
    }

    /**
     * Builds the player once, after the delay, in video_frame. The video fragment is used when
     * hasVideo is set, otherwise the TV fragment. A video_url that is already set is kept;
     * otherwise it is derived from the first video.
     */
    private void delayInitVideo(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasVideo) {
                    if (videoFragment == null && first_video != null) {
                        if (TextUtils.isEmpty(video_url)) {
                            video_url = ChangeLineHelper.getRealVideoUrl(WangXiaoActivity.this, first_video.url);
                        }
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        videoFragment = createVideoFragment(false, video_url, first_video.video_start_at, useSysCache);
                        ft.replace(R.id.video_frame, videoFragment);
                        // Allowing state loss lets the delayed commit still run if the activity
                        // has saved its state.
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    if (tvPlayFragment == null) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        tvPlayFragment = TvPlayFragment.newInstance();
                        ft.replace(R.id.video_frame, tvPlayFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        }, delay);

    }

    private void showInterrupt() {
        Type type = new TypeToken<List<Exercise>>() {
        }.getType();
        // The stage content must be a JsonObject holding an "exercises" array, or this cast and
        // lookup throw.
        JsonObject body = (JsonObject) currentStage.content;
        Logger.d("showInterrupt: " + body);
        JsonArray exercisesStr = body.get("exercises").getAsJsonArray();
        List<Exercise> exercises = new Gson().fromJson(exercisesStr, type);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The answer fragment comes from the wangxiao_plugin plugin. Its exercise list is set by
        // method name through reflection, so that name must match the plugin class.
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.InteruptFragment", BaseFragment.class);
        Reflect.on(fullscreenFragment).call("setExerciseList", exercises);
        // The tag equals the stage name.
        ft.replace(R.id.fullscreen_frame, fullscreenFragment, "中断答题中");
        ft.commitAllowingStateLoss();

        interuptResultHelper.hide();
    }

    private void showInterruptResult() {
        if (isCurrentStage("中断答题结果公示")) {
            Logger.d("showInterruptResult");
            // The content must hold a boolean "is_prepare_interrupt".
            boolean is_prepare_interrupt = ((JsonObject) currentStage.content).get("is_prepare_interrupt").getAsBoolean();
            interuptResultHelper.show(is_prepare_interrupt, pkSummaryData);
        }
    }

    private void showPrepare() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // School instructors wait for students, and everyone else sees the prepare screen.
        if (isSchoolInstructor) {
            liveFragment = WaitStudentFragment.newInstance();
        } else {
            liveFragment = PrepareFragment.newInstance();
        }
        ft.replace(R.id.live_frame, liveFragment, "课程准备中");
        // Any fullscreen overlay is removed in the same transaction, so it does not cover the new
        // live screen.
        if (fullscreenFragment != null) {
            ft.remove(fullscreenFragment);
            fullscreenFragment = null;
        }
        ft.commitAllowingStateLoss();

        interuptResultHelper.hide();
    }

    public void showPreview() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        liveFragment = PreviewFragment.newInstance();
        ft.replace(R.id.live_frame, liveFragment, "课前预习");
        if (fullscreenFragment != null) {
            ft.remove(fullscreenFragment);
            fullscreenFragment = null;
        }
        ft.commitAllowingStateLoss();

        interuptResultHelper.hide();
        // Entering the preview resets the race state and restarts the background music from a
        // stopped state.
        race_state = 0;
        stopAllBgMusic();
        startBgMusic();

    }
}
