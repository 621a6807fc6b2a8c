/*
 * Hosts one live class room. The websocket feeds welcome, schedule, room and stage messages into
 * shared fields such as schedule, room, welcome and currentStage. stageChanged swaps stage
 * fragments into fixed frames (live_frame, video_frame, fullscreen_frame) and restarts the stage
 * timer. The timer's tick and finish callbacks drive face detection, countdowns, lift cards and
 * automatic stage advance. Start-up runs as three delayed MSG_INIT steps, and the first stage is
 * only entered once a pong, a schedule and a room have all arrived. Pre-class races run separately
 * over HTTP and long polling, tracked by race_state and currentRaceIndex.
 */
package com.jalrorix.wangxiao;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.commonlib.view.emojicon.ImageSpanAlignCenter;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.tools.UsagePrinter;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.bean.Welcome;
import com.jalrorix.wangxiao.detect.FaceDetectActivity;
import com.jalrorix.wangxiao.event.AbuseEvent;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.event.ChangePlayerEvent;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.ForceFullScreenEvent;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.OnKeyDownBackEvent;
import com.jalrorix.wangxiao.event.QueryUserStatusEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.TriggerPrivateMessageEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.RetryWithTime;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.CenterImageSpan;
import com.jalrorix.wangxiao.view.DragView;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.tencent.qcloud.timchat.message.NTimMessage;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.utils.TimUtils;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.ui.widget.DanmakuView;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import retrofit2.Response;

/**
 * 网校直播页
 */
