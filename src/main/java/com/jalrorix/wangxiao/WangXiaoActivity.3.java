package com.jalrorix.wangxiao;
import android.net.TrafficStats;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    boolean isConnected;
    boolean isConnectSuccess = false;
    private int currentWsRetryCount = 0;
    private Disposable pingDisposable;
    private Schedule schedule;
    private boolean hasSchedule;
    private long reconnectDelayTime;
    private boolean needInitStage;
    private MainImFragment mainImFragment;
    private PageAdapter tabAdapter;
    private MainFragment mainFragment;
    private boolean isTrial;
    private boolean isUserSelectShow = false;
    private boolean isBackPressed;
    private long lastTotalBytes;
    private int netSpeed;

    private void setInputEnable(boolean enable) {
        if (mainImFragment != null) {
            mainImFragment.setInputEnable(enable);
        }
        if (tabAdapter != null) {
            TabImFragment imFragment = tabAdapter.getImFragment();
            if (imFragment != null) {
                imFragment.setInputEnable(enable);
            }
        }
        // mainFragment is called without a null check, so it must exist before input state
        // changes. The IM fragments are optional.
        mainFragment.setInputEnable(enable);
    }

    private void setInputHint(String hint) {
        if (mainImFragment != null) {
            mainImFragment.setInputHint(hint);
        }
        if (tabAdapter != null) {
            TabImFragment imFragment = tabAdapter.getImFragment();
            if (imFragment != null) {
                imFragment.setInputHint(hint);
            }
        }
        mainFragment.setInputHint(hint);
    }

    public View getSchoolmateView() {
        // Tab 0 is cast to TabPointFragment, so the adapter must keep that fragment at index 0.
        if (tabAdapter != null) {
            ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
            return ((TabPointFragment) tabAdapter.getFragment(0)).getGridGroupNotStartView();
        }
        return null;
    }

    public View getScoreProblemView() {
        if (tabAdapter != null) {
            ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
            return ((TabPointFragment) tabAdapter.getFragment(0)).getScoreProblemView();
        }
        return null;
    }

    public View getTeacherView() {
        if (tabAdapter != null) {
            ((TabPointFragment) tabAdapter.getFragment(0)).scrollStart();
            return ((TabLessonFragment) tabAdapter.getFragment(1)).getTeacherView();
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                showError("长时间未收到服务器响应，正在重新连接...", true);
                return true;
            case 102:
                handleInitMessage(msg.arg1);
                return true;
            case 104:
                handleBackPress();
                return true;
            case 105:
                hideTipsView();
                return true;
            case 106:
                hideScoreExplain();
                return true;
            case 107:
                // While offline the socket is not started; the same delay is retried without
                // growing it.
                if (NetworkUtil.isNetworkConnected(this)) {
                    log("重连中...");
                    startWs();
                } else {
                    delayReconnect(false);
                }
                return true;
            case 108:
                printNetSpeed();
                return true;
            case 109:
                finish();
                return true;
        }
        return super.handleMessage(msg);
    }

    private void printNetSpeed() {
        long totalBytes = TrafficStats.getTotalRxBytes();//总的接受字节，包括Mobile和WiFi等
        if (totalBytes != TrafficStats.UNSUPPORTED) {
            if (lastTotalBytes != 0) {
                // Samples are taken every 4 s, so dividing the byte delta by 4096 gives KB per
                // second: 409600 new bytes gives 100 k/s. The first sample has no previous value
                // and only sets the baseline.
                netSpeed = (int) (totalBytes - lastTotalBytes)/4096;
                log("net speed: " + netSpeed + "k/s");
            }
            lastTotalBytes = totalBytes;
            // Rescheduling happens only while the counter is supported. If the platform returns
            // UNSUPPORTED, sampling stops for good.
            handler.sendEmptyMessageDelayed(108, 4000);
        }
    }

    private void handleBackPress() {
        Logger.d("handleBackPress");
        // This guard stops repeated back presses from stacking exit dialogs. Every "stay" button
        // clears it again.
        if (isBackPressed) {
            return;
        }
        // The checks run in priority order: close the input first, then leave fullscreen, then
        // close the user selector. Only after all of these does the code show an exit prompt.
        if (resetInput()) {
            return;
        }
        if (screenMode == 2 && !isControlBarLocked() && !isForceFullScreen()) {
            changeFullscreen();
            return;
        }
        if (isUserSelectShow) {
            hideUserSelector();
            return;
        }
        // No exit prompt is shown until a stage is known.
        if (currentStage == null) {
            return;
        }
        isBackPressed = true;
        String title = isOtt?"温馨提示":"是否确认退出教室";
        if (isSchoolInstructor) {
            // During these stages an instructor leaves without confirmation.
            if ("回放制作中".equals(currentStage.name) || "课程准备中".equals(currentStage.name)) {
                postLeaveRoom();
                finish();
            } else {
                String time = WxUtils.format("您%s开启的课程“%s”，已上课%s，确认需要结束课程吗？",
                        WxUtils.formatTime(start_time), room.cls.class_name, WxUtils.makeTimeString((int) (getClassTime()/1000)));
                showDialog(title, time, "结束课程", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Schedule.Stage stage : schedule.stages) {
                            if (stage.name.equals("数据保存中")) {
                                // The save stage is entered first, then the stage two steps later,
                                // before the activity closes.
                                enterStage(stage.index);
                                enterStage(stage.index + 2);
                                break;
                            }
                        }
                        finish();
                    }
                }, "继续上课", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isBackPressed = false;
                    }
                });
            }
            return;
        }
        String dialogText;
        String confirmText;
        String cancelText;
        switch (currentStage.name) {
            case "课前预习":
            case "课程准备中":
                dialogText = "课程即将开始，现在退出可能会迟到，建议再耐心等待下哦！";
                confirmText = "仍要退出";
                cancelText = "留在教室";
                break;
            case "课间休息":
                dialogText = "休息时间很短，不建议退出教室哦！";
                confirmText = "去去就回";
                cancelText = "留在教室";
                break;
            case "抢红包准备":
            case "抢红包中":
            case "抢红包结果":
                dialogText = "当前正在抢红包，退出将错过现金红包哦！";
                confirmText = "仍要退出";
                cancelText = "继续抢红包";
                break;
            case "回放制作中":
                dialogText = "课程已经结束，别忘了查看PK结果、答题解析等内容哦~";
                confirmText = "确认";
                cancelText = "取消";
                break;
            default:
                dialogText = "当前正在上课中，退出将无法获得全勤学分，请不要退出教室哦！";
                confirmText = "仍要退出";
                cancelText = "继续上课";
                break;
        }
        // Trial users get their own prompt, because re-entering restarts the course. The replay
        // stage exits without asking.
        if (isTrial) {
            if ("回放制作中".equals(currentStage.name)) {
                postLeaveRoom();
                finish();
            } else {
                String text = "退出后再次进入教室，课程需要重头开始。上完课程可以查看到老师评语和学习报告。";
                showDialog("温馨提示", text, "退出教室", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postLeaveRoom();
                        finish();
                    }
                }, "继续上课", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isBackPressed = false;
                    }
                });
            }
        } else {
            // The cancel label is passed as the first button here, so the "stay" action sits where
            // the other dialogs put confirm.
            showDialog(title, dialogText, cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isBackPressed = false;
                }
            }, confirmText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postLeaveRoom();
                    finish();
                }
            });
        }
    }

    private void postLeaveRoom() {
        // The leave request is sent only if the room provides a leave_room link. It is retried up
        // to 3 times and the result is only logged.
        if (room.links != null && room.links.containsKey("leave_room")) {
            String url = room.links.get("leave_room");
            ApiHandler.getBaseApi().commonJsonPost(url)
                    .retry(3)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<JsonElement>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(JsonElement jsonElement) {
                            Logger.d("leave_room: " + jsonElement);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "leave_room");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    @Override
    protected void stopWs() {
        super.stopWs();
    }

    @Override
    protected void handleWsOpen(String uri) {
        super.handleWsOpen(uri);
        // A successful open resets the backoff so the next failure starts from a short delay
        // again.
        reconnectDelayTime = 0;
        needInitStage = true;
        isConnected = true;
        isConnectSuccess = true;
        setPingTimer();
        sendPing();
        // watchdog: reconnect if the server stays silent for 30s
        Message msg = handler.obtainMessage(101);
        handler.sendMessageDelayed(msg, 30000);
        // The schedule is fetched again on every open. The flag tells getSchedule whether one was
        // already loaded before this connection.
        hasSchedule = false;
        getSchedule(schedule != null);
        // The room is fetched only once; reconnects reuse it.
        if (room == null) {
            getRoom();
        }
    }

    private void sendWsMessage(String type, String data) {
        // Messages are dropped, not queued, while disconnected.
        if (!isConnected) {
            return;
        }
        // The data is inserted as raw JSON text, not as a quoted string, so the caller must pass
        // valid JSON. Null becomes an empty object. The type is not escaped, so it must not
        // contain quotes.
        String msg = "{\"type\":\"%s\",\"data\":%s}";
        msg = String.format(msg, type, data == null ? "{}" : data);
        WsHelper.getInstance().sendWsMessage(msg);
    }

    private void setPingTimer() {
        stopPingTimer();
        // The ping is sent every 10 s on a worker thread. stopPingTimer runs first so a reopen
        // never leaves two timers running.
        Observable.interval(10000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // The disposable is kept so that stopPingTimer and showError can cancel
                        // this interval.
                        pingDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        sendPing();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void stopPingTimer() {
        if (pingDisposable != null && !pingDisposable.isDisposed()) {
            pingDisposable.dispose();
        }
    }

    private void showError(String error, boolean reconnect) {
        stopPingTimer();
        // This cancels the 30 s silence watchdog so it cannot trigger a second reconnect on top of
        // this one.
        handler.removeMessages(101);
        if (reconnect) {
            // The silent path tears down the socket and schedules a reconnect without showing
            // anything to the user.
            stopWs();
            Logger.d("静默重连: " + error);
            delayReconnect(true);
        } else {
            Logger.d("showError: " + error);
            // This is the terminal path: the socket is treated as gone and stage timers stop.
            // Invited users leave at once; everyone else gets a dialog whose only action exits.
            isConnected = false;
            disposeOritation();
            stopStageTimer();
            EventBus.getDefault().post(new WsErrorEvent());
            if (isInvite) {
                finish();
            } else {
                showDialog("温馨提示", error, "退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * With needPlus false the current delay is reused unchanged. Any pending reconnect is
     * cancelled first, so only one is ever queued.
     */
    private void delayReconnect(boolean needPlus){
        handler.removeMessages(107);
        // Each failed attempt adds 5 to 9 s, and growth stops once the delay reaches 30 s. The
        // check runs before the add, so the delay can end up anywhere from 30000 to 38999 ms. For
        // example: 0 → 7000 → 13000 → … It returns to 0 only after a successful open.
        if (needPlus && reconnectDelayTime < 30000) {
            reconnectDelayTime += randomTime();
        }
        Logger.d("delay " + reconnectDelayTime + "ms 后重连...");
        handler.sendEmptyMessageDelayed(107, reconnectDelayTime);
    }

    private static long randomTime() {
        // nextInt(5) yields 0..4, giving 5000..9000 ms.
        return (new Random().nextInt(5)+5) * 1000;
    }

    @Override
    protected void handleWsClose(int code, String reason) {
        super.handleWsClose(code, reason);
        removeWxLoading();
        String text;
        boolean reconnect = false;
        // Codes 3001 to 3007 end the session with a message. Only 3008 to 3010 and unknown codes
        // reconnect silently.
        switch (code) {
            case 3001:
                text = "网课不存在\n错误码：" + code;
                break;
            case 3002:
                text = "网课没有开始\n错误码：" + code;
                break;
            case 3003:
                if (isOtt || answer_model) {
                    text = "课程已经结束啦，下次再来";
                } else {
                    text = "网课已经结束了\n错误码：" + code;
                }
                break;
            case 3004:
                text = "没权限进入教室\n错误码：" + code;
                break;
            case 3005:
                text = "需要登录\n错误码：" + code;
                break;
            case 3006:
                if (isOtt || answer_model) {
                    text = "您已在其他设备登录，请退出或重新进入";
                } else {
                    text = "已在其它设备登录\n错误码：" + code;
                }
                break;
            case 3007:
                text = "课程已重置\n错误码：" + code;
                break;
            case 3008:
            case 3009:
            case 3010:
                text = "正在为您重新连接...错误码：" + code;
                reconnect = true;
                break;
            default:
                text = "未知错误" + " 错误码：" + code;
                reconnect = true;
                break;
        }
        showError(text, reconnect);
    }

    @Override
    protected void handleWsFail(int code, String reason) {
        super.handleWsFail(code, reason);
        removeWxLoading();
        showError("正在为您重新连接...\n错误码：" + code, true);
    }

    @Override
    protected void handleWsError(Throwable e) {
        super.handleWsError(e);
        removeWxLoading();
        // Once any connection has succeeded, errors always reconnect. Before that, only the first
        // error gets a retry.
        if (isConnectSuccess) {
            showError("连接异常，正在重新连接...", true);
        } else {
            if (currentWsRetryCount < 1) {
                currentWsRetryCount++;
                showError("连接异常，正在重新连接...", true);
            } else {
                showError("连接异常，请退出重试", false);
            }
        }
        showError("连接异常，正在重新连接...", isConnectSuccess || currentWsRetryCount < 2);
    }

    @Override
    protected void handleWsMessage(String message) {
        super.handleWsMessage(message);
        try {
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(message);
            // A frame may be one object or an array of objects. Array elements that are not
            // objects are skipped.
            if (jsonElement instanceof JsonObject) {
                JsonObject data = jsonElement.getAsJsonObject();
                handleJson(data);
            } else if (jsonElement instanceof JsonArray) {
                JsonArray datas = jsonElement.getAsJsonArray();
                for (JsonElement childData : datas) {
                    if (childData instanceof JsonObject) {
                        handleJson((JsonObject) childData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("socket消息处理出错");
        }
    }

}
