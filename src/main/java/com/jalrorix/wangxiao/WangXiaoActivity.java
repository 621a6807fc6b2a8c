package com.jalrorix.wangxiao;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.tools.UsagePrinter;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.view.CenterImageSpan;
import com.jalrorix.wangxiao.view.DragView;
import com.othershe.nicedialog.BaseNiceDialog;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.n;
import io.reactivex.o;
import io.reactivex.p;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import master.flame.danmaku.ui.widget.DanmakuView;
import org.reactivestreams.Subscription;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    public static final int MODE_PORTRAIT = 0;
    public static final int MODE_LANDSCRAPE = 1;
    public static final int MODE_FULLSCREEN = 2;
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
    public static final int RACE_STATE_NONE = 0;
    public static final int RACE_STATE_PREPARE = 1;
    public static final int RACE_STATE_RACING = 2;
    public static final int RACE_STATE_RESULT = 3;
    private static final int RACE_STATE_ALL_RESULT = 4;

    private MainFragment mainFragment;
    private MainImFragment mainImFragment;
    private ViewGroup contentLayout;
    private View tabLayout;
    private ViewGroup rootLayout;
    private ViewGroup userSelectLayout;
    private ViewGroup liveLayout;
    private ViewGroup cameraLayout;
    private ViewGroup imLayout;
    private ViewGroup questionsClassmatesLayout;
    private DragView zjBtn;
    private TextView tipsView;
    private ZJHelper zjHelper;

    private BaseFragment liveFragment;
    private VideoFragment videoFragment;
    private CameraFragment cameraFragment;
    private QuestionsClassmatesFragment questionsClassmatesFragment;
    private SelectUserFragment selectUserFragment;
    public ViewStub exercise_analyse_frame;
    private BaseFragment fullscreenFragment;
    private ImageView mainBgView;


    private TvPlayFragment tvPlayFragment;

    private static final String TAG = "WangXiaoActivity";
    private static final int WS_RETRY_NUM = 1;
    private static final int MSG_PING_TIMEOUT = 101;
    private static final int MSG_INIT = 102;
    private static final int MSG_BACK_PRESS = 104;
    private static final int MSG_HIDE_TIPS = 105;
    private static final int MSG_HIDE_SCORE_EXPLAIN = 106;
    private static final int MSG_RECONNECT = 107;
    private static final int MSG_NET_TRAFFIC = 108;
    private static final int MSG_FINISH = 109;
    /**
     * A ping is sent every 10 s. If no pong arrives within 30 s, that is about three missed
     * intervals.
     */
    private static final long PING_INTERVAL = 10 * 1000L;
    private static final long PONG_TIMEOUT = 30 * 1000L;

    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private ViewGroup evaluateLayout;
    private ViewStub vsEvaluate;
    private ChangeLineHelper changeLineHelper;
    private TextView classCodeView;
    private FrameLayout viewCountDownLayout;
    private ImageView ivLiftCardTips;
    /**
     * Index i holds the count-down frame for the number i + 1, so there are 10 entries for counts
     * 1 to 10.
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

    private boolean showTipsLater;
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

    private boolean isShowCard;

    private boolean isShareBitmapBuild;

    private Schedule schedule;
    List<PkResult> pkSummaryData;

    private boolean allowStageFallback;
    CenterImageSpan centerImageSpan;
    private long changeLineTime;
    private long classTimeAfterRelaxStartAt;
    private TextView debugBtn;
    private TextView delayText;
    private long delayTime;
    private int errorTimes;
    private Video first_video;
    private long first_video_start;
    private int fixTimes;
    public long focus;
    public boolean hasGetAccess;
    private boolean hasSchedule;
    private boolean isBackPressed;
    boolean isConnected;
    private boolean isEvaluateAnim;
    private boolean isFaceDetect;
    private boolean isFirstTime;
    private boolean isShowEvaluate;
    private boolean isTrial;
    private long lastTotalBytes;
    private long leftInterruptTime;
    private boolean mCanShowGuide;
    private Disposable mDisposable;
    private boolean needInitStage;
    private boolean needUploadLog;
    private int netSpeed;
    private Disposable pingDisposable;
    private int pongReceived;
    private Subscription preloadDisposable;
    private int raceCountdown;
    private long raceDelay;
    private Races.Result[] raceResults;
    private long raceTimestamp;
    private Races races;
    private long reconnectDelayTime;
    private boolean shouldFullscreen;
    private Spinner spinner;
    private long tempUserCompare;
    boolean timeChecked;
    public boolean useSysCache;
    public long userPresent;
    private long videoAfterRelaxStartAt;
    private ScalableVideoView vv_loading;
    boolean isConnectSuccess = false;
    private int currentWsRetryCount = 0;
    private boolean isUserSelectShow = false;
    private List<JsonObject> flowerInfoList = new ArrayList<>();
    /**
     * -1 means no race has been selected yet.
     */
    private int currentRaceIndex = -1;
    private int race_state = 0;
    /**
     * -1 means no evaluate position has been set.
     */
    private int evaluatePosition = -1;
    private int FaceDetectRequestCode = 32;

    /**
     * Unlocks the screen orientation, unless forced fullscreen is on, in which case it stays
     * locked.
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
            if (flowerInfoList.size() > 0) {
                JsonObject object = flowerInfoList.get(0);
                flowerInfoList.remove(0);
                // Each queued object must hold target_user_id, from_user_id and count. If one is
                // missing, getAs* throws on this thread.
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

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        //是否使用缓存,ott默认使用缓存
        useSysCache = isOtt;

        ws_url = intent.getStringExtra("ws_url");
        race_url = intent.getStringExtra("race_url");
        PreferenceUtil.setSharePref(this, "wx_ws_url", ws_url);
        // If start_at is missing or cannot be parsed, the parser returns 0, and the start time
        // falls back to now.
        start_time = Utils.parseTimeString2(intent.getStringExtra("start_at"));
        if (start_time == 0) {
            start_time = System.currentTimeMillis();
        }

        im_group_id = intent.getStringExtra("im_group_id");
        String http_urls_str = intent.getStringExtra("http_urls");

        isTrial = intent.getBooleanExtra("is_trial", false);

        // All seven keys are read in order into http_urls. A missing key or bad JSON stops the
        // reading at that point, so the keys before it are kept and the rest are left out. A null
        // http_urls_str also ends up in this catch.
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
        // A null bundle means a fresh start, and there is no saved fragment state to clear.
        if (null != savedInstanceState) {
            // Drops the saved fragment state before super.onCreate, so the system does not
            // re-create old fragments on restore; this screen builds its fragments again during
            // its staged init instead.
            savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDarkStatusIcon(true);
        setContentView(R.layout.activity_wang_xiao);
        mainBgView = (ImageView) findViewById(R.id.main_bg);
        liveLayout = (ViewGroup) findViewById(R.id.live_frame);
        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
        cameraLayout = (ViewGroup) findViewById(R.id.camera_frame);
        imLayout = (ViewGroup) findViewById(R.id.im_frame);
        questionsClassmatesLayout = (ViewGroup) findViewById(R.id.questions_classmates_frame);
        ViewStub viewStub = (ViewStub) findViewById(R.id.vs_layout_zj);
        zjBtn = (DragView) findViewById(R.id.zj_btn);
        zjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjHelper.showZJ();
            }
        });
        zjHelper = new ZJHelper(this, viewStub);
        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        userSelectLayout = (ViewGroup) findViewById(R.id.user_select_frame);
        // The danmu stub is inflated and bound only when the screen is not forced to fullscreen.
        // In forced fullscreen the DanMuHelper is never bound here.
        if (!forceFullscreen) {
            ViewStub vsDanmu = (ViewStub) findViewById(R.id.vs_danmu);
            DanmakuView danmuView = (DanmakuView) vsDanmu.inflate();
            DanMuHelper.getInstance().bind(danmuView);
        }
        tipsView = (TextView) findViewById(R.id.tips_text);
        classCodeView = (TextView) findViewById(R.id.class_code);
        tvScoreExplain = (TextView) findViewById(R.id.tvScoreExplain);
        changeLineHelper = new ChangeLineHelper(this);
        exercise_analyse_frame=(ViewStub)findViewById(R.id.exercise_analyse_frame);

        ViewStub billow_frame = (ViewStub) findViewById(R.id.interrupt_result_frame);

        // Non-instructors get a random value of 0 or 1 from nextInt(2). School instructors always
        // get 2.
        int rand = !isSchoolInstructor ? new Random().nextInt(2) : 2;
        interuptResultHelper = new InteruptResultBaseHelper(this, billow_frame, rand);
        ivLiftCardTips = (ImageView) findViewById(R.id.iv_lift_card_tips);
        lottieAnimationView = (LottieAnimationView) findViewById(R.id.lottie_layer_name);
        log(">>>>>网校进入");

        init();
        playWelcome();
        printNetSpeed();

        if (isOtt) {
            UsagePrinter.getInstance().init(this, 5000L);
            UsagePrinter.getInstance().start();
        }
    }

    /**
     * Only before API 23 (M) does this check by trying to record, on an RxJava background
     * scheduler. From M on, nothing is done here. A RuntimeException counts as no permission, and
     * so does testAudio() returning 0 or less.
     */
    private void checkAudioPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            n.create(new p<Void>() {
                @Override
                public void subscribe(o<Void> e) throws Exception {
                    try {
                        initAudioUtil(null);
                        audioPermission = testAudio() > 0;
                    } catch (RuntimeException eV) {
                        audioPermission = false;
                    }
                }
            }).subscribeOn(Schedulers.b()).subscribe();
        }
    }

    private void init() {
        addWxLoading();
        initDebug();
        changeLayout(isPortrait());
        sendInitMessage(1, 200);
        centerImageSpan = new CenterImageSpan(this, R.drawable.wx_countdown_icon);
    }

    /**
     * Init runs in numbered steps through the handler as MSG_INIT with arg1 = step, each posted
     * after a delay. This lets the first layout pass and the loading video appear before the
     * heavier work runs.
     */
    private void sendInitMessage(int step, long delay) {
        Message obtain = handler.obtainMessage(MSG_INIT, step, 0);
        handler.sendMessageDelayed(obtain, delay);
    }

    /**
     * Steps run in order 1 → 2 → 3. Step 1 builds the frames and posts step 2 after 500 ms. Step 2
     * checks the network and posts step 3 after 1000 ms. So from init() the engine starts about
     * 200 + 500 + 1000 = 1700 ms later, unless step 2 returns early.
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
            // The IM frame is built only when IM is on and a landscape screen is available.
            if (hasIM && hasLandScreen()) {
                initMainImFrame();
            }
            sendInitMessage(2, 500);
        } else if (msg == 2) {
            // With no network, step 2 returns before posting step 3. The only way out is the
            // dialog, which finishes the activity, so the websocket, IM and engine are never
            // started.
            if (!NetworkUtil.isNetworkConnected(this)) {
                showDialog("提示", "没有网络，请检查网络连接", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return;
            }
            // On mobile data, the websocket waits for the user to choose "继续". IM login, danmu and
            // step 3 still go ahead without waiting for that choice. OTT devices skip this prompt.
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
            if (hasIM) {
                loginIm();
            }
            initDanmu();
            sendInitMessage(3, 1000);
        } else if (msg == 3) {
            // On OTT, step 3 does nothing, so initEngine is never called there.
            if (!isOtt) {
                initEngine();
            }
        }
    }

    /**
     * The loading background image and the looping video share one params object, which pins them
     * to all four sides of rootLayout. The video is added second, so it draws on top of the image.
     */
    private void addWxLoading() {
        vv_loading = new ScalableVideoView(this);
        // If the raw video cannot be loaded, the loading view is still added with the background
        // image behind it.
        try {
            vv_loading.setRawData(R.raw.wx_loading);
            vv_loading.a();
        } catch (IOException e) {
            e.printStackTrace();
        }
        vv_loading.setScalableType(ScalableType.CENTER_CROP);
        vv_loading.setLooping(true);
        vv_loading.c();
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        params.d = rootLayout.getId();
        params.g = rootLayout.getId();
        params.h = rootLayout.getId();
        params.k = rootLayout.getId();

        loadingBgView = new ImageView(this);
        loadingBgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadingBgView.setImageResource(R.drawable.wx_loading_bg);
        rootLayout.addView(loadingBgView, params);
        rootLayout.addView(vv_loading, params);
    }

    /**
     * Safe to call more than once. vv_loading is the guard, and nulling both views makes later
     * calls do nothing.
     */
    private void removeWxLoading() {
        if (vv_loading != null) {
            vv_loading.d();
            vv_loading.f();
            rootLayout.removeView(loadingBgView);
            rootLayout.removeView(vv_loading);
            loadingBgView = null;
            vv_loading = null;
        }
    }

    /**
     * Reuses the open loading dialog if there is one. Otherwise it opens a cancelable one, and
     * cancelling it finishes the activity.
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

}
