/*
 * Plays a finished lesson's recording and replays its stages in step with the video. Launch
 * fetches ReviewData from review_url, builds a Room from its users and groups, and adds the
 * player; a poll every 500 ms then maps the play position to the latest started stage, switching
 * the quiz overlay and posting StageChangeEvent on each change. Quiz answers collect in one
 * JsonArray. showReport, reached by the report button, the end of the video or the 回放制作中 stage,
 * runs once: it pauses the video, posts the answers and shows KeHouReviewFragment, and
 * ReviewSubmitEvent signals when the submit has finished or been skipped.
 */
package com.jalrorix.wangxiao;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ResponseData;
import com.jalrorix.wangxiao.bean.ReviewData;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Welcome;
import com.jalrorix.wangxiao.event.ReviewSubmitEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.joor.Reflect;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Replay of a finished lesson. The lesson's recording plays in ExoReviewFragment while the stage
 * whose time span holds the play position becomes the current stage; during 中断答题中 the quiz is
 * shown over the video (seeking is blocked meanwhile) and every answer is kept. When the replay
 * ends, reaches 回放制作中, or the user asks for the report, the answers are submitted and the
 * post-class report (KeHouReviewFragment) opens; it shows a spinner until the submit is done
 * (ReviewSubmitEvent).
 *
 * <p>Intent extras: review_url (ReviewData: stages, users, groups), video_url, title, class_id,
 * lesson_id, user_id, user_name, user_head_img, http_urls (JSON with the report links pk_info,
 * class_score, exercises_review, next_lesson, exercise, survey, reward_task) and submit_url
 * (POST target for the answers). Opened, like the live classroom, by the account menu's action
 * (观看回放) through its route with these extras.
 */
@Route(path = "/jalrorixWangXiao/review")
public class ReviewActivity extends BaseActivity {

    /**
     * Interval of the position poll in ms; a stage change or the end of the video is noticed about
     * this late.
     */
    private static final long POSITION_POLL_INTERVAL = 500;
    /**
     * A seek counts as done once the player plays again, but not before this much time, since the
     * player may still report the old state right after the seek was issued.
     */
    private static final long MIN_SEEK_TIME = 500;

    /**
     * Set by setIsSeeking and cleared in checkPlayPosition once the player plays again and
     * MIN_SEEK_TIME has passed.
     */
    public boolean isSeeking;
    private long seekStartTime;
    /**
     * True while the answers POST is in flight; readable through isSubmiting.
     */
    private boolean submiting;
    /**
     * Latch for showReport, so the submit and the report happen once per activity even though the
     * poll keeps calling it after the video ends.
     */
    private boolean reportShown;

    /**
     * -1 until parseIntent reads the extras, and stays -1 when the extra is missing or not a
     * number.
     */
    private long classId = -1;
    private long lessonId = -1;
    private String reviewUrl;
    private String submitUrl;
    private String title;
    private List<Schedule.Stage> stages = new ArrayList<>();
    /**
     * Final and never cleared: every answer of the session is appended here, and this same array
     * becomes the answers of the submit body.
     */
    private final JsonArray answers = new JsonArray();

    private View loadingView;
    private TextView errorView;
    private View liveLayout;
    private ExoPlayerFragment videoFragment;
    private BaseFragment fullscreenFragment;
    private BaseFragment reportFragment;
    private Disposable loadDisposable;
    private Disposable submitDisposable;

    /**
     * Reposts itself after every run, so the poll continues until onPause removes it.
     */
    private final Runnable positionPoll = new Runnable() {
        @Override
        public void run() {
            checkPlayPosition();
            // Reposted through handler, so every poll and every stage change runs on that
            // handler's thread.
            handler.postDelayed(this, POSITION_POLL_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hasIM and hasCamera are read by BaseActivity.parseIntent; a replay has neither.
        getIntent().putExtra("hasIM", false);
        getIntent().putExtra("hasCamera", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_new_activity_review);
        loadingView = findViewById(R.id.wx_new_review_loading);
        errorView = findViewById(R.id.wx_new_review_error);
        liveLayout = findViewById(R.id.wx_new_review_live_frame);
        findViewById(R.id.wx_new_review_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.wx_new_review_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport();
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReviewData();
            }
        });
        // Loads once on create; a tap on the error view repeats the same call.
        loadReviewData();
    }

