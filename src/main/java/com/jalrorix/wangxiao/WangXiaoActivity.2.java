package com.jalrorix.wangxiao;

import android.content.res.Configuration;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Spinner;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.tools.UsagePrinter;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.DragView;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.b_2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.n;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Subscription;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private int race_state = 0;
    private ChangeLineHelper changeLineHelper;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private ViewGroup imLayout;
    private ViewGroup cameraLayout;
    private ViewGroup questionsClassmatesLayout;
    private MainFragment mainFragment;
    private MainImFragment mainImFragment;
    private TextView tipsView;
    private DragView zjBtn;
    private CameraFragment cameraFragment;
    private PageAdapter tabAdapter;
    private QuestionsClassmatesFragment questionsClassmatesFragment;
    private View tabLayout;
    private TextView delayText;
    private TextView debugBtn;
    private Spinner spinner;
    private boolean allowStageFallback;
    private boolean shouldFullscreen;
    private boolean mCanShowGuide;
    private Disposable mDisposable;
    private Subscription preloadDisposable;

    private void initDebug() {
        delayText = (TextView) findViewById(R.id.delay_text);
        debugBtn = (TextView) findViewById(R.id.debug_btn);
        spinner = (Spinner) findViewById(R.id.spinner);
        if (WxUtils.DEBUG) {
            spinner.setVisibility(View.VISIBLE);
            debugBtn.setText(allowStageFallback ? "场景后退：允许" : "场景后退：禁止");
            debugBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    allowStageFallback = !allowStageFallback;
                    Logger.d(allowStageFallback ? "点击允许场景后退" : "点击禁止场景后退");
                    debugBtn.setText(allowStageFallback ? "场景后退：允许" : "场景后退：禁止");
                }
            });

        }
    }

    //是否需要上传日志的标志
    private boolean needUploadLog;

    private void checkShowZJ() {
        // Shows the button only for an instructor who is not school-instructor and when the view
        // is not force-fullscreen; a null room data hides it.
        boolean showZj = getRoomData() != null && getRoomData().getUser(welcome.id).isInstructor();
        zjBtn.setVisibility(!showZj || forceFullscreen || isSchoolInstructor ? View.GONE : View.VISIBLE);
    }

    private void initMainFrame() {
        mainFragment = MainFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, mainFragment).commitAllowingStateLoss();
    }

    private void initMainImFrame() {
        mainImFragment = MainImFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.im_frame, mainImFragment).commitAllowingStateLoss();
    }

    private void initPortraitTab() {
        // The stub is inflated only once; tabLayout being set marks that it already happened, and
        // a second inflate of the same stub is not possible.
        ViewStub tabVs = (ViewStub) findViewById(R.id.tab_frame_vs);
        if (tabLayout != null) {
            return;
        }
        tabLayout = tabVs.inflate();
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        final ViewPager tabVp = (ViewPager) findViewById(R.id.tab_vp);
        // A limit of 3 keeps every tab's fragment alive, so the IM tab keeps its state while other
        // tabs are shown.
        tabVp.setOffscreenPageLimit(3);
        tabAdapter = new PageAdapter(getSupportFragmentManager(), hasIM);
        tabVp.setAdapter(tabAdapter);
        tabs.setViewPager(tabVp);
        tabVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Tab index 2 is the IM tab and 1 the teacher tab, matching the guides shown
                // below.
                TabImFragment imFragment = tabAdapter.getImFragment();
                if (i == 2 && imFragment != null) {
                    imFragment.updateImUi();
                }
                if (imFragment != null) {
                    imFragment.resetInput();
                }
                setTabPosition(i);
                // Guide display errors are logged and swallowed so a failed guide never breaks tab
                // switching.
                try {
                    if (getLessonId() != -1 && imFragment != null) {
                        switch (i) {
                            case 2:
                                GuideHelper.showSpecialWxGuide(WangXiaoActivity.this, imFragment.chatInput, GuideInfo.SEND_FLOWER);
                                break;
                            case 1:
                                GuideHelper.showSpecialWxGuide(WangXiaoActivity.this, getTeacherView(), GuideInfo.WATCH_TEACHER_INFO);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabs.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int i) {
                tabVp.setCurrentItem(i);
            }

            @Override
            public void onTabReselect(int i) {
            }
        });
    }

    private void initCamera() {
        // No camera on devices without one, old devices or OTT; a second call is a no-op while the
        // fragment exists.
        if (!hasCamera || isOldDevice() || isOtt) {
            return;
        }
        if (cameraFragment != null) {
            return;
        }
        Logger.e("WangXiaoActivity", "初始化相机");
        cameraFragment = CameraFragment.newInstance(isCurrentStage("视频授课"));
        getSupportFragmentManager().beginTransaction().replace(R.id.camera_frame, cameraFragment).
                commitAllowingStateLoss();
    }

    private void initQuestionsClassmates() {
        if (questionsClassmatesFragment != null) {
            return;
        }
        questionsClassmatesFragment = QuestionsClassmatesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.questions_classmates_frame, questionsClassmatesFragment).
                commitAllowingStateLoss();
    }

    private void destroyCamera() {
        if (cameraFragment == null) {
            return;
        }
        Logger.e("WangXiaoActivity", "销毁相机");
        getSupportFragmentManager().beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
        cameraFragment = null;
    }

    public void stopCamera() {
        if (cameraFragment != null) {
            cameraFragment.stopCamera(true);
        }
    }

    public void startCamera() {
        if (cameraFragment == null) {
            return;
        }
        // Started after 500 ms; the fragment is checked again because destroyCamera may clear it
        // in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraFragment != null) {
                    cameraFragment.startCamera();
                }
            }
        }, 500);
    }

    private void notifyVideoState(String stageName) {
        if (cameraFragment == null) {
            return;
        }
        cameraFragment.setFaceDetecting(TextUtils.equals(stageName, "视频授课"));
    }

    @Override
    protected void onDestroy() {
        // Timers, the preload subscription, long polling and queued handler messages are all
        // stopped here so none fire after the activity is gone.
        super.onDestroy();
        removeWxLoading();
        stopStageTimer();
        stopPingTimer();
        stopRaceTimer();
        if (isOtt) {
            UsagePrinter.getInstance().stop();
        }
        if (preloadDisposable != null) {
            preloadDisposable.cancel();
        }
        if (changeLineHelper != null) {
            changeLineHelper.destroy();
        }

        LongpollHelper.getInstance().stop();
        log("<<<<<网校退出");
        handler.removeCallbacksAndMessages(null);
        // A cache-size problem always uploads with a description; otherwise the routine upload
        // happens at most once per hour, e.g. last upload at t, next only after t + 3,600,000 ms.
        if (needUploadLog) {
            String sharePref = PreferenceUtil.getSharePref(this, "user_phone", "");
            String desp = "用户" + welcome.id + "（" + sharePref + "）缓存视频大小有问题";
            UploadLogUtil.uploadLog(getApplicationContext(), false, true, desp, false);
        } else {
            long uploadTime = PreferenceUtil.getSharePref(this, "upload_log_time", 0L);
            if (System.currentTimeMillis() - uploadTime > 60 * 60 * 1000) {//限制上传次数
                UploadLogUtil.uploadLog(getApplicationContext(), false, false);//上传日志
                PreferenceUtil.setSharePref(this, "upload_log_time", System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (changeLineHelper != null) {
            changeLineHelper.dismiss();
        }
        // Dismissed before relayout because the line chooser does not follow the new layout.
        changeLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void showTipsView(String tips) {
        if (isOtt) {
            return;
        }
        tipsView.setText(tips);
        if (tipsView.getVisibility() != View.VISIBLE) {
            // Old devices skip the slide transition and only toggle visibility.
            if (!isOldDevice()) {
                TransitionSet transitionSet = new TransitionSet();
                transitionSet.b(new Slide(Gravity.LEFT).b(tipsView));
                TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), transitionSet);
            }
            tipsView.setVisibility(View.VISIBLE);
        }
        // Message 105 hides the tips; removing the pending one first restarts the 2 s timer on
        // every new tip.
        handler.removeMessages(105);
        handler.sendEmptyMessageDelayed(105, 2 * 1000);
    }

    private void hideTipsView() {
        if (tipsView.getVisibility() == View.GONE) {
            return;
        }
        if (!isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.b(new Slide(Gravity.RIGHT).b(tipsView).b(2000));
            TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), transitionSet);
        }
        tipsView.setVisibility(View.GONE);
    }

    private void onScreenChanged() {
        if (mainFragment != null) {
            mainFragment.resetInput();
        }
        hideUserSelector();
        notifyScreenChanged();
        // Any visible guide is hidden and re-checked 3 s after the screen change; the previous
        // timer is disposed so rapid changes leave only one pending check.
        if (mCanShowGuide) {
            GuideHelper.hideGuide();
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            mDisposable = n.timer(3000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            checkShowGuide();
                        }
                    });
        }
    }

    private void notifyScreenChanged() {
        EventBus.getDefault().post(new ScreenChangedEvent(screenMode));
    }

    @Override
    public void showStatusBar(boolean show) {
        // School instructors keep the status bar state unchanged, and no top padding is added for
        // them.
        if (!isSchoolInstructor) {
            super.showStatusBar(show);
            showStatusBarPadding(show);
        }

    }

    private void showStatusBarPadding(boolean show) {
        if (show) {
            // Top padding equal to the status bar height keeps content from sitting under a
            // visible status bar.
            rootLayout.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    private void changeLayout(boolean isPortrait) {
        if (isPortrait) {
            setScreenMode(0);
            showStatusBar(true);
            portScreenAnim();
        } else {
            // Phones, forced full screen, or a request from changeFullscreen take mode 2; only a
            // tablet with none of these gets the split landscape mode 1.
            if (forceFullscreen || shouldFullscreen || !WxUtils.isTablet(this)) {
                showStatusBar(false);
                setScreenMode(2);
                fullScreenAnim(true);
            } else {//判断是否为平板
                showStatusBar(true);
                setScreenMode(1);
                landScreenAnim(true);
                if (isSchoolInstructor) {
                    initQuestionsClassmates();
                } else {
                    initCamera();
                }
            }
        }
        // Cleared after every layout change so a later rotation without changeFullscreen follows
        // the tablet check again.
        shouldFullscreen = false;
    }

    @Override
    public void changeFullscreen() {
        // Modes: 0 portrait, 1 split landscape, 2 full screen. From 2 a tablet or school
        // instructor drops to 1, a phone rotates back to portrait; from 0 the device rotates to
        // landscape; from 1 it goes to 2.
        if (screenMode == 2) {
            if (WxUtils.isTablet(this) || isSchoolInstructor) {
                showStatusBar(true);
                setScreenMode(1);
                landScreenAnim(false);
            } else {
                setPortrait();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            }
        } else if (screenMode == 0) {
            if (WxUtils.isTablet(this)) {
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            } else {
                // Phones go straight to full screen on landscape: changeLayout reads this flag
                // once and then clears it.
                shouldFullscreen = true;
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            }
        } else {
            showStatusBar(false);
            setScreenMode(2);
            fullScreenAnim(false);
        }
    }

    /**
     * Posted 2 s after each orientation switch in changeFullscreen; any pending copy is removed
     * first so only the latest switch decides when the lock lifts.
     */
    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    private boolean isForceFullScreen() {
        return forceFullscreen || race_state == 2 || race_state == 3
                || isCurrentStage("中断答题中") || isCurrentStage("中断答题结果公示");
    }

    private void portScreenAnim() {
        // Portrait: content is 16:9 across the top and the 4:3 camera sits below it; IM and the
        // classmates panel are hidden and the tabs shown.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.B = "16:9";
        layoutParams.h = 0;
        layoutParams.k = -1;
        layoutParams.g = 0;
        contentLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.B = "4:3";
        layoutParams.h = -1;
        layoutParams.d = R.id.v_guideline_camera1;
        layoutParams.e = -1;
        layoutParams.k = R.id.content_layout;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.d = -1;
        layoutParams.g = 0;
        layoutParams.k = 0;
        zjBtn.setLayoutParams(layoutParams);
        zjBtn.reset();

        imLayout.setVisibility(View.GONE);
        questionsClassmatesLayout.setVisibility(View.GONE);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }

    }

    private void landScreenAnim(boolean isInit) {
        // Transitions run only for user-driven changes, not the first layout, and never on old
        // devices.
        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.b(new b_2());
            TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.B = "16:9";
        layoutParams.h = R.id.h_guideline1;
        layoutParams.k = -1;
        layoutParams.g = R.id.v_guideline1;
        contentLayout.setLayoutParams(layoutParams);

        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.b(new b_2());
            TransitionManager.beginDelayedTransition(cameraLayout, transitionSet);
        }
        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.B = "16:9";
        layoutParams.h = R.id.content_layout;
        layoutParams.e = R.id.content_layout;
        layoutParams.d = -1;
        layoutParams.k = -1;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.d = 0;
        layoutParams.g = -1;
        layoutParams.k = R.id.content_layout;
        zjBtn.setLayoutParams(layoutParams);
        zjBtn.reset();

        // School instructors see the classmates panel instead of camera and IM.
        if (isSchoolInstructor) {
            questionsClassmatesLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);
            imLayout.setVisibility(View.GONE);
        } else {
            imLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

    }

    private void fullScreenAnim(boolean isInit) {
        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.b(new b_2());
            TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        // Removing the ratio and pinning to parent lets content fill the whole screen.
        layoutParams.B = null;
        layoutParams.h = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.k = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.g = ConstraintLayout.LayoutParams.PARENT_ID;
        contentLayout.setLayoutParams(layoutParams);

        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.b(new b_2());
            TransitionManager.beginDelayedTransition(cameraLayout, transitionSet);
        }
        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.B = "4:3";
        layoutParams.h = -1;
        layoutParams.d = R.id.v_guideline_camera1;
        layoutParams.e = -1;
        layoutParams.k = R.id.content_layout;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.d = 0;
        layoutParams.g = -1;
        layoutParams.k = R.id.content_layout;
        zjBtn.setLayoutParams(layoutParams);
        zjBtn.reset();

        if (isSchoolInstructor) {
            cameraLayout.setVisibility(View.GONE);
            imLayout.setVisibility(View.GONE);
        } else {
            cameraLayout.setVisibility(View.VISIBLE);
            imLayout.setVisibility(View.VISIBLE);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setScreenMode(int screenMode) {
        super.setScreenMode(screenMode);
        // Every mode change resets input, hides the user selector and posts a ScreenChangedEvent.
        onScreenChanged();
    }

    @Override
    public void onBackPressed() {
        GuideHelper.hideGuide();
        // Back handling is deferred 100 ms as message 104; a repeated press replaces the pending
        // one instead of queuing twice.
        handler.removeMessages(104);
        Message message = handler.obtainMessage(104);
        handler.sendMessageDelayed(message, 100);
    }

    @Override
    public void sendText(String text) {
        super.sendText(text);
        setImLimit();
    }

    @Override
    public void sendCustomText(String text) {
        super.sendCustomText(text);
        setImLimit();
    }

    private void setImLimit() {
        resetInput();
        refreshIm(true, false, false);
        // After each sent message input is disabled for 5 s, showing the remaining seconds, then
        // re-enabled.
        new RxTimerUtil().interval(5000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long time) {
                setInputEnable(false);
                setInputHint("还有" + time + "秒才能发言");
            }

            @Override
            public void onFinish() {
                setInputEnable(true);
                setInputHint("发个弹幕呗~");
            }
        });
    }

    /**
     * Resets the input box of whichever IM view the current mode shows; returns false when that
     * view is absent.
     */
    protected boolean resetInput() {
        if (getScreenMode() == 1 && mainImFragment != null) {
            return mainImFragment.resetInput();
        } else if (getScreenMode() == 0 && tabAdapter != null) {
            TabImFragment imFragment = tabAdapter.getImFragment();
            if (imFragment != null) {
                return imFragment.resetInput();
            }
        } else if (getScreenMode() == 2) {
            // Mode 2 assumes mainFragment exists, unlike the other branches which check for null.
            return mainFragment.resetInput();
        }
        return false;
    }
}