//直播课堂
@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    /**
     * Screen modes given to setScreenMode and compared with screenMode. Portrait shows the tabs.
     * Landscape is the tablet split with camera and IM panels beside the content. Fullscreen
     * stretches the content to the parent's edges. changeLayout and changeFullscreen are the only
     * places in this class that pick one.
     */
    public static final int MODE_PORTRAIT = 0;
    public static final int MODE_LANDSCRAPE = 1;
    public static final int MODE_FULLSCREEN = 2;
    /**
     * Stage names as they arrive in Schedule.Stage.name. stageChanged, isCurrentStage calls, the
     * exit dialog and the music switch compare against these same texts, mostly written out as
     * inline literals, so changing one text means changing every matching literal in this class as
     * well.
     */
    public static final String STAGE_PREPARE = "课程准备中";
    public static final String STAGE_YUXI = "课前预习";
    public static final String STAGE_PAUSE = "暂停";
    public static final String STAGE_VIDEO = "视频授课";
    public static final String STAGE_KEHOU = "回放制作中";
    public static final String STAGE_ZUOYE = "布置作业";
    public static final String STAGE_SAVING = "数据保存中";
    public static final String STAGE_VIDEO_REST = "课间休息";
    public static final String STAGE_HONGBAO_ING = "抢红包中";
    public static final String STAGE_HONGBAO = "抢红包准备";
    public static final String STAGE_HONGBAO_RESULT = "抢红包结果";
    public static final String STAGE_FANPAI = "学员翻牌中";
    public static final String STAGE_FANPAI_ING = "学员翻牌结果";
    public static final String STAGE_FANPAI_DONE = "分组结果公示";
    public static final String STAGE_INTERUPT = "中断答题中";
    public static final String STAGE_INTERUPT_RESULT = "中断答题结果公示";
    /**
     * Pre-class race phases kept in race_state. NONE means no race is running. PREPARE is the
     * countdown before exercises, RACING is answering and RESULT is showing one race's result.
     * ALL_RESULT is set only after the last race's timer finishes. isForceFullScreen treats RACING
     * and RESULT as forced fullscreen.
     */
    public static final int RACE_STATE_NONE = 0;
    public static final int RACE_STATE_PREPARE = 1;
    public static final int RACE_STATE_RACING = 2;
    public static final int RACE_STATE_RESULT = 3;
    private static final int RACE_STATE_ALL_RESULT = 4;

    /**
     * Overlay fragment in main_frame holding the control bar, chat input and QR code.
     * setInputEnable, setInputHint and the fullscreen branch of resetInput call it without a null
     * check, so they rely on init step 1 having created it first.
     */
    private MainFragment mainFragment;
    /**
     * IM panel in im_frame. It is created only when hasIM and hasLandScreen() both hold, so it
     * stays null on devices without a landscape layout; every caller checks it.
     */
    private MainImFragment mainImFragment;
    /**
     * Content box whose ConstraintLayout params portScreenAnim, landScreenAnim and fullScreenAnim
     * rewrite to move between the three screen modes.
     */
    private ViewGroup contentLayout;
    private View tabLayout;
    private ViewGroup rootLayout;
    private ViewGroup userSelectLayout;
    private ViewGroup liveLayout;
    /**
     * Camera frame. It is repositioned with contentLayout on every mode change and hidden for
     * school instructors in landscape and fullscreen.
     */
    private ViewGroup cameraLayout;
    private ViewGroup imLayout;
    private ViewGroup questionsClassmatesLayout;
    /**
     * Draggable button that opens the panel of zjHelper. checkShowZJ decides its visibility, and
     * the layout methods re-anchor it and call reset() on every mode change.
     */
    private DragView zjBtn;
    private TextView tipsView;
    private ZJHelper zjHelper;

    /**
     * Fragment in live_frame for the current non-video stage: prepare, preview, hong bao,
     * grouping, homework, replay, pause or the race plugin. Video and rest stages remove it and
     * set it to null, so forwarding methods null-check it.
     */
    private BaseFragment liveFragment;
    /**
     * Player in video_frame. It is created lazily from first_video or the stage content, replaced
     * when the line or player changes, and removed (set to null) when a hong bao stage starts.
     */
    private VideoFragment videoFragment;
    /**
     * Camera preview. initCamera creates it at most once, and destroyCamera removes it on phones
     * when hong bao starts.
     */
    private CameraFragment cameraFragment;
    private QuestionsClassmatesFragment questionsClassmatesFragment;
    /**
     * User picker in user_select_frame. It is created on the first showUserSelector and only reset
     * on later shows.
     */
    private SelectUserFragment selectUserFragment;
    public ViewStub exercise_analyse_frame;
    /**
     * Top-layer fragment in fullscreen_frame: interrupt exercises, hong bao, or race exercise and
     * result plugins. Engine callbacks, race ticks and number keys are forwarded only to this
     * fragment.
     */
    private BaseFragment fullscreenFragment;
    private ImageView mainBgView;


    private TvPlayFragment tvPlayFragment;

    private static final String TAG = "WangXiaoActivity";
    private static final int WS_RETRY_NUM = 1;
    /**
     * Handler message codes handled in handleMessage. Each delayed use removes any pending copy
     * first, so only one of each code is queued.
     */
    private static final int MSG_PING_TIMEOUT = 101;
    private static final int MSG_INIT = 102;
    private static final int MSG_BACK_PRESS = 104;
    private static final int MSG_HIDE_TIPS = 105;
    private static final int MSG_HIDE_SCORE_EXPLAIN = 106;
    private static final int MSG_RECONNECT = 107;
    private static final int MSG_NET_TRAFFIC = 108;
    private static final int MSG_FINISH = 109;
    /**
     * Ping period of setPingTimer: one ping every 10 s while connected.
     */
    private static final long PING_INTERVAL = 10 * 1000L;
    /**
     * Silence limit. Every incoming message re-posts MSG_PING_TIMEOUT this far ahead, so 30 s
     * without any server message at all triggers a silent reconnect through showError.
     */
    private static final long PONG_TIMEOUT = 30 * 1000L;

    /**
     * Bundle key under which the support library stores saved fragment state. onCreate puts null
     * there so a recreated activity does not restore old fragments and instead builds its own
     * through init.
     */
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private ViewGroup evaluateLayout;
    private ViewStub vsEvaluate;
    private ChangeLineHelper changeLineHelper;
    private TextView classCodeView;
    private FrameLayout viewCountDownLayout;
    private ImageView ivLiftCardTips;//举牌结果提示图片
    /**
     * Countdown digit drawables for the values 1 to 10, indexed by time - 1 in showCountDownTime;
     * for example, time 3 shows entry 2.
     */
    private final static int[] COUNT_DOWN_NUMBER = {R.drawable.wx_hongbao_count_down_1,
            R.drawable.wx_hongbao_count_down_2, R.drawable.wx_hongbao_count_down_3,
            R.drawable.wx_hongbao_count_down_4, R.drawable.wx_hongbao_count_down_5,
            R.drawable.wx_hongbao_count_down_6, R.drawable.wx_hongbao_count_down_7,
            R.drawable.wx_hongbao_count_down_8, R.drawable.wx_hongbao_count_down_9,
            R.drawable.wx_hongbao_count_down_10};
    private ImageView ivCountDown;
    private TextView tvScoreExplain;

    private int tabPosition;
    private PageAdapter tabAdapter;

    /**
     * Set when showTips runs during an interrupt stage. The next video or rest stage then shows
     * the tip and clears the flag.
     */
    private boolean showTipsLater;
    /**
     * Video position in ms at the first handLiftCard call. It stays fixed afterwards, and the
     * lift-card checks use it so late joiners get no card.
     */
    private long enterTime;
    private InteruptResultBaseHelper interuptResultHelper;

    public void setTabPosition(int position) {
        tabPosition = position;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    private ImageView loadingBgView;
    private LottieAnimationView lottieAnimationView;

    private BaseNiceDialog baseNiceDialog;

    /**
     * Guards the lift card animation so only one plays at a time. The fade-out listener clears it
     * once alpha reaches 0.
     */
    private boolean isShowCard;

    private boolean isShareBitmapBuild;

    /**
     * The last full schedule. Partial schedule messages only patch this object, and most stage
     * logic reads stages and current_stage from it.
     */
    private Schedule schedule;
    List<PkResult> pkSummaryData;//中断答题结果

    /**
     * Debug switch. While it is false, stageChanged drops any stage whose index is lower than the
     * current one.
     */
    private boolean allowStageFallback;
    CenterImageSpan centerImageSpan;
    /**
     * Time of the last URL-based line switch. changeLine refuses manual switches within 10 s of
     * it.
     */
    private long changeLineTime;
    /**
     * Sum of max_duration over the video stages up to and including the first rest stage. For
     * example, video 1800000 plus rest 600000 gives 2400000. handLiftCard compares the video
     * position against it.
     */
    private long classTimeAfterRelaxStartAt;
    private TextView debugBtn;
    private TextView delayText;
    /**
     * Clock correction in ms, set from pongs, so that getCurrentTime gives the server's class time
     * instead of the local clock's.
     */
    private long delayTime;
    /**
     * Number of server "error" messages that carried text.
     */
    private int errorTimes;
    /**
     * Content of the first video or rest stage. The player for the preview and prepare stages is
     * built from it, and line checks read its url.
     */
    private Video first_video;
    /**
     * start_at of that first video or rest stage. getClassTime measures lesson time from it and
     * treats 0 as unknown.
     */
    private long first_video_start;
    private int fixTimes;
    /**
     * Face-detect focus value. It is seeded from the room user's face_detect_state in
     * initFirstStage and sent by uploadFaceStatus.
     */
    public long focus;
    public boolean hasGetAccess;
    /**
     * Reset on each websocket open and set when a schedule message arrives. It is one of the four
     * gates in initFirstStage.
     */
    private boolean hasSchedule;
    /**
     * Set while an exit dialog is open so repeated back presses are ignored. It is cleared when
     * the user chooses to stay.
     */
    private boolean isBackPressed;
    /**
     * sendWsMessage drops every outgoing message while this is false. It is set on open and
     * cleared by a non-reconnect error.
     */
    boolean isConnected;
    private boolean isEvaluateAnim;
    /**
     * Ensures face detection is launched at most once for this activity instance, whatever the
     * pref counter says.
     */
    private boolean isFaceDetect;
    /**
     * Becomes true during the first initFirstStage run, so preloading, tips, the ZJ check and
     * orientation subscribing are not repeated after reconnects.
     */
    private boolean isFirstTime;
    /**
     * Quick evaluation is shown at most once per activity instance; showEvaluate sets this.
     */
    private boolean isShowEvaluate;
    private boolean isTrial;
    private long lastTotalBytes;
    /**
     * Sum of max_duration over the interrupt and interrupt-result stages after the current stage,
     * recomputed on every stage switch by calLeftInterruptTime.
     */
    private long leftInterruptTime;
    /**
     * Set after the first stage init. From then on every screen mode change hides the guide and
     * re-checks it after 3 s.
     */
    private boolean mCanShowGuide;
    /**
     * Pending 3 s guide check from onScreenChanged. It is disposed before a new one starts, so
     * rapid rotations lead to a single check.
     */
    private Disposable mDisposable;
    private boolean needInitStage;//是否需要根据stage状态，切换场景等
    //是否需要上传日志的标志
    private boolean needUploadLog;
    /**
     * Last measured receive speed in KB/s from printNetSpeed.
     */
    private int netSpeed;
    private Disposable pingDisposable;
    /**
     * Count of pongs received. initFirstStage waits for at least one, and the poor-network tip
     * needs more than two.
     */
    private int pongReceived;
    /**
     * Subscription of the exercise preload stream. onDestroy cancels it.
     */
    private Subscription preloadDisposable;
    /**
     * Last countdown value from onRaceTimerTick, exposed by getRaceCountdown.
     */
    private int raceCountdown;
    /**
     * Difference in ms between the server's race clock and the local clock, computed in parseRace.
     */
    private long raceDelay;
    /**
     * Race results by race index, sized by races.total. getRaceResult fills each slot when its
     * result arrives.
     */
    private Races.Result[] raceResults;
    private long raceTimestamp;
    private Races races;
    /**
     * Reconnect back-off in ms. It grows in delayReconnect and is reset to 0 when a socket opens.
     */
    private long reconnectDelayTime;
    /**
     * One-shot request read and cleared by the next changeLayout, so a landscape switch triggered
     * from changeFullscreen goes straight to fullscreen.
     */
    private boolean shouldFullscreen;
    private Spinner spinner;
    /**
     * userPresent value taken at the start of a lift-card window. The increase over it at the
     * check point measures presence during the window.
     */
    private long presenceBaseline;
    /**
     * Set after the first clock sync from a pong. After that, a pong only changes delayTime when
     * its delay looks inconsistent.
     */
    boolean timeChecked;
    /**
     * Whether the player uses the system download cache. It starts as isOtt and is changed by line
     * switches.
     */
    public boolean useSysCache;
    public long userPresent;
    /**
     * Start offset in ms for the lift-card windows. It is 0 until the video passes
     * classTimeAfterRelaxStartAt, then set once to that value plus 8000.
     */
    private long videoAfterRelaxStartAt;
    private ScalableVideoView vv_loading;
    /**
     * Set on the first successful open. From then on every socket error reconnects instead of
     * counting retries.
     */
    boolean isConnectSuccess = false;
    /**
     * Failed connects before any success. One retry is allowed, after which handleWsError gives up
     * with an exit dialog.
     */
    private int currentWsRetryCount = 0;
    private boolean isUserSelectShow = false;
    /**
     * Queue of flower_to_user payloads. flowerRunnable displays them one at a time, 500 ms apart.
     */
    private List<JsonObject> flowerInfoList = new ArrayList<>();
    /**
     * Index into races.races of the race being watched, or -1 when none is selected. parseRaces,
     * parseRace and onRaceTimerFinished move it.
     */
    private int currentRaceIndex = -1;
    private int race_state = RACE_STATE_NONE;//竞赛状态
    /**
     * Evaluation item selected last, or -1 for none. It is used to rebind the old item so its
     * highlight is cleared.
     */
    private int evaluatePosition = -1;
    /**
     * Request code used to recognise the face detection result in onActivityResult.
     */
    private int FaceDetectRequestCode = 32;

    //非强制全屏时解除屏幕方向锁定
    /**
     * Unlocks the screen orientation, unless forced fullscreen is on, in which case it stays
     * locked.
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

    //依次取出排队的送花消息并展示
    private Runnable flowerRunnable = new Runnable() {
        @Override
        public void run() {
            // Takes the oldest queued flower, shows it in IM and as danmu, then re-posts itself
            // through handleFlowerDelay, so a burst of N flowers shows one every 500 ms. If the
            // room or either user is missing it returns without re-posting, and the rest of the
            // queue waits until the next flower message arrives.
            if (flowerInfoList.size() > 0) {
                JsonObject object = flowerInfoList.get(0);
                flowerInfoList.remove(0);
                long targetUserId = object.get("target_user_id").getAsLong();
                long fromUserId = object.get("from_user_id").getAsLong();
                int count = object.get("count").getAsInt();
                if (room == null) {
                    return;
                }
                Room.User targetUser = room.getUser(targetUserId);
                Room.User fromUser = room.getUser(fromUserId);
                if (targetUser == null || fromUser == null) {
                    return;
                }
                addFlowerMsgForIm(targetUser, fromUser, count);
                showDanmuOnFlower(targetUser, fromUser, count);
                handleFlowerDelay();
            }
        }
    };

    public Schedule getScheduleData() {
        return schedule;
    }

    public List<PkResult> getPkSummaryData() {
        return pkSummaryData;
    }

    /**
     * Reads launch extras. start_time falls back to the current time when the parsed start_at is
     * 0. Every http_urls key must be present: the first missing one throws, is logged, and leaves
     * the later keys unset until a room message supplies room.links.
     */
    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        //是否使用缓存,ott默认使用缓存
        useSysCache = isOtt;

        ws_url = intent.getStringExtra("ws_url");
        race_url = intent.getStringExtra("race_url");
        PreferenceUtil.setSharePref(this, "wx_ws_url", ws_url);
        start_time = Utils.parseServerTime(intent.getStringExtra("start_at"));
        // start_time is the origin of getCurrentTime, so a 0 here would make class time equal to
        // the epoch time.
        if (start_time == 0) {
            start_time = System.currentTimeMillis();
        }

        im_group_id = intent.getStringExtra("im_group_id");
        String http_urls_str = intent.getStringExtra("http_urls");

        isTrial = intent.getBooleanExtra("is_trial", false);

        // The keys are read in a fixed order, so a missing "survey" key, for example, leaves
        // "survey" and "reward_task" unset while the earlier keys are already stored.
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(http_urls_str).getAsJsonObject();
            http_urls.put("pk_info", jsonObject.get("pk_info").getAsString());
            http_urls.put("class_score", jsonObject.get("class_score").getAsString());
            http_urls.put("exercises_review", jsonObject.get("exercises_review").getAsString());
            http_urls.put("next_lesson", jsonObject.get("next_lesson").getAsString());
            http_urls.put("exercise", jsonObject.get("exercise").getAsString());
            http_urls.put("survey", jsonObject.get("survey").getAsString());
            http_urls.put("reward_task", jsonObject.get("reward_task").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            log("解析http_urls出错:" + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state makes super.onCreate start with no restored fragments;
        // the fragments are rebuilt by init and the stage logic instead.
        if (null != savedInstanceState) {
            savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
        }
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole class and routes the volume keys to the music
        // stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDarkStatusIcon(true);
        setContentView(R.layout.activity_wang_xiao);
        mainBgView = findViewById(R.id.main_bg);
        liveLayout = findViewById(R.id.live_frame);
        contentLayout = findViewById(R.id.content_layout);
        cameraLayout = findViewById(R.id.camera_frame);
        imLayout = findViewById(R.id.im_frame);
        questionsClassmatesLayout = findViewById(R.id.questions_classmates_frame);
        ViewStub viewStub = findViewById(R.id.vs_layout_zj);
        zjBtn = findViewById(R.id.zj_btn);
        zjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjHelper.showZJ();
            }
        });
        zjHelper = new ZJHelper(this, viewStub);
        rootLayout = findViewById(R.id.root_layout);
        userSelectLayout = findViewById(R.id.user_select_frame);
        // The danmu view is only inflated outside forced fullscreen, and every danmu method below
        // returns early under the same flag, so DanMuHelper is never used unbound.
        if (!forceFullscreen) {
            ViewStub vsDanmu = findViewById(R.id.vs_danmu);
            DanmakuView danmuView = (DanmakuView) vsDanmu.inflate();
            DanMuHelper.getInstance().bind(danmuView);
        }
        tipsView = findViewById(R.id.tips_text);
        classCodeView = findViewById(R.id.class_code);
        tvScoreExplain = findViewById(R.id.tvScoreExplain);
        changeLineHelper = new ChangeLineHelper(this);
        exercise_analyse_frame=findViewById(R.id.exercise_analyse_frame);

        ViewStub resultStub = findViewById(R.id.interrupt_result_frame);

        // Non-school users get a random layout type from nextInt(2), that is 0 or 1, on each
        // launch; school instructors always get TYPE_SCHOOL.
        int resultLayoutType = !isSchoolInstructor ? new Random().nextInt(2) : InteruptResultBaseHelper.TYPE_SCHOOL;
        interuptResultHelper = new InteruptResultBaseHelper(this, resultStub, resultLayoutType);
        ivLiftCardTips = findViewById(R.id.iv_lift_card_tips);
        lottieAnimationView = findViewById(R.id.lottie_layer_name);
        log(">>>>>网校进入");

        // init starts the delayed MSG_INIT sequence, while the welcome sound and net speed
        // sampling start right away.
        init();
        playWelcome();
        printNetSpeed();

        // On OTT devices usage is sampled every 5000 ms until onDestroy stops it.
        if (isOtt) {
            UsagePrinter.getInstance().init(this, 5000L);
            UsagePrinter.getInstance().start();
        }
    }

    /**
     * Only below API 23 is audio probed, on an io thread: audioPermission becomes true when
     * testAudio returns a positive value and false if initialisation throws a RuntimeException. On
     * newer versions this method leaves audioPermission untouched.
     */
    private void checkAudioPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> e) throws Exception {
                    try {
                        initAudioUtil(null);
                        audioPermission = testAudio() > 0;
                    } catch (RuntimeException eV) {
                        audioPermission = false;
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Shows the looping loading video, wires the debug controls, applies the layout for the
     * current orientation, then schedules init step 1 after 200 ms.
     */
    private void init() {
        addWxLoading();
        initDebug();
        changeLayout(isPortrait());
        sendInitMessage(1, 200);
        centerImageSpan = new CenterImageSpan(this, R.drawable.wx_countdown_icon);
    }

    /**
     * The step number travels in arg1 of MSG_INIT, and handleMessage passes it to
     * handleInitMessage.
     */
    private void sendInitMessage(int step, long delay) {
        Message obtain = handler.obtainMessage(MSG_INIT, step, 0);
        handler.sendMessageDelayed(obtain, delay);
    }

    /**
     * Runs three start-up steps spaced by handler delays. Step 1 builds the overlay fragment,
     * background, portrait tabs and IM panel. Step 2, 500 ms later, checks the network and opens
     * the websocket. Step 3, 1 s after that, starts the engine except on OTT. Without a network,
     * step 2 shows a dialog and returns, so step 3 is never scheduled.
     */
    private void handleInitMessage(final int msg) {
        if (msg == 1) {
            initMainFrame();
            if (!forceFullscreen) {
                mainBgView.setVisibility(View.VISIBLE);
                mainBgView.setImageResource(R.drawable.wx_main_bg);
                if (!isSchoolInstructor) {
                    initPortraitTab();
                }
            }
            // The IM panel only exists on devices that have a landscape layout and when IM is
            // enabled.
            if (hasIM && hasLandScreen()) {
                initMainImFrame();
            }
            sendInitMessage(2, 500);
        } else if (msg == 2) {
            if (!NetworkUtil.isNetworkConnected(this)) {
                showDialog("提示", "没有网络，请检查网络连接", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return;
            }
            // On mobile data the socket opens only after the user taps continue, but initDanmu and
            // step 3 still run while the dialog is open.
            if (!isOtt && NetworkUtil.isMobile(this)) {
                showDialog("正在用手机网络在线上课", "继续观看将消耗手机流量", "继续", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWs();
                    }
                }, "退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                startWs();
            }
            // IM login waits for the websocket's welcome (the IM user id is welcome.id).
            initDanmu();
            sendInitMessage(3, 1000);
        } else if (msg == 3) {
            if (!isOtt) {
                initEngine();
            }
        }
    }

    /**
     * Puts a full-size background image and a looping raw video on top of rootLayout, both
     * constrained to all four edges. If the raw video fails to prepare, the exception is printed
     * and the views are still added.
     */
    private void addWxLoading() {
        vv_loading = new ScalableVideoView(this);
        try {
            vv_loading.setRawData(R.raw.wx_loading);
            vv_loading.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        vv_loading.setScalableType(ScalableType.CENTER_CROP);
        vv_loading.setLooping(true);
        vv_loading.start();
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        params.leftToLeft = rootLayout.getId();
        params.rightToRight = rootLayout.getId();
        params.topToTop = rootLayout.getId();
        params.bottomToBottom = rootLayout.getId();

        loadingBgView = new ImageView(this);
        loadingBgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadingBgView.setImageResource(R.drawable.wx_loading_bg);
        rootLayout.addView(loadingBgView, params);
        rootLayout.addView(vv_loading, params);
    }

    /**
     * The null check makes repeated calls harmless. It runs on the first stage init, on socket
     * close, fail and error, and in onDestroy.
     */
    private void removeWxLoading() {
        if (vv_loading != null) {
            vv_loading.stop();
            vv_loading.release();
            rootLayout.removeView(loadingBgView);
            rootLayout.removeView(vv_loading);
            loadingBgView = null;
            vv_loading = null;
        }
    }

    /**
     * Reuses the open loading dialog when there is one; otherwise opens a cancelable one whose
     * cancel ends the activity.
     */
    private void updateLoading(String msg) {
        if (getLoadingDialog() != null) {
            updateProgress(msg);
        } else {
            showCancelableProgress(msg, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
    }

    /**
     * In DEBUG builds this shows the stage spinner and a button that flips allowStageFallback and
     * updates its own label.
     */
    private void initDebug() {
        delayText = findViewById(R.id.delay_text);
        debugBtn = findViewById(R.id.debug_btn);
        spinner = findViewById(R.id.spinner);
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

    /**
     * The button appears only when the local user (welcome.id) is an instructor in the room, and
     * never in forced fullscreen or for school instructors. The local user must be present in
     * room.users, because getUser's result is used directly.
     */
    private void checkShowZJ() {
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

    /**
     * Inflates the portrait tab pager once; the tabLayout check keeps later calls from inflating
     * again. The page listener refreshes IM on page 2, resets the chat input on every page change,
     * and once a lesson is known shows the flower guide on page 2 and the teacher guide on page 1.
     */
    private void initPortraitTab() {
        ViewStub tabVs = findViewById(R.id.tab_frame_vs);
        if (tabLayout != null) {
            return;
        }
        tabLayout = tabVs.inflate();
        // Built at start in any orientation, but shown only in portrait (mode 0), as the layout changes set it.
        tabLayout.setVisibility(screenMode == MODE_PORTRAIT ? View.VISIBLE : View.GONE);
        SlidingTabLayout tabs = findViewById(R.id.tabs);
        final ViewPager tabVp = findViewById(R.id.tab_vp);
        // Keeps up to three pages on each side of the current one attached to the pager.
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
                TabImFragment imFragment = tabAdapter.getImFragment();
                if (i == 2 && imFragment != null) {
                    imFragment.updateImUi();
                }
                if (imFragment != null) {
                    imFragment.resetInput();
                }
                setTabPosition(i);
                // A failure while showing a guide is caught and printed, so it cannot break tab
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

    /**
     * Skipped without a camera, on old devices and on OTT; at most one camera fragment exists at a
     * time. Face detecting starts on only when the current stage is the video stage.
     */
    private void initCamera() {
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

    /**
     * School instructors get this panel where other users get the camera. It is created once and
     * kept.
     */
    private void initQuestionsClassmates() {
        if (questionsClassmatesFragment != null) {
            return;
        }
        questionsClassmatesFragment = QuestionsClassmatesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.questions_classmates_frame, questionsClassmatesFragment).
                commitAllowingStateLoss();
    }

    /**
     * Removes the camera fragment and clears the field so a later initCamera can create a fresh
     * one.
     */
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

    /**
     * Starts the camera 500 ms later and re-checks the field then, since destroyCamera may have
     * cleared it in between.
     */
    public void startCamera() {
        if (cameraFragment == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraFragment != null) {
                    cameraFragment.startCamera();
                }
            }
        }, 500);
    }

    /**
     * Face detection runs only during the video stage; stageChanged calls this on every stage
     * switch.
     */
    private void notifyVideoState(String stageName) {
        if (cameraFragment == null) {
            return;
        }
        cameraFragment.setFaceDetecting(TextUtils.equals(stageName, "视频授课"));
    }

    /**
     * Stops timers, long polling and all pending handler work before deciding on log upload. If a
     * cached video size mismatch was found, logs are uploaded with a description; otherwise at
     * most once an hour, tracked by upload_log_time. For example, an upload 30 minutes earlier
     * means none this time.
     */
    @Override
    protected void onDestroy() {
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
        // Removing every callback drops pending init steps, reconnects, flower displays and finish
        // messages, so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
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
        // Closes the line picker and re-applies the layout for the new orientation.
        Logger.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (changeLineHelper != null) {
            changeLineHelper.dismiss();
        }
        changeLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Slides the tip in from the left unless the device is old. OTT never shows tips.
     */
    public void showTipsView(String tips) {
        if (isOtt) {
            return;
        }
        tipsView.setText(tips);
        if (tipsView.getVisibility() != View.VISIBLE) {
            if (!isOldDevice()) {
                TransitionSet transitionSet = new TransitionSet();
                transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(tipsView));
                TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), transitionSet);
            }
            tipsView.setVisibility(View.VISIBLE);
        }
        // MSG_HIDE_TIPS hides the tips; removing the pending one first restarts the 2 s timer on
        // every new tip.
        handler.removeMessages(MSG_HIDE_TIPS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_TIPS, 2 * 1000);
    }

    /**
     * Slides the tip out to the right after a 2 s start delay; it is skipped when the tip is
     * already gone.
     */
    private void hideTipsView() {
        if (tipsView.getVisibility() == View.GONE) {
            return;
        }
        if (!isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(tipsView).setStartDelay(2000));
            TransitionManager.beginDelayedTransition((ViewGroup) tipsView.getParent(), transitionSet);
        }
        tipsView.setVisibility(View.GONE);
    }

    /**
     * Runs on every screen mode change: closes the input, hides the user picker and posts
     * ScreenChangedEvent. Once guides are enabled, it also hides the current guide and re-checks
     * it 3 s later.
     */
    private void onScreenChanged() {
        if (mainFragment != null) {
            mainFragment.resetInput();
        }
        hideUserSelector();
        notifyScreenChanged();
        if (mCanShowGuide) {
            GuideHelper.hideGuide();
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            mDisposable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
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

    /**
     * School instructors keep their status bar state, and the root padding is left unchanged for
     * them too.
     */
    @Override
    public void showStatusBar(boolean show) {
        if (!isSchoolInstructor) {
            super.showStatusBar(show);
            showStatusBarPadding(show);
        }

    }

    /**
     * Top padding equal to the status bar height keeps content from sitting under a visible status
     * bar; 0 when the bar is hidden.
     */
    private void showStatusBarPadding(boolean show) {
        if (show) {
            rootLayout.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Portrait always maps to MODE_PORTRAIT. Landscape becomes MODE_FULLSCREEN when fullscreen is
     * forced, when shouldFullscreen was set, or on any phone. Only tablets get MODE_LANDSCRAPE,
     * which also creates the side camera or, for school instructors, the classmates panel.
     */
    private void changeLayout(boolean isPortrait) {
        if (isPortrait) {
            setScreenMode(MODE_PORTRAIT);
            showStatusBar(true);
            portScreenAnim();
        } else {
            if (forceFullscreen || shouldFullscreen || !WxUtils.isTablet(this)) {
                showStatusBar(false);
                setScreenMode(MODE_FULLSCREEN);
                fullScreenAnim(true);
            } else {//判断是否为平板
                showStatusBar(true);
                setScreenMode(MODE_LANDSCRAPE);
                landScreenAnim(true);
                if (isSchoolInstructor) {
                    initQuestionsClassmates();
                } else {
                    initCamera();
                }
            }
        }
        shouldFullscreen = false;
    }

    /**
     * Cycles the modes. From fullscreen: tablets and school instructors go to landscape in place,
     * other devices rotate to portrait. From portrait the device rotates to landscape, and phones
     * are flagged for fullscreen. From landscape: fullscreen without rotation. Each rotation locks
     * orientation and unlocks 2 s later through unLockScreenRunnable.
     */
    @Override
    public void changeFullscreen() {
        if (screenMode == MODE_FULLSCREEN) {
            if (WxUtils.isTablet(this) || isSchoolInstructor) {
                showStatusBar(true);
                setScreenMode(MODE_LANDSCRAPE);
                landScreenAnim(false);
            } else {
                setPortrait();
                lockScreen(true);
                // The pending unlock is replaced rather than queued, so quick toggles unlock 2 s
                // after the last one.
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            }
        } else if (screenMode == MODE_PORTRAIT) {
            if (WxUtils.isTablet(this)) {
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            } else {
                shouldFullscreen = true;
                setLandScrape();
                lockScreen(true);
                handler.removeCallbacks(unLockScreenRunnable);
                handler.postDelayed(unLockScreenRunnable, 2000L);
            }
        } else {
            showStatusBar(false);
            setScreenMode(MODE_FULLSCREEN);
            fullScreenAnim(false);
        }
    }

    /**
     * True in forced fullscreen mode, during race exercises and race results, and in both
     * interrupt stages. The back-press handling and unLockScreenRunnable use it to keep fullscreen
     * and the orientation lock.
     */
    private boolean isForceFullScreen() {
        return forceFullscreen || race_state == RACE_STATE_RACING || race_state == RACE_STATE_RESULT
                || isCurrentStage("中断答题中") || isCurrentStage("中断答题结果公示");
    }

    /**
     * Portrait layout. The content is 16:9 across the top; -1 is ConstraintLayout's UNSET and 0
     * its PARENT_ID. The camera is 4:3, anchored to a guideline and the content's bottom. The ZJ
     * button sits at the bottom right. Side panels are hidden and the tabs shown.
     */
    private void portScreenAnim() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.dimensionRatio = "16:9";
        layoutParams.topToTop = 0;
        layoutParams.bottomToBottom = -1;
        layoutParams.rightToRight = 0;
        contentLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.dimensionRatio = "4:3";
        layoutParams.topToTop = -1;
        layoutParams.leftToLeft = R.id.v_guideline_camera1;
        layoutParams.leftToRight = -1;
        layoutParams.bottomToBottom = R.id.content_layout;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.leftToLeft = -1;
        layoutParams.rightToRight = 0;
        layoutParams.bottomToBottom = 0;
        zjBtn.setLayoutParams(layoutParams);
        zjBtn.reset();

        imLayout.setVisibility(View.GONE);
        questionsClassmatesLayout.setVisibility(View.GONE);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Tablet landscape layout. The content is 16:9 and bounded by guidelines, and the camera is
     * 16:9 to its right. Bounds transitions run only when switching at runtime (isInit false) on
     * devices that are not old.
     */
    private void landScreenAnim(boolean isInit) {
        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new ChangeBounds());
            TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.dimensionRatio = "16:9";
        layoutParams.topToTop = R.id.h_guideline1;
        layoutParams.bottomToBottom = -1;
        layoutParams.rightToRight = R.id.v_guideline1;
        contentLayout.setLayoutParams(layoutParams);

        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new ChangeBounds());
            TransitionManager.beginDelayedTransition(cameraLayout, transitionSet);
        }
        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.dimensionRatio = "16:9";
        layoutParams.topToTop = R.id.content_layout;
        layoutParams.leftToRight = R.id.content_layout;
        layoutParams.leftToLeft = -1;
        layoutParams.bottomToBottom = -1;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.leftToLeft = 0;
        layoutParams.rightToRight = -1;
        layoutParams.bottomToBottom = R.id.content_layout;
        zjBtn.setLayoutParams(layoutParams);
        zjBtn.reset();

        // School instructors see the classmates panel instead of the camera and IM panels.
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

    /**
     * Fullscreen layout. The content fills the parent with no ratio, and the camera returns to a
     * 4:3 inset anchored to the content's bottom. Bounds transitions run only for runtime switches
     * on devices that are not old.
     */
    private void fullScreenAnim(boolean isInit) {
        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new ChangeBounds());
            TransitionManager.beginDelayedTransition(contentLayout, transitionSet);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.dimensionRatio = null;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        contentLayout.setLayoutParams(layoutParams);

        if (!isInit && !isOldDevice()) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new ChangeBounds());
            TransitionManager.beginDelayedTransition(cameraLayout, transitionSet);
        }
        layoutParams = (ConstraintLayout.LayoutParams) cameraLayout.getLayoutParams();
        layoutParams.dimensionRatio = "4:3";
        layoutParams.topToTop = -1;
        layoutParams.leftToLeft = R.id.v_guideline_camera1;
        layoutParams.leftToRight = -1;
        layoutParams.bottomToBottom = R.id.content_layout;
        cameraLayout.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) zjBtn.getLayoutParams();
        layoutParams.leftToLeft = 0;
        layoutParams.rightToRight = -1;
        layoutParams.bottomToBottom = R.id.content_layout;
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

    /**
     * Every mode change goes through here, so onScreenChanged and its ScreenChangedEvent follow
     * each layout switch.
     */
    @Override
    protected void setScreenMode(int screenMode) {
        super.setScreenMode(screenMode);
        onScreenChanged();
    }

    @Override
    public void onBackPressed() {
        GuideHelper.hideGuide();
        // Back handling is deferred 100 ms as MSG_BACK_PRESS; a repeated press replaces the pending
        // one instead of queuing twice.
        handler.removeMessages(MSG_BACK_PRESS);
        Message message = handler.obtainMessage(MSG_BACK_PRESS);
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

    /**
     * After each sent message: closes the input, refreshes IM, then disables every chat input for
     * 5000 ms. Each RxTimerUtil tick puts the remaining seconds into the hint, and onFinish
     * re-enables input and restores the default hint.
     */
    private void setImLimit() {
        resetInput();
        refreshIm(true, false, false);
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
     * Asks the input owner of the current mode to close an open input and returns its answer. True
     * means something was closed, and handleBackPress then consumes the press. The fullscreen
     * branch needs mainFragment to exist.
     */
    protected boolean resetInput() {
        if (getScreenMode() == MODE_LANDSCRAPE && mainImFragment != null) {
            return mainImFragment.resetInput();
        } else if (getScreenMode() == MODE_PORTRAIT && tabAdapter != null) {
            TabImFragment imFragment = tabAdapter.getImFragment();
            if (imFragment != null) {
                return imFragment.resetInput();
            }
        } else if (getScreenMode() == MODE_FULLSCREEN) {
            return mainFragment.resetInput();
        }
        return false;
    }

    /**
     * Applies to every existing input, not just the visible one, so switching modes during the
     * cooldown still leaves input disabled.
     */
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

    /**
     * Scrolls tab 0 to its start before returning its view. The casts require tab 0 to be a
     * TabPointFragment, and in getTeacherView tab 1 a TabLessonFragment; null before the tabs
     * exist.
     */
    public View getSchoolmateView() {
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

    /**
     * Returns true for this activity's own codes and passes the rest to the base class.
     * MSG_RECONNECT retries only with a network, otherwise it re-schedules with the current delay
     * unchanged.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PING_TIMEOUT:
                showError("长时间未收到服务器响应，正在重新连接...", true);
                return true;
            case MSG_INIT:
                handleInitMessage(msg.arg1);
                return true;
            case MSG_BACK_PRESS:
                handleBackPress();
                return true;
            case MSG_HIDE_TIPS:
                hideTipsView();
                return true;
            case MSG_HIDE_SCORE_EXPLAIN:
                hideScoreExplain();
                return true;
            case MSG_RECONNECT:
                if (NetworkUtil.isNetworkConnected(this)) {
                    log("重连中...");
                    startWs();
                } else {
                    delayReconnect(false);
                }
                return true;
            case MSG_NET_TRAFFIC:
                printNetSpeed();
                return true;
            case MSG_FINISH:
                finish();
                return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Samples total received bytes every 4 s. The delta divided by 4096 (4 s times 1024) gives
     * KB/s; for example, 409600 bytes gives 100. The first sample only sets the baseline. If the
     * platform reports UNSUPPORTED, sampling stops for good.
     */
    private void printNetSpeed() {
        long totalBytes = TrafficStats.getTotalRxBytes();//总的接受字节，包括Mobile和WiFi等
        if (totalBytes != TrafficStats.UNSUPPORTED) {
            if (lastTotalBytes != 0) {
                netSpeed = (int) (totalBytes - lastTotalBytes)/4096;
                log("net speed: " + netSpeed + "k/s");
            }
            lastTotalBytes = totalBytes;
            handler.sendEmptyMessageDelayed(MSG_NET_TRAFFIC, 4000);
        }
    }

    /**
     * Back handling runs in this order: ignore while an exit dialog is open, close an open input,
     * leave non-forced fullscreen, close the user picker, ignore before the first stage. Only then
     * does it show the exit flow, which varies for school instructors, trial users and each stage.
     */
    private void handleBackPress() {
        Logger.d("handleBackPress");
        if (isBackPressed) {
            return;
        }
        if (resetInput()) {
            return;
        }
        if (screenMode == MODE_FULLSCREEN && !isControlBarLocked() && !isForceFullScreen()) {
            changeFullscreen();
            return;
        }
        if (isUserSelectShow) {
            hideUserSelector();
            return;
        }
        if (currentStage == null) {
            return;
        }
        isBackPressed = true;
        String title = isOtt?"温馨提示":"是否确认退出教室";
        if (isSchoolInstructor) {
            // School instructors leave at once in the preparing and replay stages; in other stages
            // they are asked whether to end the class.
            if ("回放制作中".equals(currentStage.name) || "课程准备中".equals(currentStage.name)) {
                postLeaveRoom();
                finish();
            } else {
                String time = WxUtils.format("您%s开启的课程“%s”，已上课%s，确认需要结束课程吗？",
                        WxUtils.formatTime(start_time), room.cls.class_name, WxUtils.makeTimeString((int) (getClassTime()/1000)));
                showDialog(title, time, "结束课程", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ending the class sends enter_stage for the 数据保存中 stage and then for the
                        // stage two places after it, then finishes without waiting for replies.
                        for (Schedule.Stage stage : schedule.stages) {
                            if (stage.name.equals("数据保存中")) {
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
        // Picks the dialog text and button labels by stage; stages not listed get the generic
        // in-class warning.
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
        // Trial users leave freely during replay. Otherwise they are warned that re-entering
        // restarts the course.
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
            // The labels are swapped here: the first button, labelled cancelText, keeps the user
            // in class, and the second leaves.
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

    /**
     * Posts leave_room with up to 3 retries. The result is only logged, and callers finish the
     * activity without waiting. room must be non-null here.
     */
    private void postLeaveRoom() {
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

    /**
     * Resets the back-off, marks that the stage must be re-initialised, starts the 10 s ping timer
     * with an immediate ping, and arms the 30 s watchdog. It then asks for the schedule, without
     * content if one is already held, and for the room only if none has arrived yet. hasSchedule
     * is cleared so initFirstStage waits for the fresh schedule.
     */
    @Override
    protected void handleWsOpen(String uri) {
        super.handleWsOpen(uri);
        reconnectDelayTime = 0;
        needInitStage = true;
        isConnected = true;
        isConnectSuccess = true;
        setPingTimer();
        sendPing();
        // watchdog: reconnect if the server stays silent for 30s
        Message msg = handler.obtainMessage(MSG_PING_TIMEOUT);
        handler.sendMessageDelayed(msg, PONG_TIMEOUT);
        hasSchedule = false;
        getSchedule(schedule != null);
        if (room == null) {
            getRoom();
        }
    }

    /**
     * Wraps data, which must already be JSON text, as {"type":…,"data":…}; null data becomes {}.
     * For example, get_room gives {"type":"get_room","data":{}}. Messages are dropped silently
     * while not connected.
     */
    private void sendWsMessage(String type, String data) {
        if (!isConnected) {
            return;
        }
        String msg = "{\"type\":\"%s\",\"data\":%s}";
        msg = String.format(msg, type, data == null ? "{}" : data);
        WsHelper.getInstance().sendWsMessage(msg);
    }

    /**
     * Cancels any earlier timer first, so only one ping interval runs. Pings are sent from a
     * new-thread scheduler, not the main thread.
     */
    private void setPingTimer() {
        stopPingTimer();
        Observable.interval(PING_INTERVAL, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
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

    /**
     * Both paths stop pings and the watchdog. With reconnect the socket is closed and a retry
     * scheduled with a growing delay. Without it the class is treated as over for this device: it
     * marks disconnected, stops the stage timer, posts WsErrorEvent, and either finishes (invited
     * users) or shows an exit dialog.
     */
    private void showError(String error, boolean reconnect) {
        stopPingTimer();
        handler.removeMessages(MSG_PING_TIMEOUT);
        if (reconnect) {
            stopWs();
            Logger.d("静默重连: " + error);
            delayReconnect(true);
        } else {
            Logger.d("showError: " + error);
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
     * Adds a random 5 to 9 s while the delay is under 30 s; for example, 0 → 7000 → 13000, and the
     * delay can reach at most 38000 before growth stops. With needPlus false (no network yet) the
     * same delay is reused.
     */
    private void delayReconnect(boolean needPlus){
        handler.removeMessages(MSG_RECONNECT);
        if (needPlus && reconnectDelayTime < 30000) {
            reconnectDelayTime += randomTime();
        }
        Logger.d("delay " + reconnectDelayTime + "ms 后重连...");
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, reconnectDelayTime);
    }

    /**
     * nextInt(5) gives 0 to 4, so the result is 5000 to 9000 ms in whole seconds.
     */
    private static long randomTime() {
        return (new Random().nextInt(5)+5) * 1000;
    }

    /**
     * Close codes 3001 to 3007 end the session with a dialog. 3008 to 3010 and any unknown code
     * reconnect silently. OTT and answer_model users get plainer texts for 3003 and 3006.
     */
    @Override
    protected void handleWsClose(int code, String reason) {
        super.handleWsClose(code, reason);
        removeWxLoading();
        String text;
        boolean reconnect = false;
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

    /**
     * After any successful connection every error reconnects. Before the first success one retry
     * is allowed, and the next error shows an exit dialog instead.
     */
    @Override
    protected void handleWsError(Throwable e) {
        super.handleWsError(e);
        removeWxLoading();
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
    }

    /**
     * A frame may hold one object or an array of objects; non-object array entries are skipped. An
     * exception from any handler is caught here, so in an array the remaining entries of that
     * frame are skipped.
     */
    @Override
    protected void handleWsMessage(String message) {
        super.handleWsMessage(message);
        try {
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(message);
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

    /**
     * Dispatches one server message by its "type" field. Every message, including "ping", re-arms
     * the 30 s timeout message MSG_PING_TIMEOUT, so any traffic counts as liveness. A missing
     * "type" or "data" field throws, except in "exercises_statistics", which checks them first.
     */
    private void handleJson(final JsonObject jsonObject) {
        String type = jsonObject.get("type").getAsString();
        log("处理Message: type=" + type);
        // Removing the pending MSG_PING_TIMEOUT before posting a new one keeps exactly one timeout
        // queued.
        // Without the removal, each message would add another 30 s timer and the oldest would fire
        // early.
        handler.removeMessages(MSG_PING_TIMEOUT);
        Message m = handler.obtainMessage(MSG_PING_TIMEOUT);
        handler.sendMessageDelayed(m, PONG_TIMEOUT);
        switch (type) {
        case "welcome":
            // welcome carries the local user's id. IM login waits for it and starts here when the
            // IM status is 0.
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            welcome = new Gson().fromJson(data, Welcome.class);
            if (hasIM && getImStatus() == 0) {
                loginIm();
            }
            break;
        // Clock sync. The server echoes its class timestamp and measured delay, and
        // net_delay_simple estimates one-way delay from the local class time. Example: timestamp
        // 100000, delay 200, local time 100300 gives (100300 - 99800) / 2 = 250. Once synced, a
        // pong with 0 ≤ delay ≤ 2 × 250 keeps delayTime. Otherwise delayTime is set so that
        // getCurrentTime equals timestamp + 250.
        case "pong": //回应心跳包
            pongReceived++;
            long timestamp = jsonObject.get("data").getAsJsonObject().get("timestamp").getAsLong();
            long net_delay = jsonObject.get("data").getAsJsonObject().get("delay").getAsLong();
            long net_delay_simple = (getCurrentTime() - (timestamp - net_delay)) / 2;
            if (net_delay >= 0 && net_delay <= 2 * net_delay_simple && timeChecked) {
                //ignore
            } else {
                delayTime = (timestamp + net_delay_simple) + start_time - System.currentTimeMillis();
                timeChecked = true;
            }
            int videoCacheProgress = videoFragment == null ? 0 : videoFragment.getDownloadPercent();
            String msg = WxUtils.format("delay: %d 网络延迟: %d 时钟延迟: %d 视频缓存：%d%%", net_delay, net_delay_simple, delayTime, videoCacheProgress);
            if (WxUtils.DEBUG) {
                delayText.setText(msg);
            }
            log(msg);
            // The poor-network tip needs more than two pongs, so early delays right after
            // connecting are ignored.
            if (pongReceived > 2 && net_delay > 2000) {
                showTipsView("当前网络较差，建议您移至网络良好的位置上课。");
            }
            // Each of pong, schedule and room tries initFirstStage, since it needs all three and
            // they can arrive in any order.
            initFirstStage();
            break;
        // Only errors with a message are logged, toasted and counted.
        case "error":
            JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
            if (dataObject.get("message") != null) {
                String message = dataObject.get("message").getAsString();
                log(message);
                toast(message);
                errorTimes++;
            }
            break;
        case "ping": //忽略
            break;
        case "schedule":
            JsonObject scheduleJsonObject = jsonObject.get("data").getAsJsonObject();
            // After the schedule is stored, first_video is cached and the first stage is
            // attempted.
            updateSchedule(new Gson().fromJson(scheduleJsonObject, Schedule.class));
            hasSchedule = true;
            getFirstVideo();
            initFirstStage();
            break;
        case "enter_stage":
            // Server-driven stage switch. Indexes beyond the stored schedule are ignored. The new
            // start_at is written into the stored stage before stageChanged computes the remaining
            // time from it.
            int index = jsonObject.get("data").getAsJsonObject().get("stage_index").getAsInt();
            long startTime = jsonObject.get("data").getAsJsonObject().get("start_at").getAsLong();
            if (schedule != null && schedule.stages.size() > index) {
                Schedule.Stage stage = schedule.stages.get(index);
                stage.start_at = startTime;
                stageChanged(stage, false, false);
            }
            break;
        // Replaces the room and overwrites http_urls from room.links; a missing link is stored as
        // null.
        case "room":
            JsonObject roomJsonObject = jsonObject.get("data").getAsJsonObject();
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
            // Chat rows the IM loaded before the room came get their senders' names and heads now.
            for (com.tencent.qcloud.timchat.message.Msg row : timHelper.getMessageList()) {
                Room.User sender = room != null && row instanceof NTimMessage ? room.getUser(((NTimMessage) row).getSender()) : null;
                if (sender != null) timHelper.setWxMsgUserinfo((NTimMessage) row, sender.name, sender.head_img);
            }
            refreshIm(false, false, false);
            EventBus.getDefault().post(new RoomEvent());
            initFirstStage();
            break;
        // class, lesson and groups patch one part of the room and are ignored until a room exists.
        case "class":
            JsonObject clsJsonObject = jsonObject.get("data").getAsJsonObject();
            Room.Class cls = new Gson().fromJson(clsJsonObject, Room.Class.class);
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
                room.groups = group.groups;
                EventBus.getDefault().post(new RoomEvent());
            }
            break;
        // Partial user stats. Entries are matched to room users by id, and only the fields present
        // in an entry overwrite the stored values, so absent fields keep their last value.
        case "users":
            JsonObject users = jsonObject.get("data").getAsJsonObject();
            JsonArray userArray = users.get("users").getAsJsonArray();
            if (room != null && userArray != null) {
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
        // Adds the user to the group's id list if absent and sets the user's group.
        // AsignGroupEvent is posted even when no room exists.
        case "assign_group":
            JsonObject grJsonObject = jsonObject.get("data").getAsJsonObject();
            long userId = grJsonObject.get("user_id").getAsLong();
            long groupId = grJsonObject.get("group_id").getAsLong();
            if (room != null) {
                Room.Group group1 = room.getGroup(groupId);
                if (group1 != null) {
                    if (!group1.user_id_list.contains(userId)) {
                        group1.user_id_list.add(userId);
                    }
                }
                Room.User user = room.getUser(userId);
                if (user != null) {
                    user.group = groupId;
                }
            }
            EventBus.getDefault().post(new AsignGroupEvent(userId, groupId));
            break;
        // Matching uses Room.User.equals. A known user only takes the new group and living values.
        // The enter notice appears for new users or when living changed, never for the local user.
        // Students are added to the matching group list; the first two groups must exist.
        case "new_user_enter":
            JsonObject userJsonObject = jsonObject.get("data").getAsJsonObject();
            Room.User user = new Gson().fromJson(userJsonObject, Room.User.class);
            if (room != null) {
                if (room.users != null) {
                    boolean isUpdate = true;
                    if (!room.users.contains(user)) {
                        room.users.add(user);
                        log("add new user: " + user);
                    } else {
                        log("update user: " + user);
                        int index1 = room.users.indexOf(user);
                        Room.User u = room.users.get(index1);
                        isUpdate = u.living != user.living;
                        u.group = user.group;
                        u.living = user.living;
                    }
                    if (isUpdate && user.id != welcome.id) {
                        userEnterForIm(user, isCurrentStage("课前预习") || isCurrentStage("课程准备中"));
                        showDanmuOnUserEnter(user);
                    }
                }
                if (room.groups != null && user.isStudent()) {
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
            EventBus.getDefault().post(new NewEnterEvent(user));
            break;
        // The received object replaces the stored user, or is appended. The leave notice appears
        // only when living changed or the user was unknown, and never for the local user.
        case "user_leave":
            JsonObject leaveObject = jsonObject.get("data").getAsJsonObject();
            Room.User userLeave = new Gson().fromJson(leaveObject, Room.User.class);
            boolean living = true;
            if (room != null && room.users != null) {
                int index1;
                if (room.users.contains(userLeave)) {
                    index1 = room.users.indexOf(userLeave);
                    Room.User user1 = room.users.get(index1);
                    living = user1.living != userLeave.living;
                    room.users.set(index1, userLeave);
                } else {
                    room.users.add(userLeave);
                }
                if (living && userLeave.id != welcome.id) {
                    showDanmuOnUserLeave(userLeave);
                    userLeaveForIm(userLeave);
                }
            }
            EventBus.getDefault().post(new UserLeaveEvent(userLeave.id));
            break;
        // Only the group field is updated, for users present in both lists.
        case "finished_group":
            JsonObject finishObject = jsonObject.get("data").getAsJsonObject();
            if (finishObject.has("users")) {
                JsonArray array = finishObject.get("users").getAsJsonArray();
                if (room != null && array != null) {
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
        // Results are kept only during the interrupt stages. In the result stage they are shown
        // 300 ms later. If the result stage starts after they arrive, stageChanged shows them.
        case "pk_summary":
            JsonObject result = jsonObject.get("data").getAsJsonObject();
            Type listType = new TypeToken<List<PkResult>>() {
            }.getType();
            JsonArray groups_results_array = result.get("groups_results").getAsJsonArray();
            if (isCurrentStage("中断答题结果公示") || isCurrentStage("中断答题中")) {
                pkSummaryData = new Gson().fromJson(groups_results_array, listType);
            }

            if (isCurrentStage("中断答题结果公示")) {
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
        // Hong bao access, content and result messages are forwarded as events to the hong bao
        // fragments.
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
        // Sets each listed user's allowed_to_hong_bao when the field is present.
        case "prepare_hong_bao_falling":
            JsonObject prepareHongBaoFallObject = jsonObject.get("data").getAsJsonObject();
            JsonArray prepareHongBaoArray = prepareHongBaoFallObject.get("users").getAsJsonArray();
            if (room != null && prepareHongBaoArray != null) {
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
        // Copies each user's hong bao counts and title, then posts one HongBaoResultEvent for the
        // whole batch.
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
        // Needs a room; the private message goes to IM and shows as a red danmu.
        case "message_to_user":
            JsonObject messageToUserObject = jsonObject.get("data").getAsJsonObject();
            long fromUserId = messageToUserObject.get("from_user_id").getAsLong();
            String message = messageToUserObject.get("message").getAsString();
            addMsgToUseForIm(message, room.getUser(fromUserId));
            showDanmu(message, Color.RED);
            break;
        // Ignored before the room arrives. The target's flower count rises at once, and for the
        // local sender the remaining flowers are set from remaincount. The display is queued for
        // flowerRunnable.
        case "flower_to_user":
            JsonObject flowerToUserObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId = flowerToUserObject.get("target_user_id").getAsLong();
            long flowerUserId = flowerToUserObject.get("from_user_id").getAsLong();
            int remaincount = flowerToUserObject.get("remaincount").getAsInt();
            if (room == null) {//未收到room时返回
                return;
            }
            Room.User targetUser = room.getUser(targetUserId);
            Room.User flowerUser = room.getUser(flowerUserId);
            if (targetUser == null || flowerUser == null) return;
            targetUser.flower_count++;
            EventBus.getDefault().post(new ReceiveFlowerEvent());
            if (flowerUserId == welcome.id) {
                flowerUser.flower_count = remaincount;
            }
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
        // Only a ban on the local user matters here: liftBanTime becomes now plus duration
        // seconds, so 600 gives now + 600000 ms.
        case "forbid_user_talk":
            JsonObject forbidUserTalkObject = jsonObject.get("data").getAsJsonObject();
            long targetUserId2 = forbidUserTalkObject.get("target_user_id").getAsLong();
            long duration = forbidUserTalkObject.get("duration").getAsLong();
            if (targetUserId2 == welcome.id) {
                liftBanTime = System.currentTimeMillis() + duration * 1000;
            }
            break;
        case "unblock_user_talk":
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
        // Unlike other types, missing or non-object data is tolerated here. Each entry of msg_data
        // is one exercise keyed by id. The rate is correct over finished users, so 3 of 4 gives
        // 0.75; entries with no finished users are skipped.
        case "exercises_statistics":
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
                        rate.exerciseId = entry.getKey();
                        if (rate.finished_users != null
                                && rate.correct_users != null
                                && rate.finished_users.size()!=0) {
                            rate.correct_rate = rate.correct_users.size() / (rate.finished_users.size()*1.0f);
                            rates.add(rate);
                        }
                    }
                }
                if (rates.size() > 0) {
                    EventBus.getDefault().post(new ExerciseCorrectRateEvent(rates));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sends the local class time; the server echoes it back inside its pong.
     */
    private void sendPing() {
        JsonObject param = new JsonObject();
        param.addProperty("timestamp", getCurrentTime());
        sendWsMessage("ping", param.toString());
    }

    private void sendPong(long timestamp) {
        long now = System.currentTimeMillis() - start_time;
        JsonObject param = new JsonObject();
        param.addProperty("timestamp", now);
        param.addProperty("delay", now - timestamp);
        sendWsMessage("pong", param.toString());
    }

    /**
     * no_content is requested when a schedule is already held, that is after a reconnect.
     */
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

    /**
     * Only asks the server. currentStage changes later, through an incoming enter_stage message or
     * the local stage timer.
     */
    public void enterStage(int stageIndex) {
        JsonObject param = new JsonObject();
        param.addProperty("stage_index", stageIndex);
        sendWsMessage("enter_stage", param.toString());
    }

    public void getExercisesStatistics() {
        sendWsMessage("get_exercises_statistics", null);
    }

    /**
     * -1 until the room and its lesson are known; guides and prefs keyed by lesson or class read
     * these.
     */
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

    /**
     * No-op before the first stage. With a submit_exercise link the answer is posted over HTTP
     * with RetryWithTime; otherwise the same parameters go over the websocket as JSON. A null
     * answer is sent as an empty string.
     */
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
        if (room.links != null && room.links.containsKey("submit_exercise")) {
            ApiHandler.getBaseApi().commonFieldPost(room.links.get("submit_exercise"), params)
                    .retryWhen(new RetryWithTime())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<JsonElement>() {
                        @Override
                        public void onSubscribe(Disposable d) {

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

    /**
     * Besides the socket message, the sent text is mirrored into IM locally when both users are
     * known.
     */
    public void messageToUser(long target_user_id, String msg) {
        JsonObject param = new JsonObject();
        param.addProperty("target_user_id", target_user_id);
        param.addProperty("message", msg);
        sendWsMessage("message_to_user", param.toString());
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

    /**
     * duration is in seconds; the teacher dialog uses 600 for ten minutes and 7200 for the whole
     * lesson.
     */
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

    /**
     * The server's description is toasted whatever the result. No error handler is attached.
     */
    public void addFriend(Room.User user) {
        ApiHandler.getBaseApi().addFriend(String.valueOf(user.id), "req", "请加我为好友吧！")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FriendResult>() {
                    @Override
                    public void accept(FriendResult friendResult) throws Exception {
                        toast(friendResult.description);
                    }
                });
    }

    public void uploadFaceStatus() {
        JsonObject param = new JsonObject();
        param.addProperty("switchon", true);
        param.addProperty("userpresent", userPresent);
        param.addProperty("focus", focus);
        sendWsMessage("upload_user_state", param.toString());
    }

    /**
     * Asks the server to hand the session to a PC client with the encoded socket URL. On retcode
     * SUCC the dialog's OK ends this activity; otherwise only the description is shown. Errors are
     * ignored.
     */
    public void requestPC(String token) {
        String ws = Utils.encodeString(ws_url);
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .requestTokenFire("vschool_pc", token, String.valueOf(welcome.id), ws)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonObject json) {
                        if (json != null) {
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

    /**
     * A full schedule (partial false) replaces the stored one and recomputes the lesson-time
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
            classTimeAfterRelaxStartAt = 0;
            // For example, stages of video 1200000, video 600000 and rest 300000 give 2100000;
            // everything after the first rest stage is ignored.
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
        // A partial schedule patches by stage.index used as a list position. Only positive
        // durations and start times and object contents are copied, and stages beyond the stored
        // list are skipped.
        schedule.current_stage = sch.current_stage;
        for (Schedule.Stage stage : sch.stages) {
            if (stage.index < schedule.stages.size()) {
                Schedule.Stage local = schedule.stages.get(stage.index);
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

    /**
     * Streams the interrupt stages on an io thread. It parses their exercises and downloads
     * missing voice attachments and reference files into the cache. Image URLs from questions,
     * options and sequences go to Glide preload on the main thread. Any error, such as content
     * without "exercises", ends the stream and is logged.
     */
    private void preloadExercises() {
        Flowable.fromIterable(schedule.stages)
                .filter(new Predicate<Schedule.Stage>() {
                    @Override
                    public boolean test(Schedule.Stage stage) throws Exception {
                        return stage.name.equals("中断答题中");
                    }
                })
                .map(new Function<Schedule.Stage, List<Exercise>>() {
                    @Override
                    public List<Exercise> apply(Schedule.Stage stage) throws Exception {
                        Type type = new TypeToken<List<Exercise>>() {}.getType();
                        Gson gson = new Gson();
                        JsonArray array = ((JsonObject) stage.content).get("exercises").getAsJsonArray();
                        return gson.fromJson(array, type);
                    }
                })
                .flatMap(new Function<List<Exercise>, Flowable<Exercise>>() {
                    @Override
                    public Flowable<Exercise> apply(List<Exercise> exercises) throws Exception {
                        return Flowable.fromIterable(exercises);
                    }
                })
                .map(new Function<Exercise, List<String>>() {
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests every item at once, so the stream runs without back-pressure
                        // limits.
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

    /**
     * Runs once per connection, and only after a pong, a fresh schedule and the room have arrived.
     * It loads face state, drops the loading video and enters the server's current stage. On the
     * first connection only it also does one-time setup. Then it sets orientation and camera by
     * stage.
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
        // Cleared before the work, so messages arriving later on the same connection do not
        // re-enter the stage.
        needInitStage = false;
        Room.User user = room.getUser(welcome.id);
        if (user != null && user.face_detect_state != null) {
            focus = user.face_detect_state.focus;
            userPresent = user.face_detect_state.userpresent;
        }
        removeWxLoading();
        log("网课成功开启...");
        stageChanged(findCurrentStage(), true, false);
        mCanShowGuide = true;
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
            setLandScrape();
            lockScreen(true);
            //3秒之后解锁页面，以当前页面朝向继续工作
            handler.removeCallbacks(unLockScreenRunnable);
            handler.postDelayed(unLockScreenRunnable, 3000);
        }
        //stage为“课前预习”时不初始化摄像头，“课程准备中”时仅非平板初始化
        if (!isCurrentStage("课前预习") && (!isCurrentStage("课程准备中") || !WxUtils.isTablet(this))) {
            // Example: a tablet in the preparing stage gets no camera here, while a phone in the
            // same stage does.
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
            // The spinner position is current_stage minus the first stage's index; with stages
            // numbered from 0 the two are equal.
            spinner.setSelection(schedule.current_stage - schedule.stages.get(0).index);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    Schedule.Stage stage = (Schedule.Stage) adapterView.getItemAtPosition(position);
                    // Picking a different stage only sends enter_stage; the switch itself comes
                    // back through the socket.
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
     * Clamps current_stage: -1 gives the first stage, and any index at or past the end gives the
     * last stage.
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

    /**
     * Takes the first video or rest stage. Its content and start are used for the player before
     * the video stage and for getClassTime.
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

    /**
     * Example: with the current index 5 and interrupt stages 7 (120000) and 8 (30000), the result
     * is 150000. Stages at or before the current one do not count, and with no current stage every
     * interrupt stage counts.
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
     * Milliseconds since class start on the server clock; delayTime corrects local clock drift.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() + delayTime - start_time;
    }

    /**
     * Milliseconds of lesson since the first video started, clamped to 0; 0 while
     * first_video_start is unknown.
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

    public long getLeftTime() {
        return videoFragment != null ? videoFragment.getVideoLeft() + leftInterruptTime : 0;
    }

    /**
     * Stage timer tick. It forwards the tick to fragments and the ZJ panel, then runs stage
     * checks: face detection and a 10-to-1 countdown in preview, auto-skip and result setup in
     * interrupt, a countdown in hong bao prepare, and lift cards and quick evaluation in video.
     * Other stages hide the countdown.
     */
    @Override
    protected void onStageTimerTick(int tick) {
        Logger.i("onStageTimerTick: " + tick);
        notifyFragmentTick(tick);
        zjHelper.updateData();
        if (isCurrentStage("课前预习")) {
            int wxFaceGuideTimes = PreferenceUtil.getWxFaceGuideTimes(this, getClassId() + "");
            // The guide runs at most three times per class, counted in prefs by class id. Without
            // a race URL it starts at once, passing tick - 4. Otherwise it starts only for ticks
            // 30 to 55, passing tick - 13.
            if (wxFaceGuideTimes < 3) {
                if (!isTrial && TextUtils.isEmpty(race_url) && !isFaceDetect && !isOldDevice() && hasCamera) {//课前人脸识别
                    isFaceDetect = true;
                    setLandScrape();
                    lockScreen(true);
                    PreferenceUtil.setWxFaceGuideTimes(this, getClassId() + "", wxFaceGuideTimes + 1);
                    Intent intent = new Intent(this, FaceDetectActivity.class);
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
                    intent.putExtra("classId", getClassId() + "");
                    startActivityForResult(intent, FaceDetectRequestCode);
                }
            }
            if (tick <= 10) {
                showCountDownTime(tick);
                // When noStudent() holds at tick 1 it asks to jump four stages ahead and hides the
                // countdown.
                if (tick == 1 && noStudent()) {
                    enterStage(currentStage.index + 4);
                    showCountDownTime(0);
                }
            }
        } else if (isCurrentStage("中断答题中")) {
            // With no students at tick 1 the interrupt stage asks to jump two stages ahead; tick 3
            // prepares the result view ahead of time.
            if (tick == 1 && noStudent()) {
                enterStage(currentStage.index + 2);
            }
            if (tick == 3) {
                interuptResultHelper.initInteruptResult();
            }
        } else if (isCurrentStage("抢红包准备")) {
            if (tick <= 5) {
                showCountDownTime(tick);
            }
        } else if (isCurrentStage("视频授课")) {
            if (videoFragment != null && hasCamera) {
                handLiftCard();
            }
            // Checked on ticks ending in 6 (6, 16, 26…). The form shows once when 280 to 320 s of
            // video remain; for example, 300000 ms left qualifies.
            if (hasFastEvaluation && !isShowEvaluate && !isOldDevice() && tick % 10 == 6 && videoFragment != null) {
                long videoLeft = videoFragment.getVideoLeft();
                if (videoLeft <= 320000 && videoLeft >= 280000) {
                    showEvaluate();
                }
            }
        } else {
            if (viewCountDownLayout != null) {
                viewCountDownLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Presence check in two windows, in seconds from videoAfterRelaxStartAt. Before 20 s and
     * before 160 s the baseline is set if unset. At 60 to 62 s, presence growth over 39000 shows
     * the OK card, and otherwise the fail card. The card is only shown when the user joined 39 s
     * or more before that point. At 360 to 362 s the same check uses 199000 and 199 s. Example:
     * baseline 10000, userPresent 52000 at 61 s, joined at 5 s: 42000 > 39000 and 56 ≥ 39, so the
     * OK card shows.
     */
    private void handLiftCard() {
        if (enterTime == 0) {
            enterTime = videoFragment.getVideoCurrentPosition();
        }
        long videoCurrentPosition = (int) videoFragment.getVideoCurrentPosition();
        // Past the first block's video time, the windows restart 8 s after that point; before that
        // they are measured from position 0.
        if (videoCurrentPosition > classTimeAfterRelaxStartAt) {
            if (videoAfterRelaxStartAt == 0) {
                videoAfterRelaxStartAt = classTimeAfterRelaxStartAt + 8000;
            }
        }
        int videoSeconds = (int) (videoCurrentPosition - videoAfterRelaxStartAt) / 1000;
        int enterSeconds = (int) (enterTime - videoAfterRelaxStartAt) / 1000;
        if (videoSeconds < 20) {
            if (presenceBaseline == 0) {
                presenceBaseline = userPresent;
            }
        } else if (videoSeconds <= 62 && videoSeconds >= 60) {
            if (userPresent - presenceBaseline > 39000) {
                if (videoSeconds - enterSeconds >= 39) {
                    showLiftOkCard();
                }
            } else {
                if (videoSeconds - enterSeconds >= 39) {
                    showLiftFailCard();
                }
            }
            // Resetting the baseline to the current value here, and to 0 after the second check,
            // starts the next window fresh. The three ticks of a window may each call a card, and
            // isShowCard keeps it to one.
            presenceBaseline = userPresent;
        } else if (videoSeconds < 160) {
            if (presenceBaseline == 0) {
                presenceBaseline = userPresent;
            }
        } else if (videoSeconds <= 362 && videoSeconds >= 360) {
            if (userPresent - presenceBaseline > 199000) {
                if (videoSeconds - enterSeconds >= 199) {
                    showLiftOkCard();
                }
            } else {
                if (videoSeconds - enterSeconds >= 199) {
                    showLiftFailCard();
                }
            }
            presenceBaseline = 0;
        }
    }

    /**
     * Timeline: the Lottie view slides in. At 1 s the correct_card animation plays, and 0.6 s
     * later the tip fades in over 0.8 s. At 5 s both fade out over 0.8 s. isShowCard clears when
     * alpha reaches 0, which re-enables cards.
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
        lottieAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setAnimation("correct_card.json");
                lottieAnimationView.setImageAssetsFolder("images/correct_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.playAnimation();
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
     * Same timeline and guard as showLiftOkCard, with the fail_card animation and fail tip image.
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
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setAnimation("fail_card.json");
                lottieAnimationView.setImageAssetsFolder("images/fail_card");
                lottieAnimationView.setRepeatCount(0);
                lottieAnimationView.playAnimation();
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

    /**
     * When the local stage timer runs out, it moves to the stage after the current one by index.
     * At the last stage, or with no current stage, it takes schedule.current_stage instead.
     * editMode true only labels the log.
     */
    @Override
    protected void onStageTimerFinished() {
        Logger.i("onStageTimerFinished");
        if (schedule == null) {
            return;
        }
        Schedule.Stage nextStage;
        if (currentStage != null && currentStage.index < schedule.stages.size() -1) {
            nextStage = schedule.stages.get(currentStage.index + 1);
        } else {
            nextStage = schedule.stages.get(schedule.current_stage);
        }
        //时间轴结束，切换至下一阶段
        stageChanged(nextStage, false, true);
    }

    /**
     * Forwards each tick with the current stage to every existing fragment and the result helper;
     * it does nothing before the first stage.
     */
    private void notifyFragmentTick(int tick) {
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
     * After the delay, creates a player for first_video when there is none yet, or the TV player
     * when hasVideo is false. Preview uses 10 s and the grouping stages 2 s, so the player exists
     * before the video stage.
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

    /**
     * The interrupt stage's content must hold an "exercises" array. The exercise fragment is
     * loaded from the plugin by class name, and the list is passed through a reflective
     * setExerciseList call.
     */
    private void showInterrupt() {
        Type type = new TypeToken<List<Exercise>>() {
        }.getType();
        JsonObject body = (JsonObject) currentStage.content;
        Logger.d("showInterrupt: " + body);
        JsonArray exercisesStr = body.get("exercises").getAsJsonArray();
        List<Exercise> exercises = new Gson().fromJson(exercisesStr, type);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.InteruptFragment", BaseFragment.class);
        Reflect.on(fullscreenFragment).call("setExerciseList", exercises);
        ft.replace(R.id.fullscreen_frame, fullscreenFragment, "中断答题中");
        ft.commitAllowingStateLoss();

        interuptResultHelper.hide();
    }

    /**
     * Needs is_prepare_interrupt in the stage content, and shows nothing outside the result stage.
     */
    private void showInterruptResult() {
        if (isCurrentStage("中断答题结果公示")) {
            Logger.d("showInterruptResult");
            boolean is_prepare_interrupt = ((JsonObject) currentStage.content).get("is_prepare_interrupt").getAsBoolean();
            interuptResultHelper.show(is_prepare_interrupt, pkSummaryData);
        }
    }

    private void showPrepare() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isSchoolInstructor) {
            liveFragment = WaitStudentFragment.newInstance();
        } else {
            liveFragment = PrepareFragment.newInstance();
        }
        ft.replace(R.id.live_frame, liveFragment, "课程准备中");
        if (fullscreenFragment != null) {
            ft.remove(fullscreenFragment);
            fullscreenFragment = null;
        }
        ft.commitAllowingStateLoss();

        interuptResultHelper.hide();
    }

    /**
     * Entering preview resets race_state to NONE and restarts the preview music.
     */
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
        race_state = RACE_STATE_NONE;
        stopAllBgMusic();
        startBgMusic();

    }

    /**
     * Central stage switch. It rejects backward moves unless allowed, and (re)starts the stage
     * timer for the stage's remaining time. Only when the stage differs from the current one does
     * it swap fragments and state by stage name. syncSeek is passed to KeHouFragment; editMode
     * only labels the log.
     */
    private void stageChanged(Schedule.Stage stage, boolean syncSeek, boolean editMode) {
        String from = editMode ? "定时器" : "websocket";
        log("场景切换: " + currentStage + " -> " + stage + ", 原因：" + from);
        if (stage == null) {
            return;
        }
        if (!allowStageFallback && currentStage != null && stage.index < currentStage.index) {
            Logger.d("不允许场景后退，直接返回");
            return;
        }
        // Example: max_duration 600000, start_at 100000, class time 250000 gives 150000 passed and
        // a 450000 ms timer. A start more than 1 s in the future counts as 0 passed; more than
        // max_duration counts as max_duration, so no timer starts.
        long time = getCurrentTime() - stage.start_at;
        log("max_duration:" + stage.max_duration + ", start_at:" + stage.start_at + ", delayTime:" + delayTime + ", passTime:" + time);
        if (time < -1000) {
            Logger.e("wrong stage passed time: " + time);
            time = 0;
        }
        if (time > stage.max_duration) {
            Logger.e("wrong stage passed time: " + time);
            time = stage.max_duration;
        }
        long diffTime = stage.max_duration - time;
        if (diffTime > 0) {
            log("设置定时：" + diffTime);
            startStageTimer(diffTime);
        }
        // A repeated stage, as judged by Stage.equals, only re-syncs its timer and keeps the
        // fragments in place.
        if (stage.equals(currentStage)) {
            Logger.d("同一场景不切换，更新定时器");
            return;
        }
        currentStage = stage;
        calLeftInterruptTime();
        switch (stage.name) {
            // Video and rest: live and fullscreen fragments are removed. The existing player only
            // gets the new start position, and the player is created when missing. The side camera
            // or panel is ensured.
            case "视频授课":
            case "课间休息":
                checkShowGuide();//检查是否显示弹窗
                stopAllBgMusic();
                pkSummaryData = null;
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
                tb.commitAllowingStateLoss();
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
            // Hong bao: the prepare fragment goes in live_frame and, except on OTT, the hong bao
            // fragment in fullscreen_frame. Existing fragments of the right type are reused. The
            // video or TV player is removed, and phones also lose the camera.
            case "抢红包准备":
            case "抢红包中":
                if (mainFragment != null) {
                    mainFragment.hideQrCode();
                }
                handleFullscreen(false);
                FragmentTransaction tb1 = getSupportFragmentManager().beginTransaction();
                if (liveFragment == null || !(liveFragment instanceof HongBaoPrepareFragment)) {
                    liveFragment = HongBaoPrepareFragment.newInstance();
                    tb1.replace(R.id.live_frame, liveFragment, "抢红包准备");
                }
                stopAllBgMusic();
                startBgMusic();
                if (!isOtt) {
                    if (fullscreenFragment == null || !(fullscreenFragment instanceof HongBaoFragment)) {
                        fullscreenFragment = HongBaoFragment.newInstance();
                    }
                    tb1.replace(R.id.fullscreen_frame, fullscreenFragment, "抢红包中");
                }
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
                if (!WxUtils.isTablet(this)) {
                    destroyCamera();
                }
                break;
            // Hong bao result: the fullscreen layer is removed and the prepare fragment kept or
            // created in live_frame.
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
            case "课程准备中":
                showPrepare();
                break;
            case "课前预习":
                // Preview is only rebuilt when no race is running, so entering it mid-race keeps
                // the race fragments. The player is prepared 10 s later and the races are fetched.
                if (race_state == RACE_STATE_NONE) {
                    handleFullscreen(false);
                    showPreview();
                    delayInitVideo(10000);
                    requestRaces();
                }
                showClassCode();
                break;
            // Interrupt: forced fullscreen and landscape, music off, guide and picker hidden, old
            // PK data cleared. The exercise fragment is shown, the player pre-seeks and any IM
            // dialog or score tip closes.
            case "中断答题中":
                handleFullscreen(true);
                GuideHelper.hideGuide();
                if (isPortrait()) {
                    setLandScrape();
                }
                stopAllBgMusic();
                onForceFullScreen();
                hideUserSelector();
                pkSummaryData = null;
                showInterrupt();
                if (videoFragment != null) {
                    videoFragment.preSeek();
                }
                hideIMDialog();
                hideScoreExplain();
                break;
            // Interrupt result: same forced fullscreen; results show now only if pk_summary
            // already arrived, otherwise when it does.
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
            // Grouping stages share one FenZuFragment, and music restarts only when it is newly
            // created.
            case "分组结果公示": {
                handleFullscreen(false);
                FragmentTransaction tb55 = getSupportFragmentManager().beginTransaction();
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
                // Invited users get MSG_FINISH posted one minute after the class enters the
                // replay stage.
                if (isInvite) {
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 60 * 1000);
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
        // Runs for every stage that changed, including names without a case above.
        notifyVideoState(stage.name);
        EventBus.getDefault().post(new StageChangeEvent(stage));
    }

    //是否课堂结束
    public boolean isLessonFinish() {
        return isCurrentStage("回放制作中");
    }

    /**
     * Reads is_later from the local user's room record. Late joiners in the video or rest stage
     * get a reminder, the interrupt stages defer the tip through showTipsLater, and end stages
     * announce the replay.
     */
    private void showTips() {
        if (isOtt) {
            return;
        }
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
            showTipsLater = true;
        } else if (isCurrentStage("抢红包准备") || isCurrentStage("抢红包中") || isCurrentStage("抢红包结果") ||
                isCurrentStage("回放制作中") || isCurrentStage("数据保存中")) {
            text = "当前课程已经结束，稍后可以观看回放！";
        }
        if (text != null) {
            showTipsView(text);
        }
    }

    /**
     * Shown once, for school instructors only; the visibility check stops later calls from
     * re-setting the text.
     */
    private void showClassCode() {
        if (isSchoolInstructor && classCodeView.getVisibility() != View.VISIBLE) {
            classCodeView.setVisibility(View.VISIBLE);
            classCodeView.setText(new Spanny("上课码\n").append(getClassCode(),
                    new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(1.5f)));
        }
    }

    /**
     * Returns the invitation_code from the preparing stage's content, or null when absent. It
     * requires a loaded schedule.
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

    /**
     * Forced fullscreen hides the status bar, closes the input and locks orientation. Leaving it
     * unlocks orientation and shows the status bar unless the screen is still in fullscreen mode.
     */
    private void handleFullscreen(boolean isFullscreen) {
        if (isFullscreen) {
            showStatusBar(false);
            resetInput();
            lockScreen(true);
        } else {
            if (screenMode != MODE_FULLSCREEN) {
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

    /**
     * Stages not listed here, such as video, rest, interrupt and pause, start no music. For
     * replay, playBgMusic gets 1 for school instructors and invited users and -1 for everyone
     * else.
     */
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
                playBgMusic("08公布结果-背景音乐.mp3", isSchoolInstructor || isInvite ? 1 : -1);
                break;
        }
    }

    /**
     * Music follows race_state. The first race's prepare phase uses the 35 s track, later races
     * the 10 s track. RESULT starts no music.
     */
    private void playRaceBgMusic() {
        switch (race_state) {
            case RACE_STATE_NONE:
                playBgMusic("01课前预习-背景音乐.mp3");
                break;
            case RACE_STATE_PREPARE:
                playBgMusic(getCurrentRaceIndex() == 0 ? "01预习-等待竞答35s版.mp3" : "01预习-等待竞答10s版.mp3");
                break;
            case RACE_STATE_RACING:
                playBgMusic("01预习-答题中.mp3");
                break;
            case RACE_STATE_ALL_RESULT:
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

    /**
     * Forwards player state to the live and fullscreen fragments. When playWhenReady is true and
     * the state is 3, setVolumeAll(0f) is applied; in any other case volume returns to 1 unless
     * the activity is paused.
     */
    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
        if (fullscreenFragment != null) {
            fullscreenFragment.playStateChange(playWhenReady, playbackState);
        }
        if (liveFragment != null) {
            liveFragment.playStateChange(playWhenReady, playbackState);
        }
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

    /**
     * The control bar is force-hidden first so it does not overlap the picker.
     */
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

    /**
     * Skipped in forced fullscreen and on OTT. mainFragment must exist, which init step 1 (run
     * before this) ensures.
     */
    private void initDanmu() {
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

    /**
     * Danmu is hidden in portrait and shown in both landscape modes.
     */
    public void changeDanmuVisible() {
        if (forceFullscreen || isOtt) {
            return;
        }
        if (getScreenMode() == MODE_PORTRAIT) {
            DanMuHelper.getInstance().setDanmuVisible(false);
        } else {
            DanMuHelper.getInstance().setDanmuVisible(true);
        }
    }

    @Override
    public void toggleControlBar() {
        toggleControlBar(false);
    }

    /**
     * forceHide is passed as the key-down mode before toggling; remote Enter presses use true.
     */
    @Override
    public void toggleControlBar(boolean forceHide) {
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

    /**
     * Picks the screenshot source: the exercise fragment in the interrupt stage, a copy of
     * live_frame's drawing cache when a live fragment exists, and otherwise a frame from the
     * video. The cache is copied with createBitmap before caching is disabled, because disabling
     * it drops the cached bitmap.
     */
    @Override
    protected Bitmap getScreenBitmap() {
        Bitmap screenShot;
        if (isCurrentStage("中断答题中")&&fullscreenFragment!=null) {
            screenShot = fullscreenFragment.getScreenShot();
        } else if (liveFragment!=null){
            liveLayout.setDrawingCacheEnabled(true);
            screenShot = Bitmap.createBitmap(liveLayout.getDrawingCache());
            liveLayout.setDrawingCacheEnabled(false);
        } else {
            screenShot=videoFragment.captureVideoShot();
        }
        return screenShot;
    }

    /**
     * Places the screenshot preview 200 dp wide at the bottom-left of the content area, 8 dp in
     * from the edges.
     */
    @Override
    protected void addScreenShotLayout(View screenShotView) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(Utils.dp2px(this, 200), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Utils.dp2px(this, 8);
        layoutParams.bottomMargin = Utils.dp2px(this, 8);
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = R.id.content_layout;
        rootLayout.addView(screenShotView, layoutParams);
    }

    /**
     * Background: camera stopped, all volume muted, music stopped. onResume reverses each step.
     */
    @Override
    protected void onPause() {
        super.onPause();
        log("退到后台");
        this.stopCamera();
        setVolumeAll(0);
        stopAllBgMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("回到前台");
        this.startCamera();
        setVolumeAll(1);
        startBgMusic();
    }

    /**
     * Restarts the 500 ms delay, so a new flower arriving during a burst pushes the next display
     * back.
     */
    protected void handleFlowerDelay() {
        handler.removeCallbacks(flowerRunnable);
        handler.postDelayed(flowerRunnable, 500);
    }

    /**
     * Guides need a connection and a lesson, and are never shown during an interrupt or any race
     * phase.
     */
    public void checkShowGuide() {
        if (!isConnected || room == null || room.lesson == null) {
            return;
        }
        if (isCurrentStage("中断答题中") || race_state == RACE_STATE_PREPARE || race_state == RACE_STATE_RACING
                || race_state == RACE_STATE_RESULT || race_state == RACE_STATE_ALL_RESULT) {
            return;
        }
        GuideHelper.showWxGuide(this, room.lesson.id);
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    /**
     * Manual switching is only allowed in the video and rest stages and at least 10 s after the
     * previous switch.
     */
    public void changeLine() {
        if (!isCurrentStage("视频授课") && !isCurrentStage("课间休息")) {
            toast("仅在课程直播中可切换线路");
            return;
        }
        if (System.currentTimeMillis() - changeLineTime < 10000) {
            toast("请不要频繁切换线路");
            return;
        }
        changeLineHelper.changeLine(false);
    }

    /**
     * On automatic events, the downloaded length is checked against the expected size for the
     * "video" query parameter of first_video's URL. Sizes are taken from prefs, where 0 means
     * unknown and triggers a server fetch. A manual event switches lines with its cache choice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangeLine(ChangeLineEvent event) {
        if (forceFullscreen) {
            return;
        }
        if (event.autoChange) {
            String videoId = HttpUrl.parse(first_video.url).queryParameter("video");
            final long videoSize = PreferenceUtil.getVideoSize(this, videoId);
            final long videoSizeHD = PreferenceUtil.getVideoSizeHD(this, videoId);
            if (videoSize == 0 || videoSizeHD == 0) {
                getVideoSize(event, videoId);
            } else {
                checkVideoSize(event, videoSize, videoSizeHD);
            }
        } else {
            changeVideoUrl(event.useSysCache);
        }
    }

    /**
     * HD URLs (containing vga=HD) are checked against the HD size. Example: expected 52428800 but
     * 50000000 received; the mismatch marks logs for upload and forces a line change.
     */
    private void checkVideoSize(ChangeLineEvent event, long videoSize, long videSizeHD) {
        long validSize = event.url.contains("vga=HD") ? videSizeHD : videoSize;
        if (event.length != validSize) {
            Logger.d(WxUtils.format("视频文件大小不符，应为：%d，实际：%d", validSize, event.length));
            needUploadLog = true;
            changeLineHelper.changeLine(true);
        } else {
            Logger.d("视频文件大小一致");
        }
    }

    /**
     * Fetches both sizes with 3 retries and stores them under the video id the server returns
     * before checking. Bad JSON and errors are only logged.
     */
    private void getVideoSize(final ChangeLineEvent event, final String videoId) {
        ApiHandler.getBaseApi().commonJsonGet(Utils.getBaseUrl(this) + "/api/app/video-size?video=" + videoId)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        try {
                            long videoSize = jsonObject.get("size").getAsLong();
                            long videoSizeHD = jsonObject.get("hd_size").getAsLong();
                            String videoId = jsonObject.get("video_id").getAsString();
                            PreferenceUtil.saveVideoSize(WangXiaoActivity.this, videoId, videoSize);
                            PreferenceUtil.saveVideoSizeHD(WangXiaoActivity.this, videoId, videoSizeHD);
                            Logger.d(WxUtils.format("视频大小：%d，hd大小：%d", videoSize, videoSizeHD));
                            checkVideoSize(event, videoSize, videoSizeHD);
                        } catch (Exception e) {
                            Logger.e(e, "getVideoSize");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取视频大小失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Opens the fix screen with the original URL and attempt count, clears the video cache and
     * removes the player. videoFragment must exist when this is called.
     */
    public void startAutoFix() {
        fixTimes++;
        Intent it = new Intent(this, AutoFixActivity.class);
        it.putExtra("origin_url", first_video.url);
        it.putExtra("fix_times", fixTimes);
        startActivity(it);

        VideoCache.clearCache();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(videoFragment);
        transaction.commitAllowingStateLoss();
        videoFragment = null;
    }

    /**
     * Returns false only when the cache setting and the resolved URL both match the running
     * player. In every other case it returns true, including when the current stage has no video
     * and nothing switches. Video and rest use the stage content; preview and preparing use
     * first_video.
     */
    public boolean changeVideoUrl(boolean useSysCache) {
        boolean isSameParam = (this.useSysCache == useSysCache);
        this.useSysCache = useSysCache;
        Video video = null;
        if (isCurrentStage("视频授课") || isCurrentStage("课间休息")) {
            video = new Gson().fromJson(currentStage.content, Video.class);
        } else if (isCurrentStage("课前预习") || isCurrentStage("课程准备中")) {
            video = first_video;
        }
        if (video != null) {
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            if (isSameParam && videoFragment != null && video_url.equals(videoFragment.getUrl())) {
                Logger.d("url未改变，参数未改变，不需要切换: " + video_url);
                return false;
            }
            changeVideoUrl(video_url, video.video_start_at, useSysCache);
        }
        return true;
    }

    /**
     * Records the switch time for changeLine's 10 s limit, clears the video cache and replaces the
     * player; the new player's loading text says the line is switching. The player is built from
     * the video_url field, which changeVideoUrl(boolean) sets just before calling this.
     */
    private void changeVideoUrl(String url, int startTime, boolean useSysCache) {
        Logger.d("切换线路: " + url + ", 使用系统下载=" + useSysCache);
        changeLineTime = System.currentTimeMillis();
        VideoCache.clearCache();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        videoFragment = createVideoFragment(false, video_url, startTime, useSysCache);
        videoFragment.changeLoadingText("直播线路切换中...");
        transaction.replace(R.id.video_frame, videoFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * useSystemPlayer picks MediaVideoFragment; otherwise ExoVideoFragment.
     */
    private VideoFragment createVideoFragment(boolean useSystemPlayer, String url, int startTime, boolean useSysCache) {
        return useSystemPlayer ? MediaVideoFragment.newInstance(url, startTime, useSysCache) :
                ExoVideoFragment.newInstance(url, startTime, useSysCache);
    }

    /**
     * In the video and rest stages this rebuilds the player with the requested type, always with
     * the system cache on; in other stages the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangePlayer(ChangePlayerEvent event) {
        if (isCurrentStage("视频授课") || isCurrentStage("课间休息")) {
            Logger.d("切换播放器, useSystemPlayer=" + event.useSystemPlayer);
            Video video = new Gson().fromJson(currentStage.content, Video.class);
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            videoFragment = createVideoFragment(event.useSystemPlayer, video_url, video.video_start_at, true);
            videoFragment.changeLoadingText("播放器切换中...");
            transaction.replace(R.id.video_frame, videoFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Score line shows medals and credits; rank_in_group -1 shows "--", and any other value is
     * shown 1-based, so 0 is formatted as the first place.
     */
    public void showUserDetail(final Room.User user) {
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_fenzu_user_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        final TextView userName = holder.getView(R.id.user_name);
                        final TextView userScore = holder.getView(R.id.user_score);
                        final ImageView userHead = holder.getView(R.id.user_head);
                        TextView currentScore = holder.getView(R.id.tvCurrentScore);
                        TextView currentRank = holder.getView(R.id.tvCurrentRank);
                        holder.getView(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideIMDialog();
                            }
                        });
                        userName.setText(user.name);
                        userScore.setText(WxUtils.format("勋章 %d枚    学分 %d分", user.achieve_count, user.class_score));
                        currentScore.setText(WxUtils.format("%d分", user.current_score));
                        currentRank.setText(user.rank_in_group == -1 ? "--" : WxUtils.format("第%s", WxUtils.formatInteger(user.rank_in_group + 1)));
                        GlideUtil.loadImage(WangXiaoActivity.this, user.head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CIRCLE_CROP, userHead);
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    /**
     * Fills the detail card from the lesson fields of the chosen person and their room flower
     * count, which is 0 when the user is not in the room. Nothing is filled before the lesson is
     * known.
     */
    public void showZhuJiaoDetail(int zhuJiaoIdentity) {
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_zhujiao_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        TextView zhuJiaoName = holder.getView(R.id.zhujiao_name);
                        ImageView zhuJiaoHead = holder.getView(R.id.zhujiao_head);
                        TextView zhuJiaoSign = holder.getView(R.id.zhujiao_title);
                        TextView tvZhuJiaoInfo = holder.getView(R.id.tvZhuJiaoInfo);
                        tvZhuJiaoInfo.setMovementMethod(new ScrollingMovementMethod());
                        ImageView ivZhuJiaoBg = holder.getView(R.id.ivZhuJiaoBg);
                        TextView tvFavorRate = holder.getView(R.id.tvFavorRate);
                        TextView tvFlowerCount = holder.getView(R.id.tvFlowerCount);
                        holder.getView(R.id.ivZhuJiaoClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideIMDialog();
                            }
                        });
                        Room roomData = getRoomData();
                        if (roomData != null && roomData.lesson != null) {
                            String fullBodyShot;
                            String nickName;
                            String headImg;
                            String info;
                            String title;
                            BigDecimal goodRate;
                            int flowerCount = 0;
                            // 0: AI instructor, 1: instructor, otherwise: teacher
                            if (zhuJiaoIdentity == 0) {
                                Room.User user = room.getUser(room.lesson.AI_instructor_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.AI_instructor_full_body_shot;
                                nickName = roomData.lesson.AI_instructor_name;
                                goodRate = new BigDecimal(roomData.lesson.AI_instructor_favorable_good_rate);
                                info = roomData.lesson.AI_instructor_introduction;
                                title = roomData.lesson.AI_instructor_sign;
                                headImg = roomData.lesson.AI_instructor_head_img;
                            } else if (zhuJiaoIdentity == 1) {
                                Room.User user = room.getUser(room.lesson.instructor_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.instructor_full_body_shot;
                                nickName = roomData.lesson.instructor_name;
                                goodRate = new BigDecimal(roomData.lesson.instructor_favorable_good_rate);
                                info = roomData.lesson.instructor_introduction;
                                title = roomData.lesson.instructor_sign;
                                headImg = roomData.lesson.instructor_head_img;
                            } else {
                                Room.User user = room.getUser(room.lesson.teacher_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.teacher_full_body_shot;
                                nickName = roomData.lesson.teacher_name;
                                goodRate = new BigDecimal(roomData.lesson.teacher_favorable_good_rate);
                                info = roomData.lesson.teacher_introduction;
                                title = roomData.lesson.teacher_sign;
                                headImg = roomData.lesson.teacher_head_img;
                            }

                            GlideUtil.loadImage(WangXiaoActivity.this, fullBodyShot, R.drawable.wx_zhujiao_alert_ai_bg, R.drawable.wx_zhujiao_alert_ai_bg, false, GlideUtil.MODE_CENTER_CROP, ivZhuJiaoBg);

                            zhuJiaoName.setText(nickName);
                            tvFlowerCount.setText(WxUtils.format("%s朵", Utils.formatCount(WangXiaoActivity.this, flowerCount)));
                            // The good rate is rounded half-up to one decimal; for example, 97.25
                            // shows as 97.3%.
                            tvFavorRate.setText(WxUtils.format("%s%%", String.valueOf(goodRate.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())));
                            tvZhuJiaoInfo.setText(info);
                            zhuJiaoSign.setText(title);
                            GlideUtil.loadImage(WangXiaoActivity.this, headImg, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, GlideUtil.MODE_CIRCLE_CROP, zhuJiaoHead);
                        }
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showScoreExplain() {
        // Drop any pending hide (MSG_HIDE_SCORE_EXPLAIN) first, so a repeated tap restarts the full
        // 2-second display instead of hiding early.
        handler.removeMessages(MSG_HIDE_SCORE_EXPLAIN);
        tvScoreExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SCORE_EXPLAIN, 2000L);
    }

    private void hideScoreExplain() {
        tvScoreExplain.setVisibility(View.GONE);
    }

    /**
     * Binds the views on first use. Values 1 to 10 show the matching digit with the countdown
     * sound and, on devices that are not old, a scale-and-fade transition. Any other value hides
     * the overlay. The image is hidden before the change so the transition animates its
     * appearance.
     */
    public void showCountDownTime(int time) {
        if(viewCountDownLayout == null){
            viewCountDownLayout  = findViewById(R.id.viewCountdownLayout);
            ivCountDown = viewCountDownLayout.findViewById(R.id.wx_iv_count_down);
        }
        if (time > 0 && time <= 10) {
            viewCountDownLayout.setVisibility(View.VISIBLE);
            ivCountDown.setVisibility(View.GONE);
            playSound("05抢红包-倒计时.mp3");
            ivCountDown.setImageResource(COUNT_DOWN_NUMBER[time-1]);
            // 不是低端机型才有动画
            if (!isOldDevice()) {
                TransitionSet transition = new TransitionSet().addTransition(new Scale(3.5f)).addTransition(new Fade()).setInterpolator(new FastOutLinearInInterpolator());
                TransitionManager.beginDelayedTransition(viewCountDownLayout, transition);
            }
            ivCountDown.setVisibility(View.VISIBLE);
        } else {
            viewCountDownLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen reason is reported against this message and user.
     */
    private void showAbuseReasonDialog(final String messageId, final String msgContent, final Room.User user) {
        baseNiceDialog = TimUtils.showChooseAbuseReasonDialog(this, new TimUtils.AbuseListener() {
            @Override
            public void onReportAbuse(String reason) {
                reportAbuse(String.valueOf(user.id), messageId, msgContent, reason);
            }
        });
    }

    /**
     * Only when IM status is 2. Students get the same two slots with or without permission: an
     * empty first slot and a report button. Non-students get no dialog. The label and listener
     * arrays are matched by index.
     */
    public void showStudentDialog(final String messageId, final String msgContent, final Room.User userInfo, boolean hasPermission) {
        if (userInfo == null)
            return;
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

    /**
     * Needs IM status 2. The buttons depend on isSelf and hasPermission, and recall is included
     * only when hasPermission is false. Labels and listeners are parallel arrays and must stay the
     * same length and order.
     */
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
                deleteMsg(messageId, room.getUser(welcome.id)); // the notice names who recalls, not the sender

            }
        };
        View.OnClickListener prohibit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /**
     * Needs IM status 2 and offers a single recall button that deletes the message in the given
     * user's name.
     */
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
     * Dismisses only a dialog that is showing, and uses the state-loss variant so it works after
     * onSaveInstanceState.
     */
    protected void hideIMDialog() {
        if (baseNiceDialog != null && baseNiceDialog.getDialog() != null && baseNiceDialog.getDialog().isShowing()) {
            baseNiceDialog.dismissAllowingStateLoss();
            baseNiceDialog = null;
        }
    }

    @Override
    public void showDanmuAt(List<AtInfo> atInfoList) {
        if (forceFullscreen || isOtt) {
            return;
        }
        Spanny spanny = new Spanny();
        boolean isRed = false;
        for (AtInfo info : atInfoList) {
            if (info.type == 0) {
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(info.content);
                boolean addSmiles = TimSmileUtils.addSmiles(this, spannable);
                isRed = addSmiles ? true : isRed;
                spanny.append(spannable);
            }
            if (info.type == 1) {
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

    /**
     * The first user argument is written before 送给 and the second after it, followed by a flower
     * image.
     */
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

    /**
     * Type 1 is white, 2 red and 3 blue; other types show nothing.
     */
    @Override
    protected void showDanmuOfType(String text, int type) {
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

    /**
     * Engine callbacks reach only a visible fullscreen fragment and only while the activity is not
     * finishing.
     */
    @Override
    public void initResult(boolean success, int err, String score) {
        super.initResult(success, err, score);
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

    /**
     * Called when preview starts; an empty race_url means this class has no races.
     */
    private void requestRaces() {
        if (TextUtils.isEmpty(race_url)) {
            log("race_url为空");
            return;
        }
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
     * Picks the first race in progress; otherwise the first not started; otherwise none. Example:
     * statuses ended, not started, not started give index 1. The chosen race's details are
     * requested with auto-listen on.
     */
    private void parseRaces(Races races) {
        this.races = races;
        log("race总共场次：" + races.total);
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

    /**
     * Replaces the summary entry at index with the full race before parsing it, so later reads of
     * races.races see the details.
     */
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

    /**
     * raceDelay is server start plus elapsed timestamp minus local time. A race whose timestamp
     * has passed its total length is skipped, and the next one requested without auto-listen, so
     * no timer starts. Otherwise the timer gets the remaining time; for example, total 60000 with
     * timestamp 20000 gives 40000. The long poll always switches to this race.
     */
    private void parseRace(int index, Races.Race race, boolean autoListen) {
        raceTimestamp = race.timestamp;
        if (autoListen) {
            raceDelay = Utils.parseServerTime(race.start_at) + race.timestamp - System.currentTimeMillis();
            log("服务器本地时间差ms: " + raceDelay);
            if (race.timestamp >= race.getTotalTimeMs()) {
                log("本场timestamp已过，请求下一场数据");
                currentRaceIndex++;
                if (currentRaceIndex < races.races.size()) {
                    requestRace(currentRaceIndex, false);
                }
                return;
            }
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
        // Only a user with chances ≥ 0 gets a watching value.
        if (user.chances >= 0) {
            user.watching = watchingPos;
        }
    }

    /**
     * Stores the result at the race's index and forwards it to whichever live and fullscreen
     * fragments exist.
     */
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

    /**
     * Race screens are plugin fragments loaded by class name; the race list sits in live_frame,
     * and exercises and results in fullscreen_frame.
     */
    private void initRaceFragment() {
        GuideHelper.hideGuide();
        liveFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.live_frame, liveFragment).commitAllowingStateLoss();
    }

    private void initRaceExerciseFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.RaceExerciseFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_frame, fullscreenFragment).commitAllowingStateLoss();
    }

    private void initRaceResultFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionResultFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_frame, fullscreenFragment).commitAllowingStateLoss();
    }

    /**
     * With E = exercise_duration and R = show_result_duration: above E+R the phase is PREPARE.
     * From E+R down to R it is RACING, with portrait turned to fullscreen and the exercise
     * fragment shown. Below R it is RESULT: the result is fetched and shown and the next race
     * requested. Example E=30, R=10: 45 prepare, 40 to 10 racing, 9 and below results. Each phase
     * change runs only once, guarded by race_state.
     */
    @Override
    protected void onRaceTimerTick(int countdown) {
        Logger.i("onRaceTimerTick: " + countdown);
        raceCountdown = countdown;
        Races.Race currentRace = getCurrentRace();
        //开始倒计时
        if (countdown > currentRace.exercise_duration + currentRace.show_result_duration) {
            //开始上课提示
            if (race_state != RACE_STATE_PREPARE) {
                race_state = RACE_STATE_PREPARE;
                stopAllBgMusic();
                startBgMusic();

            }
        }
        if (liveFragment != null) {
            liveFragment.onRaceTimeTick(currentRace, countdown);
        }
        //开始做题
        if (countdown <= currentRace.exercise_duration + currentRace.show_result_duration) {
            if (getScreenMode() == MODE_PORTRAIT) {
                changeFullscreen();
            }
            //做题提示
            if (countdown >= currentRace.show_result_duration) {
                //开始做题提示
                if (race_state != RACE_STATE_RACING) {
                    initRaceExerciseFragment();
                    handleFullscreen(true);
                    race_state = RACE_STATE_RACING;
                    stopAllBgMusic();
                    startBgMusic();

                }
            }
        }
        //开始查看结果
        if (countdown < currentRace.show_result_duration) {
            //查看结果
            if (race_state != RACE_STATE_RESULT) {
                getRaceResult(currentRaceIndex);
                initRaceResultFragment();
                // Requesting the next race here also moves the long poll to it through parseRace.
                if (currentRaceIndex < getRaces().size() - 1) {
                    requestRace(currentRaceIndex + 1, false);
                }
                race_state = RACE_STATE_RESULT;
                stopAllBgMusic();
            }
        }
        if (fullscreenFragment != null) {
            fullscreenFragment.onRaceTimeTick(currentRace, countdown);
        }
    }

    /**
     * Resets race_state. Outside preview it stops there. Otherwise it leaves fullscreen and drops
     * the race layer. After the last race it shows overall results, stops polling, fetches
     * statistics and re-checks the guide 6 s later. Before that it moves to the next race with a
     * timer for its full length.
     */
    @Override
    protected void onRaceTimerFinished() {
        Logger.i("onRaceTimerFinished");
        race_state = RACE_STATE_NONE;
        if (!isCurrentStage("课前预习")) {
            return;
        }
        handleFullscreen(false);
        if (fullscreenFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fullscreenFragment).commitAllowingStateLoss();
            fullscreenFragment = null;
        }
        if (currentRaceIndex == getRaces().size() - 1) {
            race_state = RACE_STATE_ALL_RESULT;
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
            startRaceTimer(getCurrentRace().getTotalTimeMs());
        }
    }

    /**
     * Restarts the shared long-poll helper for this race, from message id 0 with timeout 3;
     * messages are parsed against the race at index.
     */
    private void startLongPoll(int index) {
        LongpollHelper.getInstance().stop();
        LongpollHelper.getInstance().setCallback(new LongpollHelper.Callback() {
            @Override
            public void onMessage(JsonArray data) {
                parseMessage(index, data);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        Races.Race race = getRaces().get(index);
        LongpollHelper.getInstance().setTimeout(3);
        LongpollHelper.getInstance().setLast_id(0);
        LongpollHelper.getInstance().setMe(race.me);
        LongpollHelper.getInstance().start(getRealUrl(race.message_url));
    }

    /**
     * welcome updates the counts and inserts or replaces the user. fail updates the counts and
     * moves the failed user, with the new chances, to the end of the list. One LongpollEvent is
     * posted per batch that held either type.
     */
    private void parseMessage(int index, JsonArray data) {
        Races.Race race = getRaces().get(index);
        boolean hasNew = false;
        for (int i = 0; i < data.size(); i++) {
            JsonObject jsonObject = data.get(i).getAsJsonObject();
            String type = jsonObject.get("type").getAsString();
            JsonObject jdata = jsonObject.get("data").getAsJsonObject();
            switch (type) {
                case "welcome":
                    if (jdata.has("total_user_count")) {
                        race.total_user_count = jdata.get("total_user_count").getAsInt();
                    }
                    if (jdata.has("failed_user_count")) {
                        race.failed_user_count = jdata.get("failed_user_count").getAsInt();
                    }
                    if (jdata.has("reward_score")) {
                        race.reward_score = jdata.get("reward_score").getAsInt();
                    }
                    hasNew = true;
                    if (!jdata.has("user")) {
                        break;
                    }
                    JsonObject juser = jdata.get("user").getAsJsonObject();
                    Races.User user = new Gson().fromJson(juser, Races.User.class);
                    if (race.users == null) {
                        race.users = new ArrayList<>();
                    }
                    if (race.users.contains(user)) {
                        int pos = race.users.indexOf(user);
                        race.users.set(pos, user);
                    } else {
                        race.users.add(user);
                    }
                    break;
                case "fail":
                    if (jdata.has("total_user_count")) {
                        race.total_user_count = jdata.get("total_user_count").getAsInt();
                    }
                    if (jdata.has("failed_user_count")) {
                        race.failed_user_count = jdata.get("failed_user_count").getAsInt();
                    }
                    if (jdata.has("reward_score")) {
                        race.reward_score = jdata.get("reward_score").getAsInt();
                    }
                    hasNew = true;
                    if (!jdata.has("user")) {
                        break;
                    }
                    JsonObject zjuser = null;
                    zjuser = jdata.get("user").getAsJsonObject();
                    long id = zjuser.get("id").getAsLong();
                    int chances = zjuser.get("chances").getAsInt();
                    Races.User fuser = race.getUser(id);
                    if (fuser != null) {
                        fuser.chances = chances;
                        race.users.remove(fuser);
                        race.users.add(fuser);
                    }
                    break;
            }
        }
        if (hasNew) {
            //通知刷新
            LoggerUtil.d("发送onLongpollMessage消息");
            EventBus.getDefault().post(new LongpollEvent());
        }
    }

    /**
     * json must parse as JSON. It is sent to the current race's message URL with 3 retries, and
     * the result is only logged.
     */
    public void postRaceMessage(String json) {
        JsonParser parser = new JsonParser();
        JsonElement data = parser.parse(json);
        ApiHandler.getBaseApi().commonRequest(getRealUrl(getCurrentRace().message_url), data)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("postRaceMessage error: " + e);
                    }

                    @Override
                    public void onNext(ResponseBody data) {
                        log("postRaceMessage result: " + data);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fetches overall race statistics and passes the raw JSON text to the live fragment.
     */
    public void getRaceStatistics() {
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(races.statistics_url))
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceStatistics error: " + e);
                    }

                    @Override
                    public void onNext(JsonObject data) {
                        log("getRaceStatistics result: " + data);
                        if (liveFragment != null) {
                            liveFragment.onGetRaceStatistics(data.toString());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Prefers race.me; otherwise searches users for the local id; 0 when neither has it.
     */
    public int getMyCurrentChance() {
        int chance = 0;
        if (getCurrentRace().me != null) {
            chance = getCurrentRace().me.chances;
        } else if (getCurrentRace().users != null) {
            for (Races.User user : getCurrentRace().users) {
                if (user.id == welcome.id) {
                    chance = user.chances;
                    break;
                }
            }
        }
        return chance;
    }

    public int getRaceCountdown() {
        return raceCountdown;
    }

    public List<Races.Race> getRaces() {
        return races.races;
    }

    public Races.Result[] getRaceResults() {
        return raceResults;
    }

    public Races.Rule getRule() {
        return races.rule;
    }

    public int getCurrentRaceIndex() {
        return currentRaceIndex;
    }

    /**
     * Requires loaded races and a valid currentRaceIndex; with -1 this throws.
     */
    public Races.Race getCurrentRace() {
        return getRaces().get(currentRaceIndex);
    }

    public int getRaceState() {
        return race_state;
    }

    public void shareRaceImage(final Races.Winner me) {
        // The flag blocks overlapping builds while Glide is still loading. It is set only after the
        // null check, so a call with a null winner or reward does not block later calls.
        if (isShareBitmapBuild) {
            return;
        }
        if (me == null || me.reward == null) {
            return;
        }
        isShareBitmapBuild = true;
        // The image file is named with a timestamp in the cache directory, and the bitmap is
        // recycled once written. The loaded drawable must be a BitmapDrawable.
        GlideUtil.loadDrawable(this, me.thumbnail, 0, 0, false, GlideUtil.MODE_CENTER_CROP, new GlideUtil.Callback() {
            @Override
            public void onResourceReady(Drawable drawable) {
                Bitmap avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
                Bitmap bitmap = BitmapUtil.getRaceShareBitmap(WangXiaoActivity.this, avatarBitmap, me);
                String imgName = "race_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date())+".jpg";
                File file = new File(getCacheDir(), imgName);
                ImageUtil.compressBmpToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file);
                bitmap.recycle();
                showShareImage(file);
                isShareBitmapBuild = false;
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                isShareBitmapBuild = false;
            }
        });
    }

    /**
     * 显示快速评价
     */
    private void showEvaluate() {
        if (room.links == null || TextUtils.isEmpty(room.links.get("survey"))) {
            Logger.d("无快速评价数据");
            return;
        }
        Logger.d("快速评价");
        // Set before inflating, since a ViewStub can be inflated only once.
        isShowEvaluate = true;
        vsEvaluate = findViewById(R.id.vs_evaluate);
        vsEvaluate.inflate();
        evaluateLayout = findViewById(R.id.layout_evaluate);

        final RxTimerUtil rxTimerUtil = new RxTimerUtil();
        // Without a choice within 10 s, level 0 is submitted and the form hidden.
        rxTimerUtil.timer(10 * 1000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {

            }

            @Override
            public void onFinish() {
                Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                builder.appendQueryParameter("level", "0");
                submitEvaluate(builder.toString());
                hideEvaluate();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final int[] imgResIds = {R.drawable.wx_ic_evaluate_1, R.drawable.wx_ic_evaluate_2, R.drawable.wx_ic_evaluate_3, R.drawable.wx_ic_evaluate_4, R.drawable.wx_ic_evaluate_5};
        final String[] strings = {"很差", "较差", "一般", "好", "很好"};
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<EvaluateViewHolder>() {
            @Override
            @NonNull
            public EvaluateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_evaluate, parent, false);
                return new EvaluateViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final EvaluateViewHolder holder, final int position) {
                holder.iv.setImageResource(imgResIds[position]);
                holder.tv.setText(strings[position]);
                holder.tv.setTextColor(0xFF999999);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinds the previously chosen item so its highlight colour resets.
                        if (evaluatePosition != -1) {
                            notifyItemChanged(evaluatePosition);
                        }
                        rxTimerUtil.cancel();
                        evaluatePosition = position;
                        holder.tv.setTextColor(0xFFFFCF0D);
                        holder.iv.setScaleX(0.2f);
                        holder.iv.setScaleY(0.2f);

                        SpringAnimation springAnimationX = new SpringAnimation(holder.iv, SpringAnimation.SCALE_X, 1);
                        springAnimationX.getSpring().setStiffness(1500f);
                        springAnimationX.getSpring().setDampingRatio(0.5f);
                        springAnimationX.start();
                        SpringAnimation springAnimationY = new SpringAnimation(holder.iv, SpringAnimation.SCALE_Y, 1);
                        springAnimationY.getSpring().setStiffness(1500f);
                        springAnimationY.getSpring().setDampingRatio(0.5f);
                        springAnimationY.start();

                        springAnimationX.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean canceled, float value, float velocity) {
                                hideEvaluate();
                            }
                        });
                        if (room.links != null && !TextUtils.isEmpty(room.links.get("survey"))) {
                            Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                            // Levels sent are 1 to 5 for positions 0 to 4; 0 is used for timeout
                            // and close.
                            builder.appendQueryParameter("level", position + 1 + "");
                            submitEvaluate(builder.toString());
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return strings.length;
            }

        });
        findViewById(R.id.iv_evaluate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing submits level 0 and stops the auto-submit timer. This handler reads
                // room.links without a null check, which showEvaluate already did on entry.
                Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                builder.appendQueryParameter("level", "0");
                submitEvaluate(builder.toString());
                rxTimerUtil.cancel();
                hideEvaluate();
            }
        });

        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        evaluateLayout.clearAnimation();
        evaluateLayout.startAnimation(inAnim);
    }

    /**
     * Fire-and-forget GET to the full survey URL; only success or failure is logged.
     */
    private void submitEvaluate(String url) {
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi().postEvaluate(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Logger.d("提交评价成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d("提交评价失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Ignored while the slide-out runs; the layout is set to GONE when the animation ends.
     */
    private void hideEvaluate() {
        if (isEvaluateAnim) {
            return;
        }
        final Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        evaluateLayout.clearAnimation();
        isEvaluateAnim = true;
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                evaluateLayout.setVisibility(View.GONE);
                isEvaluateAnim = false;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        evaluateLayout.startAnimation(outAnim);
    }

    private class EvaluateViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        TextView tv;

        EvaluateViewHolder(View v) {
            super(v);
            iv = v.findViewById(R.id.iv);
            tv = v.findViewById(R.id.tv);
        }
    }

    /**
     * The face detection screen returns here: orientation unlocks. On success two tips show for 3
     * s and then fade over 0.5 s, unless the activity is finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FaceDetectRequestCode) {
            lockScreen(false);
            if (resultCode == RESULT_OK) {
                final View tipsView = findViewById(R.id.iv_face_tips);
                final View tipsView2 = findViewById(R.id.iv_face_tips_2);
                tipsView.setVisibility(View.VISIBLE);
                tipsView2.setVisibility(View.VISIBLE);
                tipsView.setAlpha(1f);
                tipsView2.setAlpha(1f);
                final ValueAnimator alphaAnim = ObjectAnimator.ofFloat(1f, 0f);
                alphaAnim.setDuration(500);
                alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        tipsView.setAlpha(value);
                        tipsView2.setAlpha(value);
                        if (value == 0) {
                            tipsView.setVisibility(View.GONE);
                            tipsView2.setVisibility(View.GONE);
                        }
                    }
                });
                tipsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            alphaAnim.start();
                        }
                    }
                }, 3000);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In interrupt or preview with a fullscreen fragment, digit keys pick answers: 1 to 9 select
     * indexes 0 to 8 and 0 selects index 9. The key is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && (isCurrentStage("中断答题中") || isCurrentStage("课前预习")) && fullscreenFragment != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    fullscreenFragment.selectIndex(9);
                    return true;
                case KeyEvent.KEYCODE_1:
                    fullscreenFragment.selectIndex(0);
                    return true;
                case KeyEvent.KEYCODE_2:
                    fullscreenFragment.selectIndex(1);
                    return true;
                case KeyEvent.KEYCODE_3:
                    fullscreenFragment.selectIndex(2);
                    return true;
                case KeyEvent.KEYCODE_4:
                    fullscreenFragment.selectIndex(3);
                    return true;
                case KeyEvent.KEYCODE_5:
                    fullscreenFragment.selectIndex(4);
                    return true;
                case KeyEvent.KEYCODE_6:
                    fullscreenFragment.selectIndex(5);
                    return true;
                case KeyEvent.KEYCODE_7:
                    fullscreenFragment.selectIndex(6);
                    return true;
                case KeyEvent.KEYCODE_8:
                    fullscreenFragment.selectIndex(7);
                    return true;
                case KeyEvent.KEYCODE_9:
                    fullscreenFragment.selectIndex(8);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Enter and D-pad center toggle the control bar in the video and rest stages. For school
     * instructors, back acts on a visible fragment tagged ExerciseReviewFragmentTag first and
     * posts OnKeyDownBackEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && (isCurrentStage("视频授课") || isCurrentStage("课间休息"))) {
            toggleControlBar(true);
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isSchoolInstructor) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("ExerciseReviewFragmentTag");
            if (fragment != null && fragment.isVisible()) {
                transaction.remove(fragment);
                EventBus.getDefault().post(new OnKeyDownBackEvent());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isInvite) {
            // Any touch cancels the pending MSG_FINISH while inviting, so user activity resets
            // that delayed action.
            handler.removeMessages(MSG_FINISH);
        }
        return super.dispatchTouchEvent(ev);
    }

}