    @Override
    protected void parseIntent(android.content.Intent intent) {
        super.parseIntent(intent);
        reviewUrl = intent.getStringExtra("review_url");
        submitUrl = intent.getStringExtra("submit_url");
        title = intent.getStringExtra("title");
        classId = longExtra(intent, "class_id");
        lessonId = longExtra(intent, "lesson_id");
        // The replay has no welcome response, so the signed-in user is assembled from extras;
        // buildRoom later fills the group and any missing name or avatar.
        welcome = new Welcome();
        welcome.id = longExtra(intent, "user_id");
        welcome.name = intent.getStringExtra("user_name");
        welcome.head_img = intent.getStringExtra("user_head_img");
        welcome.rank_in_class = -1;
        welcome.rank_in_group = -1;
        String urls = intent.getStringExtra("http_urls");
        // Only primitive values are copied, as strings, and nested objects or arrays are skipped;
        // text that is not a JSON object throws inside the try, is logged and leaves http_urls
        // unchanged.
        if (!TextUtils.isEmpty(urls)) {
            try {
                JsonObject json = new JsonParser().parse(urls).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        http_urls.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (RuntimeException e) {
                Logger.e(e, "http_urls解析失败");
            }
        }
    }

    /** An id extra; the route's extras carry ids that fit an int as ints. -1 when absent. */
    private static long longExtra(android.content.Intent intent, String key) {
        // Reads the raw extra so Integer and Long both work; for example class_id 42 stored as an
        // Integer gives 42L, while a String "42" is not a Number and gives -1.
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing any pending copy first keeps only one poll chain alive when onResume runs
        // repeatedly.
        handler.removeCallbacks(positionPoll);
        handler.postDelayed(positionPoll, POSITION_POLL_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In the background no stage changes, quiz or report are triggered, because nothing polls
        // the position.
        handler.removeCallbacks(positionPoll);
    }

    @Override
    protected void onDestroy() {
        // Disposing drops pending callbacks, so onReviewData and onSubmitEnd do not run after the
        // activity is destroyed.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            submitDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always leaves the replay, even while the quiz or the report is shown.
        finish();
    }

    @Override
    public long getClassId() {
        return classId;
    }

    @Override
    public long getLessonId() {
        return lessonId;
    }

    /**
     * Marks a seek as started; the position poll clears it once the player plays again.
     */
    public void setIsSeeking() {
        isSeeking = true;
        // Wall-clock time, compared in checkPlayPosition with MIN_SEEK_TIME.
        seekStartTime = System.currentTimeMillis();
    }

    public boolean isSubmiting() {
        return submiting;
    }

    @Override
    protected void addScreenShotLayout(View screenShotLayout) {
        ((ViewGroup) findViewById(R.id.wx_new_review_root)).addView(screenShotLayout);
    }

    /**
     * Keeps the answer of one quiz exercise for the submit at the end of the replay.
     */
    @Override
    public void submitExercise(Exercise exercise, boolean isCorrect, String result, int score, long time) {
        // A null exercise is dropped and records nothing.
        if (exercise == null) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("exercise_id", exercise.id);
        // Ties the answer to the stage under the play position when it was given; -1 if no stage
        // has started yet.
        answer.addProperty("stage_index", currentStage != null ? currentStage.index : -1);
        answer.addProperty("is_correct", isCorrect);
        // A null answer is stored as an empty string; time goes unchanged into speed.
        answer.addProperty("user_answer", result == null ? "" : result);
        answer.addProperty("score", score);
        answer.addProperty("speed", time);
        answers.add(answer);
    }

    private void loadReviewData() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // Without review_url there are no stages or users, but onReviewData still builds a room
        // from the extras and the video can play from video_url.
        if (TextUtils.isEmpty(reviewUrl)) {
            onReviewData(null);
            return;
        }
        ApiHandler.getBaseApi().getReviewData(reviewUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ReviewData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroy can cancel a load still in progress.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(ReviewData reviewData) {
                        onReviewData(reviewData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the error view is left, and a tap on it retries the load.
                        Logger.e(e, "获取回放数据失败");
                        loadingView.setVisibility(View.GONE);
                        errorView.setText("获取回放数据失败，点击重试");
                        errorView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void onReviewData(ReviewData data) {
        loadingView.setVisibility(View.GONE);
        // The room and the stage list are replaced on every load; with no data the stage list is
        // empty, so findStage always returns null and no stage ever starts.
        room = buildRoom(data);
        stages = data != null && data.stage != null ? data.stage : new ArrayList<Schedule.Stage>();
        // video_url is not set in this class; when it is empty the room and stages are still set,
        // but no player exists and the poll returns at once.
        if (TextUtils.isEmpty(video_url)) {
            errorView.setText("暂无回放视频");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // Only the first load that reaches this point creates the player; a later one keeps it and
        // does not add a second.
        if (videoFragment == null) {
            // Playback starts at position 0.
            videoFragment = ExoReviewFragment.newInstance(Uri.parse(video_url), title, 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wx_new_review_video_frame, videoFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The room of the replay: the users with their groups; the signed-in user is found by user_id.
     */
    private Room buildRoom(ReviewData data) {
        // Lesson and class come from the extras, so they are filled even when data is null.
        Room room = new Room();
        room.users = new ArrayList<>();
        room.groups = new ArrayList<>();
        room.lesson = new Room.Lesson();
        room.lesson.id = lessonId;
        room.lesson.lesson_name = title;
        room.cls = new Room.Class();
        room.cls.id = classId;
        if (data == null) {
            return room;
        }
        if (data.users != null) {
            for (ReviewData.UserInfo info : data.users) {
                Room.User user = new Room.User();
                user.id = info.user_id;
                user.name = info.name;
                user.head_img = info.head_img;
                // Every replay user gets the role 学生, whatever ReviewData holds.
                user.role = "学生";
                room.users.add(user);
            }
        }
        if (data.group_info != null) {
            for (ReviewData.GroupInfo info : data.group_info) {
                Room.Group group = new Room.Group();
                group.id = info.id;
                group.name = info.name;
                group.slogan = info.slogan;
                group.img = info.img;
                if (info.user_id_list != null) {
                    // Ids are ints in ReviewData and widened to long for the group list; a user
                    // listed in several groups keeps the id of the last one.
                    for (int id : info.user_id_list) {
                        group.user_id_list.add((long) id);
                        Room.User user = room.getUser(id);
                        if (user != null) {
                            user.group = info.id;
                        }
                    }
                }
                room.groups.add(group);
            }
        }
        // Runs after every group is assigned, so welcome.group takes the user's group, narrowed
        // from long to int.
        Room.User me = room.getUser(welcome.id);
        if (me != null) {
            welcome.group = (int) me.group;
            // Extras win; the room's name and avatar only fill blanks.
            if (TextUtils.isEmpty(welcome.name)) {
                welcome.name = me.name;
            }
            if (TextUtils.isEmpty(welcome.head_img)) {
                welcome.head_img = me.head_img;
            }
        }
        return room;
    }

    private void checkPlayPosition() {
        if (videoFragment == null || !videoFragment.isAdded()) {
            return;
        }
        // Example: a seek at time t with the player playing again at t+200 stays seeking until the
        // first poll at or after t+500.
        if (isSeeking && videoFragment.isPlaying()
                && System.currentTimeMillis() - seekStartTime >= MIN_SEEK_TIME) {
            isSeeking = false;
        }
        // getTime is matched against stage start_at in the same ms scale.
        Schedule.Stage stage = findStage(videoFragment.getTime());
        // The same stage found on every poll triggers nothing, but seeking back into an earlier
        // stage counts as a change; a position before every stage keeps currentStage as it is.
        if (stage != null && !stage.equals(currentStage)) {
            onStageChanged(stage);
        }
        // Checked on every poll; after the first call the reportShown latch makes showReport
        // return at once.
        if (videoFragment.isEnded()) {
            showReport();
        }
    }

    /**
     * The last stage that has started at the given play position (ms from the start of the class).
     */
    private Schedule.Stage findStage(long position) {
        Schedule.Stage found = null;
        for (Schedule.Stage stage : stages) {
            // Picks the largest start_at not after the position, and on equal start_at the later
            // stage in the list, because of >=; the list need not be sorted. Example: starts 0,
            // 60000 and 120000 with position 90000 give the 60000 stage, and a position before
            // every start gives null.
            if (stage.start_at <= position && (found == null || stage.start_at >= found.start_at)) {
                found = stage;
            }
        }
        return found;
    }

    private void onStageChanged(Schedule.Stage stage) {
        Logger.d("回放阶段: " + stage);
        // Set before the overlay and the event, so submitExercise and subscribers already see the
        // new stage.
        currentStage = stage;
        // Any other stage removes a quiz left over from an earlier interrupt, for example after
        // seeking out of it.
        if ("中断答题中".equals(stage.name)) {
            showInterrupt(stage);
        } else {
            hideInterrupt();
        }
        // Posted for every change, including 回放制作中, before the report opens.
        EventBus.getDefault().post(new StageChangeEvent(stage));
        if ("回放制作中".equals(stage.name)) {
            showReport();
        }
    }

    /**
     * The quiz of an interrupt stage over the video; left out when the quiz plugin is not
     * installed or the stage carries no exercises.
     */
    private void showInterrupt(Schedule.Stage stage) {
        if (stage.content == null || !stage.content.isJsonObject()) {
            return;
        }
        JsonElement exercisesJson = stage.content.getAsJsonObject().get("exercises");
        if (exercisesJson == null || !exercisesJson.isJsonArray()) {
            return;
        }
        // A TypeToken keeps the List<Exercise> element type that Gson needs to build Exercise
        // objects.
        Type type = new TypeToken<List<Exercise>>() {
        }.getType();
        List<Exercise> exercises = new Gson().fromJson(exercisesJson, type);
        BaseFragment fragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.InteruptFragment", BaseFragment.class);
        if (fragment == null) {
            Logger.e("答题插件不可用，跳过答题");
            return;
        }
        // The plugin class is only known as BaseFragment here, so the exercises go in by
        // reflection; jOOR throws at runtime if no matching setExerciseList exists.
        Reflect.on(fragment).call("setExerciseList", exercises);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any earlier quiz is removed in the same transaction, so fullscreenFragment holds at most
        // one quiz.
        if (fullscreenFragment != null) {
            ft.remove(fullscreenFragment);
        }
        fullscreenFragment = fragment;
        ft.replace(R.id.wx_new_review_fullscreen_frame, fragment, "中断答题中");
        ft.commitAllowingStateLoss();
    }

    private void hideInterrupt() {
        if (fullscreenFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fullscreenFragment).commitAllowingStateLoss();
            // Cleared so a second call does nothing.
            fullscreenFragment = null;
        }
    }

    /**
     * Submits the answers and opens the report; only the first call does anything.
     */
    private void showReport() {
        if (reportShown) {
            return;
        }
        // Set before any other step, so later calls from the poll or the button return at once.
        reportShown = true;
        hideInterrupt();
        if (videoFragment != null) {
            // Only pauses; the player stays added, so the poll still reads its position and end
            // state.
            videoFragment.setPlayWhenReady(false);
        }
        // Runs before the report fragment is added, so submiting is already set when the report is
        // created.
        submitAnswers();
        KeHouReviewFragment fragment = new KeHouReviewFragment();
        reportFragment = fragment;
        // liveLayout hosts the report and becomes visible only now.
        liveLayout.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wx_new_review_live_frame, reportFragment, "回放制作中")
                .commitAllowingStateLoss();
    }

    private void submitAnswers() {
        // With no target or no answers nothing is sent, but ReviewSubmitEvent is still posted, so
        // a report waiting for the submit finishes the same way.
        if (TextUtils.isEmpty(submitUrl) || answers.size() == 0) {
            submiting = false;
            EventBus.getDefault().post(new ReviewSubmitEvent());
            return;
        }
        submiting = true;
        JsonObject body = new JsonObject();
        body.addProperty("class_id", classId);
        body.addProperty("lesson_id", lessonId);
        // The body holds the answers array itself.
        body.add("answers", answers);
        ApiHandler.getBaseApi().submitExercise(submitUrl, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        submitDisposable = d;
                    }

                    @Override
                    public void onNext(ResponseData responseData) {
                        // Only logs; the submit ends in onComplete.
                        Logger.d("回放答题结果已提交: " + answers.size() + "题");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e, "提交答题结果失败");
                        toast("提交答题结果失败");
                        // A failure also ends the submit, so the report stops waiting; the answers
                        // are not sent again.
                        onSubmitEnd();
                    }

                    @Override
                    public void onComplete() {
                        onSubmitEnd();
                    }
                });
    }

    private void onSubmitEnd() {
        // Shared end of success and failure: clears the flag and then tells subscribers.
        submiting = false;
        EventBus.getDefault().post(new ReviewSubmitEvent());
    }
}
