package com.jalrorix.wangxiao;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.view.emojicon.ImageSpanAlignCenter;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.TriggerPrivateMessageEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.othershe.nicedialog.BaseNiceDialog;
import com.tencent.qcloud.timchat.model.AtInfo;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private CameraFragment cameraFragment;
    private BaseFragment fullscreenFragment;
    private BaseFragment liveFragment;
    private BaseNiceDialog baseNiceDialog;
    private Races races;
    private Races.Result[] raceResults;
    private int currentRaceIndex = -1;
    private long raceTimestamp;
    private long raceDelay;
    private int raceCountdown;
    private int race_state = 0;

    public void showStudentDialog(final String messageId, final String msgContent, final Room.User userInfo, boolean hasPermission) {
        if (userInfo == null)
            return;
        // The dialogs open only when the IM status is 2.
        if (getImStatus() != 2) return;
        String[] strings;
        View.OnClickListener[] listeners;

        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFriend(userInfo);
            }
        };
        View.OnClickListener report = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbuseReasonDialog(messageId, msgContent, userInfo);
            }
        };
        boolean isStudent = userInfo.isStudent();
        // Both permission cases build the same single report action. Users who are not students
        // get no dialog.
        if (hasPermission && isStudent) {
            strings = new String[]{null, "举报"};
            listeners = new View.OnClickListener[]{null, report};
        } else if (!hasPermission && isStudent) {
            strings = new String[]{null, "举报"};
            listeners = new View.OnClickListener[]{null, report};
        } else {
            return;
        }
        hideIMDialog();
        baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this,
                userInfo.name, "", strings, listeners, true, userInfo.head_img, R.drawable.wx_default_icon);
    }

    public void showTeacherDialog(final String messageId, final String msgContent, final Room.User userInfo, boolean isSelf, boolean hasPermission) {
        if (userInfo == null)
            return;
        if (getImStatus() != 2) return;
        String[] strings;
        View.OnClickListener[] listeners;
        //撤回消息
        View.OnClickListener recall = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteMsg(messageId, userInfo);

            }
        };
        View.OnClickListener prohibit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 600 here goes with the "禁言十分钟" label, and the 7200 below goes with "禁言整节课".
                banUser(userInfo.id, 600L);
            }
        };
        View.OnClickListener prohibitRest = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banUser(userInfo.id, 7200L);
            }
        };
        View.OnClickListener privateMsg = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TriggerPrivateMessageEvent(userInfo));
            }
        };
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFriend(userInfo);
            }
        };
        View.OnClickListener prohibitRemove = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbanUser(userInfo.id);
            }
        };

        // The labels and listeners arrays are parallel. Each label must stay at the same position
        // as its handler, or a button runs another action. The order of the recall entry differs
        // between the isSelf and other branches.
        if (isSelf) {
            if (hasPermission) {
                strings = new String[]{"私信","禁言十分钟", "禁言整节课", "解除禁言"};
                listeners = new View.OnClickListener[]{privateMsg, prohibit, prohibitRest, prohibitRemove};
            } else {
                strings = new String[]{"私信", "撤除消息", "禁言十分钟", "禁言整节课", "解除禁言"};
                listeners = new View.OnClickListener[]{privateMsg, recall, prohibit, prohibitRest, prohibitRemove};
            }
        } else {
            if (hasPermission) {
                strings = new String[]{"私信", "禁言十分钟", "禁言整节课", "解除禁言"};
                listeners = new View.OnClickListener[]{privateMsg, prohibit, prohibitRest, prohibitRemove};
            } else {
                strings = new String[]{"私信", "禁言十分钟", "撤除消息", "禁言整节课", "解除禁言"};
                listeners = new View.OnClickListener[]{privateMsg, prohibit, recall,  prohibitRest, prohibitRemove};
            }
        }
        hideIMDialog();
        baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this,
                userInfo.name, "", strings, listeners, true, userInfo.head_img, R.drawable.wx_default_icon);
    }

    public void showInstructorDialog(final String messageId, final Room.User userInfo) {
        if (userInfo == null)
            return;
        if (getImStatus() != 2) return;

        //撤回消息
        View.OnClickListener recall = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteMsg(messageId, userInfo);

            }
        };
        String[] strings = {"撤除消息"};
        View.OnClickListener[] listeners = {recall};
        hideIMDialog();
        baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this,
                userInfo.name, "", strings, listeners, true, userInfo.head_img, R.drawable.wx_default_icon );

    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity state has been saved.
     * The field is cleared only when a dialog was actually showing.
     */
    protected void hideIMDialog() {
        if (baseNiceDialog != null && baseNiceDialog.getDialog() != null && baseNiceDialog.getDialog().isShowing()) {
            baseNiceDialog.dismissAllowingStateLoss();
            baseNiceDialog = null;
        }
    }

    @Override
    public void showDanmuAt(List<AtInfo> atInfoList) {
        // No danmu is shown in forced fullscreen or on OTT. The same guard repeats in every danmu
        // method.
        if (forceFullscreen || isOtt) {
            return;
        }
        Spanny spanny = new Spanny();
        boolean isRed = false;
        for (AtInfo info : atInfoList) {
            if (info.type == 0) {
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(info.content);
                boolean addSmiles = TimSmileUtils.addSmiles(this, spannable);
                // The flag stays true once any text part adds smileys or the user's own mention is
                // found. It is passed as the third argument to showDanmu.
                isRed = addSmiles ? true : isRed;
                spanny.append(spannable);
            }
            if (info.type == 1) {
                // IM user ids carry the "nmb_" prefix before the numeric id, so the comparison
                // adds it to welcome.id.
                if (info.userId != null && info.userId.equals("nmb_" + welcome.id)) { //若@的人包含自己，显示为蓝色
                    String r = "@" + info.nickName + " ";
                    spanny.append(r, new ForegroundColorSpan(0xFF00B9FF));
                    isRed = true;
                } else {
                    spanny.append("@").append(info.nickName).append(" ");
                }
            }
        }
        DanMuHelper.getInstance().showDanmu(spanny, Color.WHITE, isRed);
    }

    public void showDanmuOnFlower(Room.User from, Room.User to, int number) {
        if (forceFullscreen || isOtt) {
            return;
        }
        Spanny spanny = new Spanny()
                .append(to.name).append("送给").append(from.name).append("鲜花")
                .append("[鲜花]", new ImageSpanAlignCenter(WangXiaoActivity.this, R.drawable.wx_send_flower));
        DanMuHelper.getInstance().showDanmu(spanny, Color.RED, true);
    }

    private void showDanmuOnUserEnter(Room.User user) {
        if (forceFullscreen || isOtt) {
            return;
        }
        Spanny spanny = new Spanny().append(user.name, new ForegroundColorSpan(0xFF00B9FF)).append("进入教室");
        DanMuHelper.getInstance().showDanmu(spanny, 0xFF00B9FF, true);
    }

    private void showDanmuOnUserLeave(Room.User user) {
        if (forceFullscreen || isOtt) {
            return;
        }
        Spanny spanny = new Spanny().append(user.name, new ForegroundColorSpan(0xFF00B9FF)).append("离开教室");
        DanMuHelper.getInstance().showDanmu(spanny, 0xFF00B9FF, true);
    }

    @Override
    protected void showDanmuOfType(String text, int type) {
        // Types other than 1, 2 and 3 are ignored.
        if (type == 1) {
            showDanmu(text, Color.WHITE);
        } else if (type == 2) {
            showDanmu(text, Color.RED);
        } else if (type == 3) {
            showDanmu(text, 0xFF00B9FF);
        }
    }

    private void showDanmu(String text, int color) {
        if (forceFullscreen || isOtt) {
            return;
        }
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        boolean addSmiles = TimSmileUtils.addSmiles(this, spannable);
        DanMuHelper.getInstance().showDanmu(spannable, color, addSmiles);
    }

    public void setDanmuShow(boolean show) {
        if (forceFullscreen || isOtt) {
            return;
        }
        DanMuHelper.getInstance().setDanmuShow(show);
    }

    @Override
    public void initResult(boolean success, int err, String score) {
        super.initResult(success, err, score);
        // Engine callbacks are forwarded only while the fullscreen fragment is visible and the
        // activity is not finishing. The base class handles them first in every case.
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineInit(success);
        }
    }

    @Override
    public void onVolume(int vol) {
        super.onVolume(vol);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineVolume(vol);
        }
    }

    @Override
    public void onResult(EvalResult result) {
        super.onResult(result);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineResult(result);
        }
    }

    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    private void requestRaces() {
        if (TextUtils.isEmpty(race_url)) {
            log("race_url为空");
            return;
        }
        // retry(3) resubscribes up to three times, which makes four attempts in all before
        // onError.
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race_url))
                .retry(3)
                .map(new Function<JsonObject, Races>() {
                    @Override
                    public Races apply(JsonObject jsonObject) throws Exception {
                        log("requestRaces: " + jsonObject);
                        return new Gson().fromJson(jsonObject, Races.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Races>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Races races) {
                parseRaces(races);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                log("race_url error: " + e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The first race marked "进行中" wins. Otherwise the first "未开始" race is chosen. If every race is
     * in neither state, nothing is requested.
     */
    private void parseRaces(Races races) {
        this.races = races;
        log("race总共场次：" + races.total);
        // raceResults is sized by total but indexed by race position in getRaceResult, so total
        // must be at least races.races.size().
        raceResults = new Races.Result[races.total];
        currentRaceIndex = -1;
        int index = -1;
        for (int i = 0; i < races.races.size(); i++) {
            Races.Race race = races.races.get(i);
            if ("进行中".equals(race.status)) {
                currentRaceIndex = i;
                break;
            } else if ("未开始".equals(race.status)) {
                if (index == -1) {
                    index = i;
                    log("该场未开始：" + i);
                }
            } else {
                log("该场已结束：" + i);
            }
        }
        if (currentRaceIndex == -1) {
            log("未找到进行中场次");
            if (index != -1) {
                log("选择下一个未开始场次");
                currentRaceIndex = index;
            }
        }
        if (currentRaceIndex == -1) {
            log("全部场次都已结束");
        } else {
            log("选择场次：" + currentRaceIndex);
            requestRace(currentRaceIndex, true);
        }
    }

    private void requestRace(final int index, final boolean autoListen) {
        Races.Race subRace = races.races.get(index);
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(subRace.url))
                .retry(3)
                .map(new Function<JsonObject, Races.Race>() {
                    @Override
                    public Races.Race apply(JsonObject jsonObject) throws Exception {
                        return new Gson().fromJson(jsonObject, Races.Race.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Races.Race>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Races.Race race) {
                // The summary entry is replaced with the fetched details, so later reads through
                // races.races see the full race.
                races.races.set(index, race);
                parseRace(index, race, autoListen);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                log("requestRace error: " + e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void parseRace(int index, Races.Race race, boolean autoListen) {
        raceTimestamp = race.timestamp;
        if (autoListen) {
            // Worked example: start_at parses to 1,000,000 ms, the server timestamp is 30,000 ms
            // and the local clock reads 1,020,000 ms. That gives 1,000,000 + 30,000 − 1,020,000 =
            // 10,000 ms, the gap between the server's clock and the local one.
            raceDelay = Utils.parseTimeString2(race.start_at) + race.timestamp - System.currentTimeMillis();
            log("服务器本地时间差ms: " + raceDelay);
            // The server's position in this race is already at or past its total length, so
            // nothing is left to run. The next race is fetched with autoListen false, so no timer
            // or competition fragment is started for it here. Long polling is not started for this
            // index either, because the method returns early.
            if (race.timestamp >= race.getTotalTimeMs()) {
                log("本场timestamp已过，请求下一场数据");
                currentRaceIndex++;
                // The index is advanced even when no next race exists, so currentRaceIndex can
                // equal the list size after the last race.
                if (currentRaceIndex < races.races.size()) {
                    requestRace(currentRaceIndex, false);
                }
                return;
            }
            // Worked example: a total of 120,000 ms with a timestamp of 30,000 ms leaves 90,000 ms
            // for the timer.
            long totalTime = race.getTotalTimeMs() - race.timestamp;
            log("本场总时间：" + race.getTotalTimeMs() + ", timestamp：" + race.timestamp + ", 剩余时间：" + totalTime);
            initRaceFragment();
            startRaceTimer(totalTime);
            updateWatchState(race, totalTime);
        }
        startLongPoll(index);
    }

    // Walks the exercises from the last one backwards to find where the remaining time falls
    private void updateWatchState(Races.Race race, long totalTime) {
        int start = race.show_result_duration;
        int next;
        int watchingPos = 0;
        for (int i = race.exercises.size() - 1; i >= 0; i--) {
            Exercise exercise = race.exercises.get(i);
            next = start + exercise.max_duration;
            if (next >= totalTime) {
                watchingPos = i == 0 ? 0 : 1;
                break;
            }
            start = next;
        }
        Races.User user = race.me;
        // Watching is written only when chances is zero or more. A negative chances value keeps
        // whatever watching held before.
        if (user.chances >= 0) {
            user.watching = watchingPos;
        }
    }

    private void getRaceResult(final int index) {
        Races.Race race = races.races.get(index);
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race.result_url))
                .retry(3)
                .map(new Function<JsonObject, Races.Result>() {
                    @Override
                    public Races.Result apply(JsonObject jsonObject) throws Exception {
                        log("getRaceResult: " + jsonObject);
                        return new Gson().fromJson(jsonObject, Races.Result.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Races.Result>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Races.Result result) {
                raceResults[index] = result;
                if (fullscreenFragment != null) {
                    fullscreenFragment.onGetRaceResult(result);
                }
                if (liveFragment != null) {
                    liveFragment.onGetRaceResult(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                log("getRaceResult error: " + e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void initRaceFragment() {
        // The guide is hidden before the competition fragment replaces the live frame.
        GuideHelper.hideGuide();
        liveFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.live_frame, liveFragment).commitAllowingStateLoss();
    }

    private void initRaceExerciseFragment() {
        // Each call creates a new plugin instance that replaces whatever is in the fullscreen
        // frame. fullscreenFragment always points at the latest instance.
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.RaceExerciseFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_frame, fullscreenFragment).commitAllowingStateLoss();
    }

    private void initRaceResultFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionResultFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_frame, fullscreenFragment).commitAllowingStateLoss();
    }

    /**
     * race_state tracks the phase: 1 is the countdown before exercises, 2 is the exercises, 3 is
     * the results, 4 is after the final race, and 0 is reset. Each guard compares against the
     * phase it is entering, so the fragment swaps and music changes happen once per phase, not on
     * every tick. Example with exercise_duration 60 and show_result_duration 10: a countdown above
     * 70 is phase 1, 10 to 70 is phase 2, and below 10 is phase 3.
     */
    @Override
    protected void onRaceTimerTick(int countdown) {
        Logger.i("onRaceTimerTick: " + countdown);
        raceCountdown = countdown;
        Races.Race currentRace = getCurrentRace();
        //开始倒计时
        if (countdown > currentRace.exercise_duration + currentRace.show_result_duration) {
            //开始上课提示
            if (race_state != 1) {
                race_state = 1;
                stopAllBgMusic();
                startBgMusic();

            }
        }
        if (liveFragment != null) {
            liveFragment.onRaceTimeTick(currentRace, countdown);
        }
        //开始做题
        if (countdown <= currentRace.exercise_duration + currentRace.show_result_duration) {
            // This check runs on every tick of the exercise and result window, so the screen is
            // forced back to fullscreen if the mode drops to 0.
            if (getScreenMode() == 0) {
                changeFullscreen();
            }
            //做题提示
            if (countdown >= currentRace.show_result_duration) {
                //开始做题提示
                if (race_state != 2) {
                    initRaceExerciseFragment();
                    handleFullscreen(true);
                    race_state = 2;
                    stopAllBgMusic();
                    startBgMusic();

                }
            }
        }
        //开始查看结果
        if (countdown < currentRace.show_result_duration) {
            //查看结果
            if (race_state != 3) {
                // The result is fetched for the race that just ended, and the next race is
                // prefetched with autoListen false. Its data is then ready when
                // onRaceTimerFinished advances currentRaceIndex.
                getRaceResult(currentRaceIndex);
                initRaceResultFragment();
                if (currentRaceIndex < getRaces().size() - 1) {
                    requestRace(currentRaceIndex + 1, false);
                }
                race_state = 3;
                stopAllBgMusic();
            }
        }
        // This runs after the phase checks, so a fragment created on this tick gets the same tick.
        if (fullscreenFragment != null) {
            fullscreenFragment.onRaceTimeTick(currentRace, countdown);
        }
    }

    /**
     * race_state is reset before the stage check, so the next timer starts from a fresh phase even
     * when the method returns early.
     */
    @Override
    protected void onRaceTimerFinished() {
        Logger.i("onRaceTimerFinished");
        race_state = 0;
        if (!isCurrentStage("课前预习")) {
            return;
        }
        handleFullscreen(false);
        if (fullscreenFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fullscreenFragment).commitAllowingStateLoss();
            fullscreenFragment = null;
        }
        // After the last race, long polling stops, statistics are requested, and the guide check
        // waits 6000 ms.
        if (currentRaceIndex == getRaces().size() - 1) {
            race_state = 4;
            stopAllBgMusic();
            startBgMusic();
            LongpollHelper.getInstance().stop();
            getRaceStatistics();
            new RxTimerUtil().timer(6000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }
                @Override
                public void onFinish() {
                    checkShowGuide();
                }
            });
        } else {
            currentRaceIndex++;
            // The next race starts a timer for its full length, not for a remaining time.
            startRaceTimer(getCurrentRace().getTotalTimeMs());
        }
    }

}
