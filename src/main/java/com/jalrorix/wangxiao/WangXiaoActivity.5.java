package com.jalrorix.wangxiao;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.util.RetryWithTime;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.b.g;
import io.reactivex.b.h;
import io.reactivex.b.q;
import io.reactivex.disposables.b;
import io.reactivex.e.a_2;
import io.reactivex.e_2;
import io.reactivex.t;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * 网校直播页
 */
@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private boolean isFirstTime;
    private boolean mCanShowGuide;
    private Spinner spinner;
    private int pongReceived = 0;
    private long first_video_start;
    private boolean hasSchedule;
    private Schedule schedule;
    private VideoFragment videoFragment;

    //非强制全屏时解除屏幕方向锁定
    private Runnable unLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isForceFullScreen()) {
                lockScreen(false);
            }
        }
    };

    private void sendPing() {
        JsonObject param = new JsonObject();
        param.addProperty("timestamp", getCurrentTime());
        sendWsMessage("ping", param.toString());
    }

    private void sendPong(long timestamp) {
        // Unlike getCurrentTime, this omits delayTime, so timestamp and delay are measured on the
        // local clock.
        long now = System.currentTimeMillis() - start_time;
        JsonObject param = new JsonObject();
        param.addProperty("timestamp", now);
        param.addProperty("delay", now - timestamp);
        sendWsMessage("pong", param.toString());
    }

    private void getSchedule(boolean noContent) {
        String param = null;
        if (noContent) {
            JsonObject json = new JsonObject();
            json.addProperty("no_content", true);
            param = json.toString();
        }
        sendWsMessage("get_schedule", param);
    }

    public void getRoom() {
        sendWsMessage("get_room", null);
    }

    public void enterStage(int stageIndex) {
        JsonObject param = new JsonObject();
        param.addProperty("stage_index", stageIndex);
        sendWsMessage("enter_stage", param.toString());
    }

    public void getExercisesStatistics() {
        sendWsMessage("get_exercises_statistics", null);
    }

    @Override
    public long getLessonId() {
        if (room != null && room.lesson != null) {
            return room.lesson.id;
        } else {
            return -1;
        }
    }

    @Override
    public long getClassId() {
        if (room != null && room.cls != null) {
            return room.cls.id;
        } else {
            return -1;
        }
    }

    void chooseGroup() {
        sendWsMessage("choose_group", null);
    }

    void dianZan(long target_user_id, long from_student_id) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", target_user_id);
        param.addProperty("from_user_id", from_student_id);
        sendWsMessage("dian_zan", param.toString());
    }

    void openHongBao(long id) {
        JsonObject param = new JsonObject();
        param.addProperty("id", id);
        sendWsMessage("open_hong_bao", param.toString());
    }

    void getHongBaoAccess() {
        sendWsMessage("get_hong_bao_access", null);
    }

    void reportVideoCached(long timestamp) {
        JsonObject param = new JsonObject();
        param.addProperty("buffered_at", timestamp);
        sendWsMessage("video_buffered", param.toString());
    }

    void reportVideoLoading(long start, long stop, boolean cached) {
        JsonObject param = new JsonObject();
        param.addProperty("start_at", start);
        param.addProperty("end_at", stop);
        param.addProperty("data_buffered", cached);
        sendWsMessage("video_loading", param.toString());
    }

    @Override
    public void submitExercise(Exercise exercise, boolean isCorrect, String result, int score, long time) {
        if (getCurrentStage() == null) {
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("exercise_id", exercise.id);
        params.put("stage_index", getCurrentStage().index);
        params.put("is_correct", isCorrect);
        params.put("user_answer", result == null ? "": result);
        params.put("score", score);
        params.put("speed", time);
        // A submit_exercise link in the room sends the answer over HTTP with retries; without it,
        // the same fields go over the websocket. room must be non-null here.
        if (room.links != null && room.links.containsKey("submit_exercise")) {
            ApiHandler.getBaseApi().commonFieldPost(room.links.get("submit_exercise"), params)
                    .retryWhen(new RetryWithTime())
                    .subscribeOn(a_2.b())
                    .observeOn(io.reactivex.a.b.a_2.a())
                    .subscribe(new t<JsonElement>() {
                        @Override
                        public void onSubscribe(b d) {

                        }

                        @Override
                        public void onNext(JsonElement value) {
                            Logger.d("submit_exercise: " + value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "submit_exercise");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            sendWsMessage("submit_exercise", new Gson().toJson(params));
        }
    }

    void getPkSummary() {
        sendWsMessage("get_pk_summary", null);
    }

    void messageToRobot(String msg) {
        JsonObject param = new JsonObject();
        param.addProperty("message", msg);
        sendWsMessage("message_to_robot", param.toString());
    }

    public void messageToUser(long target_user_id, String msg) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", target_user_id);
        param.addProperty("message", msg);
        sendWsMessage("message_to_user", param.toString());
        // The message also goes to the IM channel, but only when both users are known in the room.
        Room.User from = room.getUser(welcome.id);
        Room.User to = room.getUser(target_user_id);
        if (from != null && to != null) {
            sendPrivateMsgForIm(msg, from, to);
        }
    }

    public void flowerToUser(int flower, long toStudentId) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", toStudentId);
        param.addProperty("count", flower);
        sendWsMessage("flower_to_user", param.toString());
    }

    public void banUser(long targetUserId, long duration) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", targetUserId);
        param.addProperty("group_id", im_group_id);
        param.addProperty("duration", duration);
        sendWsMessage("forbid_user_talk", param.toString());
    }

    public void unbanUser(long targetUserId) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", targetUserId);
        param.addProperty("group_id", im_group_id);
        sendWsMessage("unblock_user_talk", param.toString());
    }

    public void reportAbuse(String target_user_id, String msg_seq, String msg_content, String reason) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", target_user_id);
        param.addProperty("msg_seq", msg_seq);
        param.addProperty("msg_content", msg_content);
        param.addProperty("grp_id", im_group_id);
        param.addProperty("reason", reason);
        sendWsMessage("report_abuse", param.toString());
    }

    public void addFriend(Room.User user) {
        ApiHandler.getBaseApi().addFriend(String.valueOf(user.id), "req", "请加我为好友吧！")
                .b(a_2.b()).a(io.reactivex.a.b.a_2.a())
                .a(new g<FriendResult>() {
                    @Override
                    public void accept(FriendResult friendResult) throws Exception {
                        toast(friendResult.description);
                    }
                });
    }

    public long userPresent;
    public long focus;

    public void uploadFaceStatus() {
        JsonObject param = new JsonObject();
        param.addProperty("switchon", true);
        param.addProperty("userpresent", userPresent);
        param.addProperty("focus", focus);
        sendWsMessage("upload_user_state", param.toString());
    }

    public void requestPC(String token) {
        String ws = Utils.encodeString(ws_url);
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .requestTokenFire("vschool_pc", token, String.valueOf(welcome.id), ws)
                .subscribeOn(a_2.b())
                .observeOn(io.reactivex.a.b.a_2.a())
                .subscribe(new t<JsonObject>() {
                    @Override
                    public void onSubscribe(b d) {

                    }

                    @Override
                    public void onNext(JsonObject json) {
                        if (json != null) {
                            // A response without "retcode" throws here; only "SUCC" closes the
                            // page after the dialog.
                            String retcode = json.get("retcode").getAsString();
                            String description = json.has("description") ? json.get("description").getAsString() : "";
                            if ("SUCC".equals(retcode)) {
                                showDialog("提示", description, "确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                            } else {
                                showDialog("提示", description, "确定", null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private long classTimeAfterRelaxStartAt;
    /**
     * A full schedule (partial false) replaces the stored one and accumulates the lesson-time
     * total; a partial one only patches stages of the stored schedule and is ignored until a full
     * one has arrived.
     */
    private void updateSchedule(Schedule sch) {
        if (!sch.partial) {
            schedule = sch;
            if (schedule.stages == null || schedule.stages.size() <= 0) {
                return;
            }
            //累加“视频授课”直到第一个“课间休息”（含）的时长
            for (Schedule.Stage stage : schedule.stages) {
                if (TextUtils.equals(stage.name, "视频授课")) {
                    classTimeAfterRelaxStartAt += stage.max_duration;
                } else if (TextUtils.equals(stage.name, "课间休息")) {
                    classTimeAfterRelaxStartAt += stage.max_duration;
                    break;
                }
            }
            return;
        }
        if (schedule == null) {
            return;
        }
        // The partial stages are matched by their index as a position in the stored list, which
        // assumes a stage's index equals its list position; stages whose index is past the end are
        // dropped.
        schedule.current_stage = sch.current_stage;
        for (Schedule.Stage stage : sch.stages) {
            if (stage.index < schedule.stages.size()) {
                Schedule.Stage local = schedule.stages.get(stage.index);
                // Zero or negative duration and start_at mean "not sent" and keep the stored
                // value; content is only taken when it is a JSON object.
                if (stage.duration > 0) {
                    local.duration = stage.duration;
                }
                if (stage.start_at > 0) {
                    local.start_at = stage.start_at;
                }
                if (stage.content != null && stage.content instanceof JsonObject) {
                    local.content = stage.content;
                }
            }
        }
    }

    private Subscription preloadDisposable;

    /**
     * Only "中断答题中" stages are walked. Their content must be a JSON object holding an "exercises"
     * array, otherwise the cast or get throws and the stream ends in onError, stopping preloading
     * of the remaining stages.
     */
    private void preloadExercises() {
        e_2.a(schedule.stages)
                .a(new q<Schedule.Stage>() {
                    @Override
                    public boolean test(Schedule.Stage stage) throws Exception {
                        return stage.name.equals("中断答题中");
                    }
                })
                .d(new h<Schedule.Stage, List<Exercise>>() {
                    @Override
                    public List<Exercise> apply(Schedule.Stage stage) throws Exception {
                        Type type = new TypeToken<List<Exercise>>() {}.getType();
                        Gson gson = new Gson();
                        JsonArray array = ((JsonObject) stage.content).get("exercises").getAsJsonArray();
                        return gson.fromJson(array, type);
                    }
                })
                .c(new h<List<Exercise>, e_2<Exercise>>() {
                    @Override
                    public e_2<Exercise> apply(List<Exercise> exercises) throws Exception {
                        return e_2.a(exercises);
                    }
                })
                .d(new h<Exercise, List<String>>() {
                    @Override
                    public List<String> apply(Exercise exercise) throws Exception {
                        Context context = getApplicationContext();
                        List<String> urls = new ArrayList<>();
                        if (exercise.question != null) {
                            if ("图片".equals(exercise.question.attach_type)) {
                                urls.add(exercise.question.attach);
                            } else if ("语音".equals(exercise.question.attach_type)) {
                                File file = FileUtil.getCachedFile(context, exercise.question.attach);
                                if (!file.exists()) {
                                    Logger.d("downloadFile:" + exercise.question.attach);
                                    NetworkUtil.downloadFile(getOkHttpClient(), exercise.question.attach, file);
                                }
                            }
                            if (!TextUtils.isEmpty(exercise.question.reference)) {
                                File file = FileUtil.getCachedFile(context, exercise.question.reference);
                                if (!file.exists()) {
                                    Logger.d("downloadFile:" + exercise.question.reference);
                                    NetworkUtil.downloadFile(getOkHttpClient(), exercise.question.reference, file);
                                }
                            }
                        }
                        if (exercise.options != null) {
                            for (Exercise.OptionsBean opt : exercise.options) {
                                // content_type is compared on the receiver, so an option with a
                                // null content_type throws and ends the stream.
                                if (opt.content_type.equals("图片")) {
                                    urls.add(opt.content);
                                }
                            }
                        }
                        if (exercise.source_sequence != null) {
                            for (Exercise.ContentBean opt : exercise.source_sequence) {
                                if (opt.content_type.equals("图片")) {
                                    urls.add(opt.content);
                                }
                            }
                        }
                        if (exercise.destination_sequence != null) {
                            for (Exercise.ContentBean opt : exercise.destination_sequence) {
                                if (opt.content_type.equals("图片")) {
                                    urls.add(opt.content);
                                }
                            }
                        }
                        return urls;
                    }
                })
                .b(a_2.b())
                .a(io.reactivex.a.b.a_2.a())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests everything at once; the subscription is kept so the preload can
                        // be cancelled later.
                        s.request(Long.MAX_VALUE);
                        preloadDisposable = s;
                    }

                    @Override
                    public void onNext(List<String> urls) {
                        for (String url : urls) {
                            Logger.d("preload:" + url);
                            GlideUtil.preload(getApplicationContext(), url);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.e("onError:" + t);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private boolean needInitStage;//是否需要根据stage状态，切换场景等
    /**
     * Runs only when all four preconditions hold: at least one pong received, a schedule seen, a
     * room present, and needInitStage set. The flag is cleared before any work, so repeated calls
     * from different message handlers run the body once per request.
     */
    private void initFirstStage() {
        if (pongReceived == 0) {
            return;
        }
        if (!hasSchedule) {
            return;
        }
        if (room == null) {
            return;
        }
        if (!needInitStage) {
            return;
        }
        needInitStage = false;
        Room.User user = room.getUser(welcome.id);
        if (user != null && user.face_detect_state != null) {
            focus = user.face_detect_state.focus;
            userPresent = user.face_detect_state.userpresent;
        }
        removeWxLoading();
        log("网课成功开启...");
        // Face state is copied from the room before the stage switch so uploads that follow send
        // the server's values.
        stageChanged(findCurrentStage(), true, false);
        mCanShowGuide = true;
        // isFirstTime is true after the first run, so preloading, tips, guide and permission
        // checks happen once per activity even if needInitStage is set again.
        if (!isFirstTime) {
            isFirstTime = true;
            preloadExercises();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTips();
                }
            }, 500);
            checkShowZJ();
            checkAudioPermission();
            checkShowGuide();
            subscribeOritation();
        }

        //stage为“课前预习”或“课程准备中”时，不切换横屏
        if (!isCurrentStage("课前预习") && !isCurrentStage("课程准备中")) {
            // The screen is forced to landscape and locked, then the lock is released after 3000
            // ms unless full screen is forced. Any earlier pending unlock is removed first so only
            // the latest 3-second window applies.
            setLandScrape();
            lockScreen(true);
            //3秒之后解锁页面，以当前页面朝向继续工作
            handler.removeCallbacks(unLockScreenRunnable);
            handler.postDelayed(unLockScreenRunnable, 3000);
        }
        //stage为“课前预习”时不初始化摄像头，“课程准备中”时仅非平板初始化
        if (!isCurrentStage("课前预习") && (!isCurrentStage("课程准备中") || !WxUtils.isTablet(this))) {
            if (isSchoolInstructor) {
                initQuestionsClassmates();
            } else {
                initCamera();
            }
        }
        //非平板在视频授课、课间休息时初始化摄像头
        if (!WxUtils.isTablet(this) && (isCurrentStage("视频授课") || isCurrentStage("课间休息"))) {
            initCamera();
        }

        if (WxUtils.DEBUG) {
            ArrayAdapter<Schedule.Stage> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, schedule.stages);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            // The spinner position is the current stage index minus the first stage's index, so it
            // assumes indexes run contiguously from the first one.
            spinner.setSelection(schedule.current_stage - schedule.stages.get(0).index);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    Schedule.Stage stage = (Schedule.Stage) adapterView.getItemAtPosition(position);
                    // Selecting the stage already current sends nothing; this also absorbs the
                    // selection event fired by setSelection above.
                    if (stage.index != schedule.current_stage)
                        enterStage(stage.index);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * -1 means not started and maps to the first stage; an index past the end maps to the last. An
     * empty stages list throws here.
     */
    private Schedule.Stage findCurrentStage() {
        Logger.i("findCurrentStage："+schedule.current_stage);
        if (schedule.current_stage == -1) {
            return schedule.stages.get(0);
        } else if (schedule.current_stage >= schedule.stages.size()) {
            return schedule.stages.get(schedule.stages.size() - 1);
        } else {
            return schedule.stages.get(schedule.current_stage);
        }
    }

    private Video first_video;
    /**
     * Takes the first "视频授课" or "课间休息" stage only; its content is parsed as the video and its
     * start_at becomes the reference for getClassTime.
     */
    private void getFirstVideo() {
        if (schedule == null || schedule.stages == null) return;
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("视频授课") || stage.name.equals("课间休息")) {
                first_video = new Gson().fromJson(stage.content, Video.class);
                first_video_start = stage.start_at;
                Logger.d("视频地址获取：" + first_video.url);
                break;
            }
        }
    }

    private long delayTime;
    private long leftInterruptTime;

    /**
     * Sums max_duration of the interrupt stages still ahead of the current one; with no current
     * stage, all of them count. Example: two such stages of 60000 each, one already passed, gives
     * 60000.
     */
    private void calLeftInterruptTime() {
        leftInterruptTime = 0;
        for (Schedule.Stage stage : schedule.stages) {
            if (stage.name.equals("中断答题中") || stage.name.equals("中断答题结果公示")) {
                if (currentStage == null || currentStage.index < stage.index) {
                    leftInterruptTime += stage.max_duration;
                }
            }
        }
        log("计算剩余答题时间: "+leftInterruptTime);
    }

    /**
     * Milliseconds since start_time on the server's clock, using delayTime as the offset between
     * the local and server clocks.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() + delayTime - start_time;
    }

    /**
     * Time since the first video stage began, never negative, and 0 when no video start is known.
     */
    public long getClassTime() {
        long time = getCurrentTime();
        long classTime = time - first_video_start;
        if (classTime <= 0) {
            classTime = 0;
        }
        if (first_video_start == 0) classTime = 0;
        return classTime;
    }

    /**
     * Remaining video time plus the interrupt time still to come; 0 while no video fragment
     * exists.
     */
    public long getLeftTime() {
        return videoFragment != null ? videoFragment.getVideoLeft() + leftInterruptTime : 0;
    }

}
