package com.jalrorix.wangxiao;
import android.graphics.Color;
import android.os.Message;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Welcome;
import com.jalrorix.wangxiao.event.AbuseEvent;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.QueryUserStatusEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private int pongReceived;
    private TextView delayText;
    private long delayTime;
    private int errorTimes;
    private VideoFragment videoFragment;
    private List<JsonObject> flowerInfoList = new ArrayList<>();

    boolean timeChecked;

    List<PkResult> pkSummaryData;//中断答题结果
    private Schedule schedule;
    private boolean hasSchedule;

    /**
     * Dispatches one server message by its "type" field. Every message, including "ping", re-arms
     * the 30 s timeout message 101, so any traffic counts as liveness. A missing "type" or "data"
     * field throws, except in "exercises_statistics", which checks them first.
     */
    private void handleJson(final JsonObject jsonObject) {
        String type = jsonObject.get("type").getAsString();
        log("处理Message: type=" + type);
        // Removing the pending 101 before posting a new one keeps exactly one timeout queued.
        // Without the removal, each message would add another 30 s timer and the oldest would fire
        // early.
        handler.removeMessages(101);
        Message m = handler.obtainMessage(101);
        handler.sendMessageDelayed(m, 30000L);
        switch (type) {
        case "welcome":
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            welcome = new Gson().fromJson(data, Welcome.class);
            break;
        case "pong": //回应心跳包
            pongReceived++;
            long timestamp = jsonObject.get("data").getAsJsonObject().get("timestamp").getAsLong();
            long net_delay = jsonObject.get("data").getAsJsonObject().get("delay").getAsLong();
            // Half the round trip is the estimated one-way delay. Example: now=1000,
            // timestamp=900, delay=100 gives (1000-(900-100))/2 = 100.
            long net_delay_simple = (getCurrentTime() - (timestamp - net_delay)) / 2;
            // After the first check, the clock offset is kept while the server delay is
            // non-negative and at most twice the local half-round-trip estimate. The first pong,
            // or any pong outside that range, recomputes the offset.
            if (net_delay >= 0 && net_delay <= 2 * net_delay_simple && timeChecked) {
                //ignore
            } else {
                // Offset between the estimated server clock and the local clock, shifted by
                // start_time. Example: timestamp=900, estimate=100, start_time=0, local now=950
                // gives 900+100+0-950 = 50.
                delayTime = (timestamp + net_delay_simple) + start_time - System.currentTimeMillis();
                timeChecked = true;
            }
            int videoCacheProgress = videoFragment == null ? 0 : videoFragment.getDownloadPercent();
            String msg = WxUtils.format("delay: %d 网络延迟: %d 时钟延迟: %d 视频缓存：%d%%", net_delay, net_delay_simple, delayTime, videoCacheProgress);
            if (WxUtils.DEBUG) {
                delayText.setText(msg);
            }
            log(msg);
            // The first two pongs never trigger the tip, so early samples taken while connecting
            // don't warn. After that, a server delay over 2000 ms shows the tip on every pong.
            if (pongReceived > 2 && net_delay > 2000) {
                showTipsView("当前网络较差，建议您移至网络良好的位置上课。");
            }
            // initFirstStage is called from "pong", "schedule" and "room", because any of them may
            // arrive last. It therefore has to tolerate being called repeatedly.
            initFirstStage();
            break;
        case "error":
            JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
            if (dataObject.get("message") != null) {
                String message = dataObject.get("message").getAsString();
                log(message);
                toast(message);
                // errorTimes only counts errors that carry a "message" field.
                errorTimes++;
            }
            break;
        case "ping": //忽略
            break;
        case "schedule":
            JsonObject scheduleJsonObject = jsonObject.get("data").getAsJsonObject();
            // hasSchedule is set after updateSchedule, so code run inside updateSchedule still
            // sees the previous value.
            updateSchedule(new Gson().fromJson(scheduleJsonObject, Schedule.class));
            hasSchedule = true;
            getFirstVideo();
            initFirstStage();
            break;
        case "enter_stage":
            int index = jsonObject.get("data").getAsJsonObject().get("stage_index").getAsInt();
            long startTime = jsonObject.get("data").getAsJsonObject().get("start_at").getAsLong();
            // stage_index values outside the known stages are ignored. A schedule that hasn't
            // arrived yet drops the event, and a later schedule does not replay it.
            if (schedule != null && schedule.stages.size() > index) {
                Schedule.Stage stage = schedule.stages.get(index);
                stage.start_at = startTime;
                stageChanged(stage, false, false);
            }
            break;
        case "room":
            JsonObject roomJsonObject = jsonObject.get("data").getAsJsonObject();
            // Every "room" replaces the whole room object, which drops any class, lesson, groups
            // or user updates applied earlier. The URLs are copied under fixed keys; links the
            // room does not contain are stored as null.
            room = new Gson().fromJson(roomJsonObject, Room.class);
            if (room != null && room.links != null) {
                http_urls.put("pk_info", room.links.get("pk_info"));
                http_urls.put("class_score", room.links.get("class_score"));
                http_urls.put("exercises_review", room.links.get("exercises_review"));
                http_urls.put("next_lesson", room.links.get("next_lesson"));
                http_urls.put("exercise", room.links.get("exercise"));
                http_urls.put("survey", room.links.get("survey"));
                http_urls.put("reward_task", room.links.get("reward_task"));
            }
            // RoomEvent is posted even when the room parsed to null or has no links.
            EventBus.getDefault().post(new RoomEvent());
            initFirstStage();
            break;
        case "class":
            JsonObject clsJsonObject = jsonObject.get("data").getAsJsonObject();
            Room.Class cls = new Gson().fromJson(clsJsonObject, Room.Class.class);
            // "class", "lesson" and "groups" updates that arrive before any "room" are discarded.
            if (room != null) {
                room.cls = cls;
                EventBus.getDefault().post(new RoomEvent());
            }
            break;
        case "lesson":
            JsonObject lessonJsonObject = jsonObject.get("data").getAsJsonObject();
            Room.Lesson lesson = new Gson().fromJson(lessonJsonObject, Room.Lesson.class);
            if (room != null) {
                room.lesson = lesson;
                EventBus.getDefault().post(new RoomEvent());
            }
            break;
        case "groups":
            JsonObject groupsJsonObject = jsonObject.get("data").getAsJsonObject();
            Room group = new Gson().fromJson(groupsJsonObject, Room.class);
            if (room != null) {
                // Only the groups list is taken from this message; all other Room fields it may
                // carry are ignored.
                room.groups = group.groups;
                EventBus.getDefault().post(new RoomEvent());
            }
            break;
        case "users":
            JsonObject users = jsonObject.get("data").getAsJsonObject();
            // This throws if "users" is absent. The null check on the array only covers a JSON
            // null that Gson returns as null.
            JsonArray userArray = users.get("users").getAsJsonArray();
            if (room != null && userArray != null) {
                // Only users already in the room are updated; ids not in the room are skipped.
                // Each field changes only when present, so partial updates leave other values as
                // they were. This needs room.users to be non-null.
                for (Room.User user : room.users) {
                    for (JsonElement jsonElement : userArray) {
                        JsonObject userObject = jsonElement.getAsJsonObject();
                        if (userObject.get("id").getAsLong() == user.id) {
                            if (userObject.has("correct_exercises_count")) {
                                user.correct_exercises_count = userObject.get("correct_exercises_count").getAsInt();
                            }
                            if (userObject.has("correct_rate")) {
                                user.correct_rate = userObject.get("correct_rate").getAsFloat();
                            }
                            if (userObject.has("exercises_correct_rate")) {
                                user.exercises_correct_rate = userObject.get("exercises_correct_rate").getAsFloat();
                            }
                            if (userObject.has("current_score")) {
                                user.current_score = userObject.get("current_score").getAsLong();
                            }
                            if (userObject.has("finished_exercises_count")) {
                                user.finished_exercises_count = userObject.get("finished_exercises_count").getAsInt();
                            }
                            if (userObject.has("rank_in_class")) {
                                user.rank_in_class = userObject.get("rank_in_class").getAsInt();
                            }
                            if (userObject.has("rank_in_group")) {
                                user.rank_in_group = userObject.get("rank_in_group").getAsInt();
                            }
                            if (userObject.has("exercises_results")) {
                                user.exercises_results = new Gson().fromJson(userObject.get("exercises_results"), new TypeToken<List<Long>>() {
                                }.getType());
                            }
                        }
                    }
                }
                EventBus.getDefault().post(new RoomEvent());
            }
            break;
        case "assign_group":
            JsonObject grJsonObject = jsonObject.get("data").getAsJsonObject();
            long userId = grJsonObject.get("user_id").getAsLong();
            long groupId = grJsonObject.get("group_id").getAsLong();
            if (room != null) {
                Room.Group group1 = room.getGroup(groupId);
                if (group1 != null) {
                    // Prevents a repeated assign_group message from listing the same user twice in
                    // a group.
                    if (!group1.user_id_list.contains(userId)) {
                        group1.user_id_list.add(userId);
                    }
                }
                Room.User user = room.getUser(userId);
                if (user != null) {
                    user.group = groupId;
                }
            }
            // AsignGroupEvent is posted even when the room, group or user is unknown.
            EventBus.getDefault().post(new AsignGroupEvent(userId, groupId));
            break;
        case "new_user_enter":
            JsonObject userJsonObject = jsonObject.get("data").getAsJsonObject();
            Room.User user = new Gson().fromJson(userJsonObject, Room.User.class);
            if (room != null) {
                if (room.users != null) {
                    boolean isUpdate = true;
                    // contains and indexOf rely on Room.User equality. For an existing user, only
                    // group and living are copied, and other fields of the incoming object are
                    // dropped.
                    if (!room.users.contains(user)) {
                        room.users.add(user);
                        log("add new user: " + user);
                    } else {
                        log("update user: " + user);
                        int index1 = room.users.indexOf(user);
                        Room.User u = room.users.get(index1);
                        // A repeated enter with the same living state is treated as no change, so
                        // no IM notice or danmu is shown.
                        isUpdate = u.living != user.living;
                        u.group = user.group;
                        u.living = user.living;
                    }
                    // welcome must already be set here, otherwise this throws. The local user's
                    // own entry is never announced.
                    if (isUpdate && user.id != welcome.id) {
                        // The second argument is true only during the stages named 课前预习 or 课程准备中.
                        userEnterForIm(user, isCurrentStage("课前预习") || isCurrentStage("课程准备中"));
                        showDanmuOnUserEnter(user);
                    }
                }
                if (room.groups != null && user.isStudent()) {
                    // This assumes at least two groups and only checks the first two. A user whose
                    // group matches neither is not added anywhere.
                    Room.Group group_a = room.groups.get(0);
                    Room.Group group_b = room.groups.get(1);
                    if (user.group == group_a.id && group_a.user_id_list != null) {
                        if (!group_a.user_id_list.contains(user.id)) {
                            group_a.user_id_list.add(user.id);
                        }
                    } else if (user.group == group_b.id) {
                        if (group_b.user_id_list != null) {
                            if (!group_b.user_id_list.contains(user.id)) {
                                group_b.user_id_list.add(user.id);
                            }
                        }
                    }
                }
            }
            // NewEnterEvent is posted even when no room exists yet.
            EventBus.getDefault().post(new NewEnterEvent(user));
            break;
        case "user_leave":
            JsonObject leaveObject = jsonObject.get("data").getAsJsonObject();
            Room.User userLeave = new Gson().fromJson(leaveObject, Room.User.class);
            boolean living = true;
            if (room != null && room.users != null) {
                int index1;
                if (room.users.contains(userLeave)) {
                    index1 = room.users.indexOf(userLeave);
                    Room.User user1 = room.users.get(index1);
                    // In this branch "living" means that the living state changed. An unknown user
                    // keeps the default true and is announced.
                    living = user1.living != userLeave.living;
                    // The stored user is replaced entirely by the leave payload, not merged with
                    // it.
                    room.users.set(index1, userLeave);
                } else {
                    // A user that leaves without a known entry is still added to the list.
                    room.users.add(userLeave);
                }
                if (living && userLeave.id != welcome.id) {
                    showDanmuOnUserLeave(userLeave);
                    userLeaveForIm(userLeave);
                }
            }
            EventBus.getDefault().post(new UserLeaveEvent(userLeave.id));
            break;
        case "finished_group":
            JsonObject finishObject = jsonObject.get("data").getAsJsonObject();
            if (finishObject.has("users")) {
                JsonArray array = finishObject.get("users").getAsJsonArray();
                if (room != null && array != null) {
                    // Only the group field of known users is updated. The group membership lists
                    // are not touched, and no event is posted.
                    for (Room.User user1 : room.users) {
                        for (JsonElement jsonElement : array) {
                            JsonObject o = jsonElement.getAsJsonObject();
                            long uid = o.get("id").getAsLong();
                            if (uid == user1.id) {
                                if (o.has("group")) {
                                    user1.group = o.get("group").getAsLong();
                                }
                            }
                        }
                    }
                }
            }
            break;
        case "pk_summary":
            JsonObject result = jsonObject.get("data").getAsJsonObject();
            Type listType = new TypeToken<List<PkResult>>() {
            }.getType();
            JsonArray groups_results_array = result.get("groups_results").getAsJsonArray();
            // The result is kept only during the two interrupt-quiz stages. Otherwise
            // pkSummaryData keeps its earlier value.
            if (isCurrentStage("中断答题结果公示") || isCurrentStage("中断答题中")) {
                pkSummaryData = new Gson().fromJson(groups_results_array, listType);
            }

            if (isCurrentStage("中断答题结果公示")) {
                // Showing the result is deferred 300 ms on the handler rather than run inline.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInterruptResult();
                    }
                }, 300);
            }
            break;
        case "finished_exercise":
            JsonObject finishExerciseObject = jsonObject.get("data").getAsJsonObject();
            long uid = finishExerciseObject.get("user_id").getAsLong();
            int stageIndex = finishExerciseObject.get("stage_index").getAsInt();
            long score = finishExerciseObject.get("score").getAsLong();
            long time_consume = finishExerciseObject.get("time_consume").getAsLong();
            float correct_rate = finishExerciseObject.get("correct_rate").getAsFloat();
            EventBus.getDefault().post(new FinishExerciseEvent(uid, stageIndex, score, time_consume, correct_rate));
            break;
        case "hong_bao_access":
            JsonObject hong_bao_access_object = jsonObject.get("data").getAsJsonObject();
            String access = hong_bao_access_object.get("access").getAsString();
            EventBus.getDefault().post(new HongBaoAccessEvent(access));
            break;
        case "hong_bao_content":
            JsonObject hong_bao_content_object = jsonObject.get("data").getAsJsonObject();
            long hong_bao_id = hong_bao_content_object.get("id").getAsLong();
            String content_type = hong_bao_content_object.get("content_type").getAsString();
            long count = hong_bao_content_object.get("count").getAsLong();
            EventBus.getDefault().post(new HongBaoContentEvent(hong_bao_id, content_type, count));
            break;
        case "prepare_hong_bao_falling":
            JsonObject prepareHongBaoFallObject = jsonObject.get("data").getAsJsonObject();
            JsonArray prepareHongBaoArray = prepareHongBaoFallObject.get("users").getAsJsonArray();
            if (room != null && prepareHongBaoArray != null) {
                // Only allowed_to_hong_bao is updated, and no event is posted.
                for (Room.User user1 : room.users) {
                    for (JsonElement jsonElement : prepareHongBaoArray) {
                        JsonObject userObject = jsonElement.getAsJsonObject();
                        long id = userObject.get("id").getAsLong();
                        if (id == user1.id) {
                            if (userObject.has("allowed_to_hong_bao")) {
                                user1.allowed_to_hong_bao = userObject.get("allowed_to_hong_bao").getAsBoolean();
                            }
                        }
                    }
                }
            }
            break;
        case "hong_bao_stop_falling":
            JsonObject stopHongBaoFallObject = jsonObject.get("data").getAsJsonObject();
            JsonArray stopHongBaoArray = stopHongBaoFallObject.get("users").getAsJsonArray();
            if (room != null && stopHongBaoArray != null) {
                for (Room.User user1 : room.users) {
                    for (JsonElement jsonElement : stopHongBaoArray) {
                        JsonObject userObject = jsonElement.getAsJsonObject();
                        long id = userObject.get("id").getAsLong();
                        if (id == user1.id) {
                            if (userObject.has("hong_bao_count")) {
                                user1.hong_bao_count = userObject.get("hong_bao_count").getAsInt();
                            }
                            if (userObject.has("hong_bao_title")) {
                                user1.hong_bao_title = userObject.get("hong_bao_title").getAsString();
                            }
                            if (userObject.has("total_hong_bao_count")) {
                                user1.total_hong_bao_count = userObject.get("total_hong_bao_count").getAsInt();
                            }
                        }
                    }
                }
                // HongBaoResultEvent is posted only when the room exists.
                EventBus.getDefault().post(new HongBaoResultEvent());
            }
            break;
        case "send_hong_bao":
            JsonObject getHongBaoObject = jsonObject.get("data").getAsJsonObject();
            long hongBaoUserId = getHongBaoObject.get("user_id").getAsLong();
            long hongBaoCount = getHongBaoObject.get("count").getAsLong();
            String hongBaoType = getHongBaoObject.get("content_type").getAsString();
            EventBus.getDefault().post(new SendHongbaoEvent(hongBaoUserId, hongBaoCount, hongBaoType));
            break;
        case "message_to_user":
            JsonObject messageToUserObject = jsonObject.get("data").getAsJsonObject();
            long fromUserId = messageToUserObject.get("from_user_id").getAsLong();
            String message = messageToUserObject.get("message").getAsString();
            // This dereferences room without a check, so a message arriving before "room" throws.
            // getUser may return a user or null for an unknown sender.
            addMsgToUseForIm(message, room.getUser(fromUserId));
            showDanmu(message, Color.RED);
            break;
        case "flower_to_user":
            JsonObject flowerToUserObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId = flowerToUserObject.get("target_user_id").getAsLong();
            long flowerUserId = flowerToUserObject.get("from_user_id").getAsLong();
            int remaincount = flowerToUserObject.get("remaincount").getAsInt();
            // This returns from handleJson instead of just leaving the case. That is harmless here
            // only because nothing runs after the switch.
            if (room == null) {//未收到room时返回
                return;
            }
            Room.User targetUser = room.getUser(targetUserId);
            Room.User flowerUser = room.getUser(flowerUserId);
            if (targetUser == null || flowerUser == null) return;
            // The local count is incremented before the event so that listeners see the new value.
            // When the local user is the sender, their count is set to the server's remaining
            // count, which the server treats as authoritative.
            targetUser.flower_count++;
            EventBus.getDefault().post(new ReceiveFlowerEvent());
            if (flowerUserId == welcome.id) {
                flowerUser.flower_count = remaincount;
            }
            // The raw payload is queued for handleFlowerDelay, which handles it later.
            flowerInfoList.add(flowerToUserObject);
            handleFlowerDelay();
            break;
        case "report_abuse":
            JsonObject reportAbuseObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId1 = reportAbuseObject.get("target_user_id").getAsLong();
            long formUserId1 = reportAbuseObject.get("from_user_id").getAsLong();
            String abuseMessage = reportAbuseObject.get("message").getAsString();
            EventBus.getDefault().post(new AbuseEvent(targetUserId1, formUserId1, abuseMessage));
            break;
        case "forbid_user_talk":
            JsonObject forbidUserTalkObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId2 = forbidUserTalkObject.get("target_user_id").getAsLong();
            long duration = forbidUserTalkObject.get("duration").getAsLong();
            // The duration is in seconds and converted to an absolute local millisecond deadline.
            // Bans that target other users are ignored.
            if (targetUserId2 == welcome.id) {
                liftBanTime = System.currentTimeMillis() + duration * 1000;
            }
            break;
        case "unblock_user_talk":
            // Any unblock message clears the ban, whichever user it names.
            liftBanTime = 0;
            break;
        case "query_user_state":
            EventBus.getDefault().post(new QueryUserStatusEvent());
            break;
        case "dian_zan":
            JsonObject favorObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId3 = favorObject.get("target_user_id").getAsLong();
            long formUserId2 = favorObject.get("from_user_id").getAsLong();
            EventBus.getDefault().post(new FavorEvent(targetUserId3, formUserId2));
            break;
        case "exercises_statistics":
            // This is the only case that checks "data" and "msg_data" before using them; malformed
            // input is dropped silently.
            if (!jsonObject.has("data") || !jsonObject.get("data").isJsonObject()) {
                return;
            }

            if (!jsonObject.get("data").getAsJsonObject().has("msg_data")
                    || !jsonObject.get("data").getAsJsonObject().get("msg_data").isJsonObject()) {
                return;
            }

            Set<Map.Entry<String, JsonElement>> set = jsonObject.get("data").getAsJsonObject().get("msg_data").getAsJsonObject().entrySet();
            if (set != null) {
                List<ExerciseCorrectRate> rates = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : set) {
                    if (entry != null) {
                        ExerciseCorrectRate rate = new Gson().fromJson(entry.getValue(), ExerciseCorrectRate.class);
                        // The map key is kept as the exercise id.
                        rate.exerciseId = entry.getKey();
                        // Exercises with no finished users are skipped, which avoids dividing by
                        // zero. Example: 3 correct out of 4 finished gives 0.75.
                        if (rate.finished_users != null
                                && rate.correct_users != null
                                && rate.finished_users.size()!=0) {
                            rate.correct_rate = rate.correct_users.size() / (rate.finished_users.size()*1.0f);
                            rates.add(rate);
                        }
                    }
                }
                // No event is posted when no exercise had finishers.
                if (rates.size() > 0) {
                    EventBus.getDefault().post(new ExerciseCorrectRateEvent(rates));
                }
            }
            break;
        default:
            break;
        }
    }

}
