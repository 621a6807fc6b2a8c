package com.jalrorix.wangxiao;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

//直播课堂
@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private MainFragment mainFragment;
    private BaseFragment liveFragment;
    private BaseFragment fullscreenFragment;
    private ViewGroup userSelectLayout;
    private TextView classCodeView;
    private boolean isUserSelectShow = false;
    private InteruptResultBaseHelper interuptResultHelper;
    private SelectUserFragment selectUserFragment;
    private TvPlayFragment tvPlayFragment;
    private VideoFragment videoFragment;

    private Schedule schedule;
    private long delayTime;
    private boolean allowStageFallback;
    public boolean useSysCache;

    List<PkResult> pkSummaryData;

    private int race_state = 0;//竞赛状态

    /**
     * Applies a schedule stage: re-arms the stage timer, then swaps fragments, music and screen
     * mode for the new stage. A null stage does nothing; re-applying the current stage only
     * refreshes the timer.
     */
    private void stageChanged(Schedule.Stage stage, boolean syncSeek, boolean editMode) {
        String from = editMode ? "定时器" : "websocket";
        log("场景切换: " + currentStage + " -> " + stage + ", 原因：" + from);
        if (stage == null) {
            return;
        }
        // Unless allowStageFallback is set, a stage with a lower index than the current one is
        // dropped, so a late websocket message cannot rewind the class.
        if (!allowStageFallback && currentStage != null && stage.index < currentStage.index) {
            Logger.d("不允许场景后退，直接返回");
            return;
        }
        // Elapsed time in the stage, in the same units as start_at and max_duration. Example:
        // start_at 10000, now 70000, max_duration 120000 gives time 60000 and a timer of 60000.
        long time = getCurrentTime() - stage.start_at;
        log("max_duration:" + stage.max_duration + ", start_at:" + stage.start_at + ", delayTime:" + delayTime + ", passTime:" + time);
        // A clock up to one second behind start_at is tolerated as is; anything earlier is treated
        // as the stage having just started.
        if (time < -1000) {
            Logger.e("wrong stage passed time: " + time);
            time = 0;
        }
        // Capping at max_duration makes diffTime zero, so no timer is set for a stage that has
        // already run out.
        if (time > stage.max_duration) {
            Logger.e("wrong stage passed time: " + time);
            time = stage.max_duration;
        }
        long diffTime = stage.max_duration - time;
        if (diffTime > 0) {
            log("设置定时：" + diffTime);
            startStageTimer(diffTime);
        }
        // The timer is re-armed before this check, so a repeated stage still corrects the
        // countdown without rebuilding the fragments.
        if (stage.equals(currentStage)) {
            Logger.d("同一场景不切换，更新定时器");
            return;
        }
        // currentStage must be set before the switch: startBgMusic and showTips read it to pick
        // the music and text for the new stage.
        currentStage = stage;
        calLeftInterruptTime();
        switch (stage.name) {
            case "视频授课":
            case "课间休息":
                checkShowGuide();//检查是否显示弹窗
                stopAllBgMusic();
                pkSummaryData = null;
                // Lesson stages clear the overlay fragments and show either the video player or
                // the TV player in video_frame, all in one transaction.
                FragmentTransaction tb = getSupportFragmentManager().beginTransaction();
                if (liveFragment != null) {
                    tb.remove(liveFragment);
                    liveFragment = null;
                }
                if (fullscreenFragment != null) {
                    tb.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                if (hasVideo) {
                    Video video = new Gson().fromJson(stage.content, Video.class);
                    if (video != null) {
                        if (videoFragment == null) {
                            // The resolved line is kept in video_url, so later rebuilds reuse it
                            // instead of resolving video.url again.
                            if (TextUtils.isEmpty(video_url)) {
                                video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
                            }
                            videoFragment = createVideoFragment(false, video_url, video.video_start_at, useSysCache);
                            tb.replace(R.id.video_frame, videoFragment);
                        } else {
                            videoFragment.setVideoStart(video.video_start_at);
                        }
                    }
                } else {
                    if (tvPlayFragment == null) {
                        tvPlayFragment = TvPlayFragment.newInstance();
                        tb.replace(R.id.video_frame, tvPlayFragment);
                    }
                }
                // commitAllowingStateLoss lets a stage change arriving after onSaveInstanceState
                // still apply instead of throwing.
                tb.commitAllowingStateLoss();
                // Tips deferred during the interrupt quiz stages are shown once a lesson stage
                // starts.
                if (showTipsLater) {
                    showTips();
                    showTipsLater = false;
                }
                showControlBar(true);
                interuptResultHelper.hide();
                handleFullscreen(false);
                if (isSchoolInstructor) {
                    initQuestionsClassmates();
                } else {
                    initCamera();
                }
                showClassCode();
                break;
            case "抢红包准备":
            case "抢红包中":
                if (mainFragment != null) {
                    mainFragment.hideQrCode();
                }
                handleFullscreen(false);
                FragmentTransaction tb1 = getSupportFragmentManager().beginTransaction();
                // The prepare fragment stays in place across the prepare and grab stages, so it is
                // only replaced when a different fragment is showing.
                if (liveFragment == null || !(liveFragment instanceof HongBaoPrepareFragment)) {
                    liveFragment = HongBaoPrepareFragment.newInstance();
                    tb1.replace(R.id.live_frame, liveFragment, "抢红包准备");
                }
                stopAllBgMusic();
                startBgMusic();
                // On OTT devices the red packet grab overlay is not shown; only the prepare
                // fragment is.
                if (!isOtt) {
                    if (fullscreenFragment == null || !(fullscreenFragment instanceof HongBaoFragment)) {
                        fullscreenFragment = HongBaoFragment.newInstance();
                    }
                    tb1.replace(R.id.fullscreen_frame, fullscreenFragment, "抢红包中");
                }
                // The player is removed during red packet stages, so the next lesson stage creates
                // a new one.
                if (hasVideo) {
                    if (videoFragment != null) {
                        tb1.remove(videoFragment);
                        videoFragment = null;
                    }
                } else {
                    if (tvPlayFragment != null) {
                        tb1.remove(tvPlayFragment);
                        tvPlayFragment = null;
                    }
                }
                tb1.commitAllowingStateLoss();
                hideUserSelector();
                interuptResultHelper.hide();
                // Only phones release the camera here; tablets keep it.
                if (!WxUtils.isTablet(this)) {
                    destroyCamera();
                }
                break;
            case "抢红包结果":
                handleFullscreen(false);
                FragmentTransaction tb2 = getSupportFragmentManager().beginTransaction();
                if (fullscreenFragment != null) {
                    tb2.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                if (liveFragment == null || !(liveFragment instanceof HongBaoPrepareFragment)) {
                    liveFragment = HongBaoPrepareFragment.newInstance();
                }
                tb2.replace(R.id.live_frame, liveFragment, "抢红包准备");
                tb2.commitAllowingStateLoss();
                interuptResultHelper.hide();
                break;
            case "课前预习":
                // Preview setup runs only while race_state is 0; once a race has started, the
                // stage only refreshes the class code.
                if (race_state == 0) {
                    handleFullscreen(false);
                    showPreview();
                    delayInitVideo(10000);
                    requestRaces();
                }
                showClassCode();
                break;
            case "中断答题中":
                // Both interrupt quiz stages force fullscreen landscape and hide overlays before
                // the quiz or result is shown.
                handleFullscreen(true);
                GuideHelper.hideGuide();
                if (isPortrait()) {
                    setLandScrape();
                }
                stopAllBgMusic();
                onForceFullScreen();
                hideUserSelector();
                // Clearing pkSummaryData at quiz start means the result stage only shows a result
                // when new data arrives for this round.
                pkSummaryData = null;
                showInterrupt();
                if (videoFragment != null) {
                    // preSeek is called on the player while the quiz covers the video.
                    videoFragment.preSeek();
                }
                hideIMDialog();
                hideScoreExplain();
                break;
            case "中断答题结果公示":
                handleFullscreen(true);
                GuideHelper.hideGuide();
                if (isPortrait()) {
                    setLandScrape();
                }
                stopAllBgMusic();
                onForceFullScreen();
                hideUserSelector();
                if (pkSummaryData != null) {
                    showInterruptResult();
                }
                if (videoFragment != null) {
                    videoFragment.preSeek();
                }
                break;
            case "学员翻牌中":
            case "学员翻牌结果":
            case "分组结果公示": {
                handleFullscreen(false);
                FragmentTransaction tb55 = getSupportFragmentManager().beginTransaction();
                // The fragment and music are only restarted when moving into this group of stages
                // from elsewhere, so switching between the three stages keeps the music running.
                if (liveFragment == null || !(liveFragment instanceof FenZuFragment)) {
                    liveFragment = FenZuFragment.newInstance();
                    tb55.replace(R.id.live_frame, liveFragment, "学员翻牌中");
                    stopAllBgMusic();
                    startBgMusic();
                }
                if (fullscreenFragment != null) {
                    tb55.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                tb55.commitAllowingStateLoss();
                delayInitVideo(2000);
                interuptResultHelper.hide();
                showClassCode();
                break;
            }
            case "布置作业": {
                if (mainFragment != null) {
                    mainFragment.hideQrCode();
                }
                handleFullscreen(false);
                FragmentTransaction tb6 = getSupportFragmentManager().beginTransaction();
                stopAllBgMusic();
                startBgMusic();
                liveFragment = ZuoYeFragment.newInstance();
                tb6.replace(R.id.live_frame, liveFragment, "布置作业");
                if (fullscreenFragment != null) {
                    tb6.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                tb6.commitAllowingStateLoss();
                interuptResultHelper.hide();
                showClassCode();
                break;
            }
            case "回放制作中": {
                if (mainFragment != null) {
                    mainFragment.hideQrCode();
                }
                // Invited users get message 109 posted one minute after the class enters the
                // replay stage.
                if (isInvite) {
                    handler.sendEmptyMessageDelayed(109, 60 * 1000);
                }
                handleFullscreen(false);
                stopAllBgMusic();
                startBgMusic();
                liveFragment = KeHouFragment.newInstance(syncSeek);
                FragmentTransaction tb7 = getSupportFragmentManager().beginTransaction();
                tb7.replace(R.id.live_frame, liveFragment, "回放制作中");
                if (fullscreenFragment != null) {
                    tb7.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                tb7.commitAllowingStateLoss();
                interuptResultHelper.hide();
                showClassCode();
                break;
            }
            case "暂停": {
                handleFullscreen(false);
                FragmentTransaction ft9 = getSupportFragmentManager().beginTransaction();
                stopAllBgMusic();
                startBgMusic();
                liveFragment = PauseFragment.newInstance();
                ft9.replace(R.id.live_frame, liveFragment, "暂停");
                if (fullscreenFragment != null) {
                    ft9.remove(fullscreenFragment);
                    fullscreenFragment = null;
                }
                ft9.commitAllowingStateLoss();
                interuptResultHelper.hide();
                showClassCode();
                break;
            }
        }
        notifyVideoState(stage.name);
        EventBus.getDefault().post(new StageChangeEvent(stage));
    }

    //是否课堂结束
    public boolean isLessonFinish() {
        // The class counts as finished once the replay preparation stage is current.
        return isCurrentStage("回放制作中");
    }

    private void showTips() {
        if (isOtt) {
            return;
        }
        // is_later stays 0, meaning no tip, when the room or the current user is missing from the
        // user list.
        int is_later = 0;
        if (room != null && room.users != null) {
            for (int i = 0; i < room.users.size(); i++) {
                Room.User user = room.users.get(i);
                if (user.id == welcome.id) {
                    is_later = user.is_later;
                    break;
                }
            }
        }
        String text = null;
        if (isCurrentStage("课间休息")) {
            if (is_later != 0) {
                text = "当前处在课间休息，下半场即将开始，下次不要迟到了！";
            }
        } else if (isCurrentStage("视频授课")) {
            if (is_later != 0) {
                text = "当前处在上课中，下次不要迟到了哦！";
            }
        } else if (isCurrentStage("中断答题中") || isCurrentStage("中断答题结果公示")) {
            // During an interrupt quiz the tip is deferred; the next lesson or break stage shows
            // it.
            showTipsLater = true;
        } else if (isCurrentStage("抢红包准备") || isCurrentStage("抢红包中") || isCurrentStage("抢红包结果") ||
                isCurrentStage("回放制作中") || isCurrentStage("数据保存中")) {
            text = "当前课程已经结束，稍后可以观看回放！";
        }
        if (text != null) {
            showTipsView(text);
        }
    }

    private boolean showTipsLater;

    private void showClassCode() {
        // Set only on the first call. Later calls are no-ops while the view is visible, so the
        // text is not rebuilt.
        if (isSchoolInstructor && classCodeView.getVisibility() != View.VISIBLE) {
            classCodeView.setVisibility(View.VISIBLE);
            classCodeView.setText(new Spanny("上课码\n").append(getClassCode(),
                    new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(1.5f)));
        }
    }

    /**
     * The code is read from the "课程准备中" stage content. Returns null when that stage or its
     * invitation_code field is absent.
     */
    public String getClassCode() {
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("课程准备中")) {
                JsonObject json = stage.content.getAsJsonObject();
                if (json.has("invitation_code")) {
                    return json.get("invitation_code").getAsString();
                }
            }
        }
        return null;
    }

    private void handleFullscreen(boolean isFullscreen) {
        if (isFullscreen) {
            showStatusBar(false);
            resetInput();
            lockScreen(true);
        } else {
            // In screenMode 2 the status bar stays hidden even when leaving fullscreen.
            if (screenMode != 2) {
                showStatusBar(true);
            }
            lockScreen(false);
        }
    }

    public void startBgMusic() {
        if (currentStage == null) {
            return;
        }
        playStageBgMusic(currentStage.name);
    }

    public void playStageBgMusic(String name) {
        switch (name) {
            case "课前预习":
                playRaceBgMusic();
                break;
            case "学员翻牌中":
            case "学员翻牌结果":
            case "分组结果公示":
                playBgMusic("02分组-背景音乐.mp3");
                break;
            case "布置作业":
                playBgMusic("04布置作业-背景音乐.mp3");
                break;
            case "抢红包准备":
            case "抢红包中":
                playBgMusic("05抢红包-背景音乐.mp3");
                break;
            case "回放制作中":
                // Instructors and invited users pass 1 and others -1 as the second argument.
                playBgMusic("08公布结果-背景音乐.mp3", isSchoolInstructor || isInvite ? 1 : -1);
                break;
        }
    }

    private void playRaceBgMusic() {
        // race_state 3 and other values play nothing. In state 1 the 35s track plays for the first
        // race and the 10s track after it.
        switch (race_state) {
            case 0:
                playBgMusic("01课前预习-背景音乐.mp3");
                break;
            case 1:
                playBgMusic(getCurrentRaceIndex() == 0 ? "01预习-等待竞答35s版.mp3" : "01预习-等待竞答10s版.mp3");
                break;
            case 2:
                playBgMusic("01预习-答题中.mp3");
                break;
            case 4:
                playBgMusic("01预习-等待竞答35s版.mp3");
                break;
        }
    }

    private void initSelectUserFragment() {
        if (selectUserFragment != null) {
            selectUserFragment.reset();
        } else {
            selectUserFragment = SelectUserFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.user_select_frame, selectUserFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
        if (fullscreenFragment != null) {
            fullscreenFragment.playStateChange(playWhenReady, playbackState);
        }
        if (liveFragment != null) {
            liveFragment.playStateChange(playWhenReady, playbackState);
        }
        // Background music is muted while the video is actually playing (state 3 with
        // playWhenReady). Otherwise it is restored to full volume unless the activity is paused.
        if (playWhenReady && playbackState == 3) {
            setVolumeAll(0f);
        } else if (!isPaused) {
            setVolumeAll(1f);
        }

    }

    @Override
    public void playUpdate(long curTime, long totalTime, long bufTime) {
        super.playUpdate(curTime, totalTime, bufTime);
        if (liveFragment != null) {
            liveFragment.playUpdate(curTime, totalTime, bufTime);
        }
    }

    public void showUserSelector() {
        forceHideControlBar();
        isUserSelectShow = true;
        userSelectLayout.setVisibility(View.VISIBLE);
        initSelectUserFragment();
    }

    public void hideUserSelector() {
        if (selectUserFragment != null) {
            selectUserFragment.hideInput();
        }
        isUserSelectShow = false;
        userSelectLayout.setVisibility(View.GONE);
    }

    private void initDanmu() {
        // No danmaku is used in forced fullscreen or on OTT.
        if (forceFullscreen || isOtt) {
            return;
        }
        if (hasIM) {
            DanMuHelper.getInstance().showDanmu();
        }
        DanMuHelper.getInstance().initDanmu();
        mainFragment.changeDanmuByStage();
        changeDanmuVisible();
    }

    public void changeDanmuVisible() {
        if (forceFullscreen || isOtt) {
            return;
        }
        // Danmaku is hidden in screen mode 0 and shown in every other mode.
        if (getScreenMode() == 0) {
            DanMuHelper.getInstance().setDanmuVisible(false);
        } else {
            DanMuHelper.getInstance().setDanmuVisible(true);
        }
    }

    @Override
    public void toggleControlBar() {
        toggleControlBar(false);
    }

    @Override
    public void toggleControlBar(boolean forceHide) {
        // Control bar calls are ignored while mainFragment is missing or detached.
        if (mainFragment == null || mainFragment.isDetached()) {
            return;
        }
        mainFragment.setKeyDown(forceHide);
        mainFragment.toggleControlBar();
    }

    private void showControlBar(boolean showControl) {
        if (mainFragment == null || mainFragment.isDetached()) {
            return;
        }
        if (showControl) {
            mainFragment.showControlBar();
        } else {
            mainFragment.resetInput();
            mainFragment.hideControlBar();
        }
    }

    private void forceHideControlBar() {
        if (mainFragment == null || mainFragment.isDetached()) {
            return;
        }
        mainFragment.resetInput();
        mainFragment.hideControlBar();
    }

    @Override
    public boolean isControlBarLocked() {
        return mainFragment != null && mainFragment.isLocked;
    }

}
