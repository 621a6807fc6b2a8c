/*
 * Provides the shared base for live-class screens. onCreate reads feature flags from the launching
 * intent, then sets up short sound effects, the IM helper, an orientation sensor pipeline and a
 * Handler that turns timer ticks into onStageTimerTick and onRaceTimerTick calls. Subclasses fill
 * in hooks such as handleWsMessage, getScreenBitmap, addScreenShotLayout, getClassId and
 * getLessonId, and set room, ws_url, im_group_id, welcome and currentStage, which the IM,
 * websocket, screenshot and upload paths read. Sensor angles go through orientationChanged into a
 * subject that subscribeOritation samples once per second before calling setOrientation.
 * Screenshots and evaluation audio are uploaded to object storage with a token fetched from the
 * API, and the result is then reported to the server.
 */
package com.jalrorix.wangxiao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.event.WXEnterEvent;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.OrderMessageEntity;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.commonlib.view.emojicon.ImageSpanAlignCenter;
import com.jalrorix.tools.AssetsMediaPlayerPool;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.OssUploadUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.HttpDns;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.AudioDataBody;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.SaveCaptureResult;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Welcome;
import com.jalrorix.wangxiao.bean.WxSystemMessage;
import com.jalrorix.wangxiao.bean.WxToUserMessage;
import com.jalrorix.wangxiao.event.ImRefreshEvent;
import com.jalrorix.wangxiao.event.ImStatusEvent;
import com.jalrorix.wangxiao.event.ScreenOrientationChangedEvent;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.tencent.qcloud.timchat.message.NTimMessage;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.model.TimCustomInfo;
import com.tencent.qcloud.timchat.utils.IMHelper;
import com.tencent.qcloud.timchat.utils.TimHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播抽象基类
 */

public abstract class BaseActivity extends AbsFunctionActivity implements Handler.Callback, AbsFunctionActivity.AIEngineCallback {
    /**
     * Half-width, in degrees, of the window around 0, 90, 180 and 270 that orientationChanged
     * treats as a settled position. A reading of 80 falls in 75..105 and counts as reverse
     * landscape.
     */
    private static final int THRESHOLD = 15;

    /**
     * Last orientation classified from the sensor. It is stored even while rotation is locked, so
     * setLandScrape can still pick the landscape side the device is actually held in.
     */
    private int sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public boolean isPaused;
    private boolean spaceNotEnough;
    /**
     * Set from the engine's init callback. initEngine checks it, so once init has succeeded a
     * second call does nothing.
     */
    private boolean engineInited;

    @Override
    public void initResult(boolean succeed, final int code, final String msg) {
        // A failed init leaves this false, so a later initEngine call will try again.
        engineInited = succeed;

    }

    @Override
    protected void handleEngineError(final int errCode, final String errStr) {
        // Only this engine error code is recorded. It latches spaceNotEnough to true, and nothing
        // here resets it.
        if (errCode == 70013) {
            spaceNotEnough = true;
        }

    }

    public boolean isEngineInited() {
        return engineInited;
    }

    public boolean getForceFullscreen() {
        return forceFullscreen;
    }

    public boolean isSpaceNotEnough() {
        return spaceNotEnough;
    }

    public void initEngine() {
        if (engineInited) {
            return;
        }
        initEngineNoUI(this);
    }

    /**
     * These feature flags are public so other screen components can read them. Most are
     * overwritten by parseIntent, whose intent defaults can differ from these starting values, as
     * with isOtt.
     */
    public boolean hasIM = true;
    public boolean im_banned = false;//是否被禁言了
    protected long liftBanTime;//禁言时间截止
    public boolean hasVideo = true;
    public boolean hasScreenCut = true;
    public boolean interruptCut = true;
    public boolean hasLockView = true;
    public boolean hasCamera = true;
    public boolean hasFastEvaluation = true;
    public boolean hideShare;
    public boolean forceFullscreen; //是否强制全屏（即使在平板上也不会大小班布局）
    public boolean isOtt = true;
    /**
     * Room data is assigned by subclasses. The local IM helpers below return early when it or its
     * lesson is null, and the upload code skips ids it cannot read.
     */
    protected Room room;
    protected long start_time;

    protected String ws_url;
    protected String im_group_id;
    protected int screenHeight;
    protected int screenWidth;
    protected float density;
    /**
     * Exposed through getHttpUrls; nothing in this class fills it, so it starts empty.
     */
    protected HashMap<String, String> http_urls = new HashMap<>();
    protected String video_url;
    protected String race_url;
    public String scan_url;

    public boolean answer_model;
    public boolean isBigClass;
    public boolean isInvite;//是否试听
    public boolean isSchoolInstructor; //是否带班老师

    /**
     * Maps an asset file name under wx_sounds to its SoundPool sample id. It is filled on an io
     * thread by initSoundPool, so a lookup made before loading finishes finds nothing and plays no
     * sound.
     */
    private Map<String, Integer> soundIds = new HashMap<>();
    private SoundPool soundPool;
    /**
     * Carries playSoundThrottle requests into a 500 ms throttle. Its subscription is kept in
     * playSoundDisposable and disposed in onDestroy.
     */
    private PublishSubject<String> playSoundPublishSubject;
    private Disposable playSoundDisposable;
    /**
     * Plays longer background tracks from the wx_bg_music asset folder, kept separate from the
     * SoundPool effects.
     */
    private AssetsMediaPlayerPool mediaPlayerPool;
    private boolean showStatusBar = true;

    /**
     * screenLocked and disableSensor each stop sensor readings from reaching the orientation
     * subject and from being applied by subscribeOritation.
     */
    private boolean screenLocked;
    private boolean disableSensor;
    private OrientationEventListener orientationEventListener;
    /**
     * Carries classified orientations from orientationChanged to the subscription made in
     * subscribeOritation. oritationDisposable holds that subscription so it can be replaced or
     * ended.
     */
    private Subject<Integer> orientationChangedSubject;
    private Disposable oritationDisposable;
    protected int screenMode;
    private AudioManager mAm;
    /**
     * Either ott or android. It is derived from isOtt in parseIntent and appended to the websocket
     * url by getRealUrl.
     */
    private String platform;

    /**
     * isScreenCutting covers the span from capture until the preview closes, and isScreenUploading
     * covers the upload. While either is set, onScreenCut refuses a new capture.
     */
    private boolean isScreenCutting = false;
    private boolean isScreenUploading = false;

    private View screenShotLayout;
    private ImageView screenShotImage;
    private TextView screenShotShare;
    /**
     * Its id is used as the IM login user id and inside uploaded screenshot object keys, so it
     * must be set before IM login or a screenshot.
     */
    public Welcome welcome;
    TimHelper timHelper;
    /**
     * Set by subclasses. isCurrentStage compares its name, and the throttled sound path only plays
     * while that name matches a given stage.
     */
    protected Schedule.Stage currentStage;

    public boolean audioPermission = true;


    /**
     * These sound constants name files in the wx_sounds or wx_bg_music asset folders. playSound
     * keys on the bare file name, as stored in soundIds.
     */
    public static final String SOUND_KEY = "键盘按键.ogg";
    public static final String MUSIC_YUXI = "01课前预习-背景音乐.mp3";
    public static final String SOUND_YUXI_ENTER = "01课前预习-学员进入.mp3";
    public static final String SOUND_YUXI_KNOCKOUT = "01预习-本轮被淘汰.mp3";
    public static final String SOUND_YUXI_WIN = "01预习-自己胜利.mp3";
    public static final String SOUND_YUXI_REVIVAL = "01预习-复活.mp3";
    public static final String SOUND_YUXI_ELSE_WIN = "01预习-他人胜利.mp3";
    public static final String SOUND_YUXI_ALL_LOSS = "01预习-无人胜利.mp3";
    public static final String MUSIC_YUXI_RACEING = "01预习-答题中.mp3";
    public static final String MUSIC_YUXI_RACE_PREPARE1 = "01预习-等待竞答35s版.mp3";
    public static final String MUSIC_YUXI_RACE_PREPARE2 = "01预习-等待竞答10s版.mp3";
    public static final String MUSIC_FENZU = "02分组-背景音乐.mp3";
    public static final String SOUND_FENZU_ENTER = "02分组-学员进入战队.mp3";
    public static final String SOUND_FENZU_XIPAI = "02分组-洗牌.mp3";
    public static final String SOUND_FENZU_CLICK = "02分组-点击卡牌.mp3";
    public static final String SOUND_FENZU_RESULT = "02分组-翻牌结果.mp3";
    public static final String SOUND_INTERRUPT_RESULT_WIN = "5.PK结果赢.mp3";
    public static final String SOUND_INTERRUPT_RESULT_LOSE = "5.PK结果输.mp3";
    public static final String SOUND_INTERRUPT_RESULT_DRAW = "5.PK结果平.mp3";
    public static final String SOUND_INTERRUPT_RESULT_DRAW_NEW = "interupt_draw.mp3";
    public static final String SOUND_INTERRUPT_RESULT_LOSE_NEW = "interupt_fail.mp3";
    public static final String SOUND_INTERRUPT_RESULT_WIN_NEW = "interupt_success.mp3";
    public static final String SOUND_INTERRUPT_CORRECT = "02中断答题正确.mp3";
    public static final String SOUND_INTERRUPT_WRONG = "02中断答题错误.mp3";
    public static final String MUSIC_RESULT = "08公布结果-背景音乐.mp3";
    public static final String SOUND_KEHOU_SHOW_INFO = "08公布结果-信息上浮呈现.mp3";
    public static final String SOUND_KEHOU_EXERCISE = "08公布结果-答案解析点题.mp3";
    public static final String SOUND_PK_WRONG = "03热身PK-错误.mp3";
    public static final String SOUND_PK_RIGHT = "03热身PK-正确.mp3";
    public static final String SOUND_PK_FINISH = "03热身PK-答题完毕.mp3";
    public static final String SOUND_REPORT_PROGRESS = "9.学分报告进度条.mp3";
    public static final String MUSIC_ZUOYE = "04布置作业-背景音乐.mp3";
    public static final String SOUND_ZUOYE = "04布置作业-作业呈现.mp3";
    public static final String MUSIC_HONGBAO = "05抢红包-背景音乐.mp3";
    public static final String SOUND_HONGBAO_CLICK = "05抢红包-点击红包.mp3";
    public static final String SOUND_HONGBAO_TIME = "05抢红包-倒计时.mp3";
    public static final String SOUND_HONGBAO_NORMAL = "05抢红包-手气平平.mp3";
    public static final String SOUND_HONGBAO_EMPTY = "05抢红包-抢到空红包.mp3";
    public static final String SOUND_HONGBAO_BAD_LUCK = "05抢红包-运气不好.mp3";
    public static final String SOUND_HONGBAO_GOOD_LUCK = "05抢红包-运气很好.mp3";
    public static final String SOUND_HONGBAO_GOOD = "05抢红包-抢到有钱的红包.mp3";
    public static final String SOUND_HONGBAO_NO_PERMISSION = "05抢红包-无权限抢红包提示.mp3";
    public static final String SOUND_HONGBAO_HAVE_PERMISSION = "05抢红包-有权限抢红包提示.mp3";
    public static final String SOUND_HONGBAO_RESULT_NO_PERMISSION = "05抢红包-无权限抢红包的结果.mp3";
    public static final String SOUND_MEDAL_CLICK = "06领取勋章-点击领取.mp3";
    public static final String SOUND_MEDAL_GET = "06领取勋章-勋章点亮.mp3";
    public static final String SOUND_CLICK = "07-点击按钮.mp3";
    public static final String SOUND_MVP = "6.MVP音效.mp3";
    /**
     * Six asset URIs indexed from zero, so index 0 is num1.mp3 and index 5 is num6.mp3.
     */
    public static final String[] NUM_AUDIO_FILE = {
            "file:///android_asset/num1.mp3",
            "file:///android_asset/num2.mp3",
            "file:///android_asset/num3.mp3",
            "file:///android_asset/num4.mp3",
            "file:///android_asset/num5.mp3",
            "file:///android_asset/num6.mp3"
    };

    /**
     * Created in onCreate with this activity as its callback, so timer ticks posted to it arrive
     * in handleMessage on the main thread.
     */
    protected Handler handler;

    protected void subscribeOritation() {
        // In forced full screen no sensor subscription is made, so the orientation set elsewhere
        // stays in place.
        if (forceFullscreen)
            return;
        // Any earlier subscription is dropped first, so repeated calls never leave two subscribers
        // rotating the screen.
        disposeOritation();
        // sample(1, SECONDS) passes only the latest reading in each second. A device swinging
        // through several positions therefore rotates the screen at most once per second, and only
        // to where it settled.
        orientationChangedSubject
                .subscribeOn(Schedulers.io())
                .sample(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(final Disposable d) {
                        oritationDisposable = d;
                    }

                    @Override
                    public void onNext(final Integer integer) {
                        // The locks are checked again here because they may have been set after
                        // the value entered the subject.
                        if (!screenLocked && !disableSensor && !isControlBarLocked()) {
                            setOrientation(integer);
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void setOrientation(int requestedOrientation) {
        // Skips the call when the screen is already in the requested orientation, so listeners of
        // ScreenOrientationChangedEvent only hear about real changes.
        if (getScreenOrientation() != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
            EventBus.getDefault().post(new ScreenOrientationChangedEvent(requestedOrientation));
        }
    }

    /**
     * Ends the current sensor subscription, if any; subscribeOritation can create a new one later.
     */
    protected void disposeOritation() {
        if (oritationDisposable != null && !oritationDisposable.isDisposed()) {
            oritationDisposable.dispose();
        }
    }

    public boolean isOldDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public void log(String msg) {
        Logger.d(msg);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size and density are captured once, in pixels, at creation; this class does not
        // refresh them on rotation.
        mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // parseIntent must run before initTim because it sets hasIM. It must also run before
        // anything that reads forceFullscreen or isOtt.
        parseIntent(getIntent());
        initSoundPool();
        if (hasIM) {
            initTim();
        }
        // The listener is only enabled in onResume and disabled in onPause, so sensor callbacks
        // arrive only while the screen is in front.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                BaseActivity.this.orientationChanged(orientation);
            }
        };
        handler = new Handler(this);
        // Installs a process-wide RxJava error handler that discards errors which cannot be
        // delivered, instead of letting them reach the default crash path.
        RxJavaPlugins.setErrorHandler(Functions.emptyConsumer());
        mediaPlayerPool = new AssetsMediaPlayerPool();
        // Created after the listener but before onResume enables it. orientationChanged also
        // checks it for null.
        orientationChangedSubject = PublishSubject.create();
        // Announces that the screen was entered; onDestroy posts the matching WXEnterEvent(false).
        EventBus.getDefault().post(new WXEnterEvent(true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the battery receiver only runs
        // between those two calls.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    /**
     * Only logs battery temperature, charging state and level; it changes no state.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                String statusString;
                // Missing extras fall back to -1 for temperature and 0 for status, level and
                // scale. An unknown status is logged as --.
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusString = "CHARGING";
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    statusString = "DISCHARGING";
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    statusString = "FULL";
                } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    statusString = "NOT_CHARGING";
                } else {
                    statusString = "--";
                }
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Level and scale are logged raw, for example 45/100, rather than as a percentage.
                Logger.d("电池温度：" + temperature + ", 状态：" + statusString + ", 电量：" + level + "/" + scale);
            }
        }

    };

    /**
     * Each flag has its own default when the extra is absent. isOtt defaults to false here even
     * though its field starts true, so an intent without it selects the non-OTT path.
     */
    protected void parseIntent(Intent intent) {
        hasIM = intent.getBooleanExtra("hasIM", true);
        im_banned = intent.getBooleanExtra("im_banned", false);
        hasCamera = intent.getBooleanExtra("hasCamera", true);
        hasFastEvaluation = intent.getBooleanExtra("hasFastEvaluation", true);
        forceFullscreen = intent.getBooleanExtra("forceFullscreen", false);
        hideShare = intent.getBooleanExtra("hide_share", false);
        video_url = intent.getStringExtra("video_url");
        hasVideo = intent.getBooleanExtra("hasVideo", true);
        hasScreenCut = intent.getBooleanExtra("hasScreenCut", true);
        interruptCut = intent.getBooleanExtra("interruptCut", true);
        hasLockView = intent.getBooleanExtra("hasLockView", true);
        isOtt = intent.getBooleanExtra("isOtt", false);
        isSchoolInstructor = intent.getBooleanExtra("isSchoolInstructor", false);
        isBigClass = intent.getBooleanExtra("isBigClass", false);
        isInvite = intent.getBooleanExtra("isInvite", false);
        scan_url = intent.getStringExtra("scan_url");
        // platform is derived here, so it is only correct after parseIntent runs; getRealUrl
        // relies on it.
        platform = isOtt ? "ott" : "android";
        answer_model = intent.getBooleanExtra("answer_model", false);
    }

    public HashMap<String, String> getHttpUrls() {
        return http_urls;
    }

    /**
     * The what values for timer messages. handleMessage returns false for any other value, so
     * other messages fall through.
     */
    private static final int MSG_STAGE_TIMER = 1000;
    private static final int MSG_RACE_TIMER = 1001;

    /**
     * At most one of each timer runs, because each start method stops the previous timer first.
     */
    private RxTimerUtil stageTimer;
    private RxTimerUtil raceTimer;

    /**
     * Classifies a raw sensor angle into one of three requested orientations and pushes it to the
     * subject. Angles between the windows are dropped, so the last settled value stays.
     */
    protected void orientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            Logger.w("orientation:" + orientation);
            return;
        }
        // Lenovo TAB 2 A10-70F 的orientation与其他平板相差90度
        if ("Lenovo TAB 2 A10-70F".equals(Build.MODEL)) {
            // Shifts one device model's reading back by 90 degrees and wraps negative results: 30
            // becomes -60 and then 300.
            orientation =  orientation - 90;
            if (orientation < 0) {
                orientation += 360;
            }
        }
        int newOrientation;
        // Worked cases with THRESHOLD 15: 80 gives reverse landscape, 260 gives landscape, 350 or
        // 10 give portrait, 175 also gives portrait, and 45 returns with no change.
        if ((orientation >= 90 - THRESHOLD) && (orientation <= 90 + THRESHOLD)) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if ((orientation >= 270 - THRESHOLD) && (orientation <= 270 + THRESHOLD)) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ((orientation >= 360 - THRESHOLD || orientation <= THRESHOLD)
            || ((orientation >= 180 - THRESHOLD) && (orientation <= 180 + THRESHOLD))) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
             /*当不在垂直或者水平的情况下，返回*/
            return;
        }
        // Stored before the lock check, so setLandScrape still knows the physical side while the
        // screen is locked.
        sensorOrientation = newOrientation;
        if (!screenLocked && !disableSensor && !isControlBarLocked() && orientationChangedSubject != null) {
            orientationChangedSubject.onNext(sensorOrientation);
        }
    }

    /**
     * Loads every file in the wx_sounds asset folder into one SoundPool on an io thread, keyed by
     * file name, and sets up the throttled player.
     */
    protected void initSoundPool() {
        Observable.fromCallable(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                // Allows up to 50 simultaneous streams on the music stream. soundPool is assigned
                // inside the io task, so it stays null until that task starts, which is why
                // onDestroy checks it.
                soundPool = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                String[] names = getAssets().list("wx_sounds");
                for (String name : names) {
                    AssetFileDescriptor afd = getAssets().openFd("wx_sounds/" + name);
                    // SoundPool.load is asynchronous, so a play call made right after it may be
                    // silent until the sample finishes decoding.
                    int id = soundPool.load(afd, 1);
                    soundIds.put(name, id);
                }
                return names;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        playSoundPublishSubject = PublishSubject.create();
        // throttleLast keeps only the last name requested in each 500 ms window, so a burst of
        // requests plays once. The sound is dropped unless the current stage name matches that
        // literal at the moment it fires.
        playSoundDisposable = playSoundPublishSubject
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String s) throws Exception {
                        if (isCurrentStage("中断答题中")) {
                            playSound(s);
                        }
                    }
                });
    }

    /**
     * Routes the name through the throttle instead of playing it at once; see initSoundPool.
     */
    public void playSoundThrottle(String name) {
        playSoundPublishSubject.onNext(name);
    }

    public void playSound(String name) {
        playSound(name, 0);
    }

    /**
     * loop follows SoundPool: 0 plays once and -1 repeats until stopped. Calls made while paused,
     * or for names not yet loaded, do nothing.
     */
    public void playSound(String name, int loop) {
        if (isPaused) {
            return;
        }
        if (soundIds.containsKey(name)) {
            soundPool.play(soundIds.get(name), 1.0f, 1.0f, 0, loop, 1.0f);
        }
    }

    protected void playWelcome() {
        // Uses the player returned by getExoUtil when there is one; otherwise the welcome audio is
        // skipped.
        if (getExoUtil()!=null) {
            getExoUtil().play(Uri.parse("file:///android_asset/wx_welcome.mp3"));
        }
    }

    protected void playBgMusic(String name) {
        playBgMusic(name, -1);
    }

    protected void playBgMusic(String name, int loop) {
        // The name is prefixed with the wx_bg_music folder. While paused, the last argument is 0
        // instead of 1.
        mediaPlayerPool.play(this, "wx_bg_music/" + name, loop, isPaused ? 0 : 1);
    }

    protected void stopBgMusic(String name) {
        mediaPlayerPool.stop(name);
    }

    protected void stopAllBgMusic() {
        mediaPlayerPool.stopAll();
    }

    private void setBgMusicVolume(String name, float volume) {
        mediaPlayerPool.setVolume(name, volume);
    }

    public void setVolumeAll(float volume){
        mediaPlayerPool.setVolumeAll(volume);
    }

    protected void setLandScrape() {
        // Picks the landscape side from the last sensor reading: reverse landscape only if the
        // sensor last settled there, otherwise normal landscape.
        setLandScrape(sensorOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    protected void lockScreen(boolean lock) {
        screenLocked = lock;
    }

    public void disableSensor(boolean disable) {
        disableSensor = disable;
    }

    public boolean isDisableSensor() {
        return disableSensor;
    }

    public void showStatusBar(boolean show) {
        // Returns early when the state is unchanged, so window flags are only touched on a real
        // switch.
        if (showStatusBar == show) {
            return;
        }
        showStatusBar = show;
        if (showStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void changeFullscreen() {

    }

    public int getScreenMode() {
        return screenMode;
    }

    protected void setScreenMode(final int screenMode) {
        this.screenMode = screenMode;
    }

    public boolean hasLandScreen(){
        // Split layouts are only possible on tablets that are not forced into full screen.
        return !forceFullscreen && WxUtils.isTablet(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isPaused gates playSound and the last argument given to new background music.
        isPaused = false;
        if (forceFullscreen) {
            // Forced full screen reapplies landscape every time the screen returns, using the last
            // sensor side.
            setLandScrape();
        }
        if (hasIM) {
            // Tells the IM helper which group is on screen; onPause clears it with an empty id.
            IMHelper.getInstance().setConversationId(im_group_id);
        }
        orientationEventListener.enable();
        // Audio focus is requested here and given back in onPause; the result of the request is
        // ignored.
        requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, playSound stays silent and new background music gets 0 as its last
        // argument.
        isPaused = true;
        if (hasIM) {
            IMHelper.getInstance().setConversationId("");
        }
        orientationEventListener.disable();
        abandonFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: stop the sensor and sound subscriptions, close the websocket, free
        // audio, drop pending handler work such as the screenshot auto-hide, then destroy the IM
        // helper, which exists only when hasIM.
        disposeOritation();
        if (playSoundDisposable != null) {
            playSoundDisposable.dispose();
        }
        stopWs();
        if (soundPool != null) {
            soundPool.release();
        }
        mediaPlayerPool.release();
        // Passing null removes every pending callback and message, including timer ticks that were
        // queued after the timers stopped.
        handler.removeCallbacksAndMessages(null);
        if (hasIM) {
            timHelper.destory();
        }
        EventBus.getDefault().post(new WXEnterEvent(false));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.arg1 carries the tick count set in the timer's onTick. Returning true marks the
        // message as handled.
        switch (msg.what) {
            case MSG_STAGE_TIMER: {
                onStageTimerTick(msg.arg1);
                break;
            }
            case MSG_RACE_TIMER: {
                onRaceTimerTick(msg.arg1);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    protected void onStageTimerTick(int step) {

    }

    protected void onRaceTimerTick(int step) {

    }

    protected void onStageTimerFinished() {

    }

    protected void onRaceTimerFinished() {

    }

    private boolean requestFocus() {
        // Asks for long-lived focus on the music stream and returns true only when it is granted.
        return mAm.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private int abandonFocus() {
        return mAm.abandonAudioFocus(audioFocusChangeListener);
    }
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Only permanent loss is acted on, by abandoning focus; transient losses and
                    // gains are ignored.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            abandonFocus();
                            break;
                        default:
                            break;
                    }
                }
            };

    protected String getRealUrl(String url) {
        // Appends platform and version as query parameters, choosing ? or & by whether the url
        // already has a query. A url with no query gets ?platform=android&version=N, and one
        // ending in ?a=1 gets &platform=... after it. url must not be null.
        if (url.contains("?")) {
            return url + "&platform=" + platform+"&version=" + Utils.getVersionCode(getApplicationContext());
        } else {
            return url + "?platform=" + platform+"&version=" + Utils.getVersionCode(getApplicationContext());
        }
    }

    protected void startWs() {
        // The callback is set before starting, so no early event is missed. ws_url must already be
        // set by the subclass, and it passes through getRealUrl.
        WsHelper.getInstance().setCallback(new WsHelper.Callback() {
            @Override
            public void handleWsEvent(final WsEvent event) {
                BaseActivity.this.handleWsEvent(event);
            }

            @Override
            public void handleWsError(final Throwable e) {
                BaseActivity.this.handleWsError(e);
            }
        });
        WsHelper.getInstance().startWs(getApplicationContext(), getRealUrl(ws_url));
    }

    protected void stopWs() {
        WsHelper.getInstance().stopWs();
    }

    private void handleWsEvent(WsEvent event) {
        // Maps numeric event ids to handlers: 0 open, 1 message, 2 closing, 3 closed, 4 reconnect
        // (only logged), 5 failure. Any other id is ignored.
        switch (event.id) {
            case 0:
                handleWsOpen(event.msg);
                break;
            case 1:
                handleWsMessage(event.msg);
                break;
            case 2:
                handleWsClose(event.code, event.msg);
                break;
            case 3:
                handleWsClosed(event.code, event.msg);
                break;
            case 4:
                Logger.e("reconnect...");
                break;
            case 5:
                handleWsFail(event.code, event.msg);
                break;
        }
    }

    /**
     * Subclasses override this to process server messages; the base does nothing with them.
     */
    protected void handleWsMessage(String text) {

    }

    protected void handleWsError(final Throwable e) {
        Logger.e(e, "websocket出错");
    }

    protected void handleWsOpen(String data) {
        log("websocket开启:" + data);
    }

    protected void handleWsClose(int code, String data) {
        log("websocket关闭中: " + code + ", " + data);
    }

    protected void handleWsClosed(int code, String data) {
        log("websocket关闭: " + code);
    }

    protected void handleWsFail(int code, String data) {
        log("websocket失败: " + code);
    }

    private void initTim() {
        // Wires IM helper callbacks to this activity. Status changes go out as ImStatusEvent, list
        // changes go out as ImRefreshEvent, and sender info is filled from the room roster.
        timHelper = new TimHelper(new TimHelper.Callback() {
            @Override
            public void onLoginComplete(final boolean success) {
                // Both outcomes publish the new status; only a failure also shows a toast.
                if (success) {
                    postImStatus();
                } else {
                    toast("登录失败");
                    postImStatus();
                }
            }

            @Override
            public void onLogout() {
                toast("讨论组出现问题,请点击重试");
                postImStatus();
            }

            @Override
            public void updateMessage(final NTimMessage message, final String userId) {
                setWxMsgUserinfo(message, userId);
            }

            @Override
            public void onSendCallback(final String errmsg) {
                toast(errmsg);
            }

            @Override
            public void refreshMessageList(final boolean send, final boolean newTimMessage, final boolean groupIm) {
                refreshIm(send, newTimMessage, groupIm);
            }

            @Override
            public void showDanmu(final String text, final int type) {
                showDanmuOfType(text,type);
            }

            @Override
            public void showDanmuOnAt(final List<AtInfo> atInfoList) {
                showDanmuAt(atInfoList);
            }

            @Override
            public String getLoginUserId() {
                // Reads welcome.id on demand, so welcome must be set before the IM helper asks for
                // the user id.
                return String.valueOf(welcome.id);
            }
        });
    }

    /**
     * Hooks for subclasses that show floating comments; the base ignores them.
     */
    protected void showDanmuOfType(String content, int type) {
        //ignore
    }

    protected void showDanmuAt(List<AtInfo> atInfoList) {
        //ignore
    }

    private void postImStatus() {
        EventBus.getDefault().post(new ImStatusEvent(getImStatus()));
    }

    public int getImStatus() {
        // Only valid when hasIM is true, since timHelper is created only then.
        return timHelper.getImStatus();
    }

    public void loginIm() {
        // Posts the current status before login starts so listeners can show a pending state. It
        // then logs in with the group id, start time and ban end time.
        postImStatus();
        timHelper.loginIm(this, im_group_id, start_time, liftBanTime);
    }

    private void setWxMsgUserinfo(NTimMessage message, String id) {
        // Leaves the message untouched when the room is missing or the sender id is not in it.
        Room room = getRoomData();
        if (room != null) {
            Room.User user = room.getUser(id);
            if (user != null) {
                timHelper.setWxMsgUserinfo(message, user.name, user.head_img);
            }
        }
    }

    public void refreshIm(final boolean send, final boolean newTimMessage, final boolean groupIm) {
        // The flags travel unchanged in ImRefreshEvent. The local helpers below pass (false, true,
        // false) for incoming-style messages and (true, false, false) for private sends.
        EventBus.getDefault().post(new ImRefreshEvent(send, newTimMessage, groupIm));
    }

    public void sendText(final String msg) {
        timHelper.sendText(msg);
    }

    public void sendCustomText(final String msg) {
        timHelper.sendCustomText(msg);
    }

    public void deleteMsg(String message_seq, Room.User user) {
        // Sends a recall notice as a custom message whose type 5 and message_seq identify the
        // message to remove. The reminder text names the assistant taken from user.
        TimCustomInfo info = new TimCustomInfo();
        // 撤除消息的自定义消息类型
        info.customeType = 5;
        info.message_seq = message_seq;
        info.remind_message = "助教 " + user.name + " 撤除了一条消息";
        Gson gson = new Gson();
        sendCustomText(gson.toJson(info));
    }

    protected void addMsgToUseForIm(String msg, Room.User user) {
        // Each local-message helper below returns without change when IM is off or the room or its
        // lesson is missing, because the system sender's name and avatar come from the lesson.
        if (!hasIM || room == null || room.lesson == null)
            return;
        timHelper.addMessage(new WxToUserMessage(user.name, user.head_img, msg, false));
        refreshIm(false, true, false);
    }

    protected void sendPrivateMsgForIm(String msg, Room.User toUser, Room.User user) {
        if (!hasIM || room == null || room.lesson == null)
            return;
        // Marks the message private (last argument true) and refreshes the list as a sent message.
        timHelper.addMessage(new WxToUserMessage(toUser.name, toUser.head_img, user.name, msg, true));
        refreshIm(true, false, false);
    }

    public void normalSystemMsgForIm(String msg, int color) {
        if (!hasIM || room == null || room.lesson == null)
            return;
        // Colors the whole text with the given ARGB color.
        Spanny spanny = new Spanny().append(msg, new ForegroundColorSpan(color));
        timHelper.addMessage(new WxSystemMessage(room.lesson.AI_instructor_name, room.lesson.AI_instructor_head_img, spanny));
        refreshIm(false, true, false);
    }

    protected void userLeaveForIm(Room.User user) {
        if (!hasIM || room == null || room.lesson == null)
            return;
        Spanny spanny = new Spanny().append(user.name, new ForegroundColorSpan(0xFF00B9FF)).append("离开教室");
        timHelper.addMessage(new WxSystemMessage(room.lesson.AI_instructor_name, room.lesson.AI_instructor_head_img, spanny));
        refreshIm(false, true, false);
    }

    protected void userEnterForIm(Room.User user, boolean show_welcome) {
        if (!hasIM || room == null || room.lesson == null)
            return;
        Spanny spanny;
        // The welcome wording is used only when asked for and the user is an instructor; everyone
        // else gets the plain entry line.
        if (show_welcome && user.isInstructor()) {
            spanny = new Spanny().append("欢迎助教老师").append(user.name, new ForegroundColorSpan(0xFF00B9FF)).append("进入教室！大家可以在讨论区沟通哦！");
        } else {
            spanny = new Spanny().append(user.name, new ForegroundColorSpan(0xFF00B9FF)).append("进入教室");
        }
        timHelper.addMessage(new WxSystemMessage(room.lesson.AI_instructor_name, room.lesson.AI_instructor_head_img, spanny));
        refreshIm(false, true, false);
    }

    protected void addFlowerMsgForIm(Room.User toUser, Room.User fromUser, int flowerCount){
        if (!hasIM || room == null || room.lesson == null)
            return;
        Spanny spanny = new Spanny();
        // Builds the sender, verb, receiver and label, then appends an inline flower image aligned
        // to the center of the text.
        spanny.append(fromUser.name, new ForegroundColorSpan(0xFF00B9FF))
                .append("赠送给").append(toUser.name, new ForegroundColorSpan(0xFF00B9FF))
                .append("鲜花", new ForegroundColorSpan(0xFF00B9FF))
                .append("[鲜花]", new ImageSpanAlignCenter(this, R.drawable.wx_send_flower));
        timHelper.addMessage(new WxSystemMessage(room.lesson.AI_instructor_name, room.lesson.AI_instructor_head_img, spanny));
        refreshIm(false, true, false);
    }

    public Room getRoomData() {
        return this.room;
    }


    public int getRoomUserCount() {
        // Counts only users flagged as students; a missing room or user list counts as 0.
        if (room == null || room.users == null) {
            return 0;
        }
        int count = 0;
        for (Room.User user : room.users) {
            if (user.isStudent()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The base returns false. Subclasses with a control bar override it to block sensor rotation
     * while the bar is locked.
     */
    public boolean isControlBarLocked() {
        return false;
    }

    public boolean noStudent() {
        // True only for a school instructor whose room has no students; returns false when there
        // is no room at all.
        Room room = getRoomData();
        if (room == null) {
            return false;
        }
        List<Room.User> students = getRoomData().getStudents(false);
        return isSchoolInstructor && (students == null || students.isEmpty());
    }

    public void toggleControlBar(){

    };

    public void toggleControlBar(boolean open){

    };

    public Schedule.Stage getCurrentStage() {
        return currentStage;
    }

    public boolean isCurrentStage(String stageName) {
        // Null-safe on currentStage; the comparison is exact and case-sensitive.
        return currentStage != null && currentStage.name.equals(stageName);
    }

    /**
     * Time of the last too-frequent toast, so repeated taps show it at most once per 5000 ms.
     */
    private long lastScreenShotTipToastTime;

    public void onScreenCut() {
        // Captures the screen on an io thread, saves it as a JPEG in the public Downloads folder,
        // then shows a preview and uploads it. New requests are refused while a capture or upload
        // is running.
        if (isScreenCutting || isScreenUploading) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: taps at 0 s and 3 s during an upload give one toast, and a tap at 6 s gives
            // another.
            if (currentTimeMillis - lastScreenShotTipToastTime > 5000) {
                lastScreenShotTipToastTime = currentTimeMillis;
                toast("截屏太频繁了,请稍后再试");
            }
            return;
        }
        isScreenCutting = true;
        Flowable.create(new FlowableOnSubscribe<File>() {
            @Override
            public void subscribe(final FlowableEmitter<File> emitter) throws Exception {
                Bitmap bitmap = getScreenBitmap();
                // Names the file with the current millisecond time, so successive captures get
                // distinct names.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wx_screen" + System.currentTimeMillis() + ".jpg");
                if (bitmap != null) {
                    // Compresses at quality 85 and recycles the bitmap right after, since only the
                    // file is used from here on.
                    ImageUtil.compressBmpToFile(bitmap, 85, file);
                    bitmap.recycle();
                }
                // Emits an error, and so a failure toast, when no bitmap came back or the written
                // file is empty. With the base getScreenBitmap returning null, this is always the
                // outcome.
                if (bitmap != null && file.length() > 0) {
                    emitter.onNext(file);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Exception(""));
                }
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<File>() {
                    @Override
                    public void onNext(final File file) {
                        showScreenShotLayout(file);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        toast("获取截图失败");
                        isScreenCutting = false;
                    }

                    @Override
                    public void onComplete() {
                        // Clears the capture flag right after the preview is shown; further
                        // captures stay blocked by isScreenUploading until the upload ends.
                        isScreenCutting = false;
                    }
                });

    }

    /**
     * Subclasses return the bitmap to capture. The base returns null, which makes onScreenCut
     * report failure.
     */
    protected Bitmap getScreenBitmap() {
        return null;
    }

    protected void addScreenShotLayout(View screenShotLayout) {
        // Must be overridden to attach the preview to the current layout; the base throws, so the
        // first successful capture fails without an override.
        throw new IllegalStateException("should add screenShotLayout to current layout");
    }

    private void showScreenShotLayout(final File file) {
        // Inflates the preview once and reuses it. Each call reloads the image, starts the upload
        // and schedules hiding after 2000 ms.
        if (screenShotLayout == null) {
            screenShotLayout = LayoutInflater.from(this).inflate(R.layout.layout_wx_screenshot, null);
            addScreenShotLayout(screenShotLayout);
            screenShotImage = screenShotLayout.findViewById(R.id.screenShotImage);
            screenShotShare = screenShotLayout.findViewById(R.id.screenShotShare);
        }
        GlideUtil.loadImage(this, file, 0, 0, true, GlideUtil.MODE_FIT_CENTER, screenShotImage);
        uploadScreenShot(file, getClassId(), getLessonId());
        if (forceFullscreen) {
            // Sharing is hidden in forced full screen, matching showShareActivity, which refuses
            // to share there.
            screenShotShare.setVisibility(View.GONE);
        }
        // The listener is replaced on each call, so the share button always refers to the latest
        // file.
        screenShotShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a share file from the capture, opens the share dialog and closes the
                // preview.
                WxUtils.showShareDialog(BaseActivity.this, BitmapUtil.getScreenShareFile(BaseActivity.this, file));
                hideScreeShotLayout();
            }
        });
        // Auto-hide is queued on handler; onDestroy removes it if the screen closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideScreeShotLayout();
            }
        }, 2000);
        screenShotLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showShareActivity() {
        // Sharing is refused with a toast in forced full screen; otherwise the parent handles it.
        if (forceFullscreen) {
            toast("该版本暂时不支持分享");
            return;
        }
        super.showShareActivity();
    }

    protected long getLessonId() {
        // Both ids must be provided by subclasses that use screenshots; the base versions throw.
        throw new IllegalStateException("should return lesson id");
    }

    protected long getClassId() {
        throw new IllegalStateException("should return class id");
    }

    private void hideScreeShotLayout() {
        // Also clears isScreenCutting. screenShotLayout must already be inflated before this is
        // called.
        isScreenCutting = false;
        screenShotLayout.setVisibility(View.GONE);
    }

    private void uploadScreenShot(final File file, final long class_id, final long lesson_id) {
        // Chains the token fetch, the object upload and the server save. isScreenUploading stays
        // true until the chain completes or fails, which blocks new captures.
        isScreenUploading = true;
        ApiHandler.getBaseApi()
                .getOssUtoken("vschool/capture")
                .subscribeOn(Schedulers.io())
                .map(new Function<OssToken, OssToken>() {
                    @Override
                    public OssToken apply(OssToken ossToken) throws Exception {
                        // A nonzero errcode becomes an error, which skips the upload and ends in
                        // onError.
                        if (ossToken.errcode != 0) {
                            throw new IllegalStateException("getOssUtoken fail: " + ossToken.errcode);
                        }
                        // Example: base key K, class 12, lesson 34 and user 56 give
                        // K/class_12/lesson_34/56_ followed by the formatted current time and
                        // .jpg.
                        ossToken.objectKey = ossToken.objectKey + "/class_" + class_id + "/lesson_" + lesson_id + "/" + welcome.id + "_" + Utils.formatCurrentTime() + ".jpg";
                        ossToken.uploadFile = file;
                        return ossToken;
                    }
                })
                .flatMap(new Function<OssToken, Flowable<OssEvent>>() {
                    @Override
                    public Flowable<OssEvent> apply(@NonNull final OssToken ossToken) throws Exception {
                        return OssUploadUtil.getOssObservable(BaseActivity.this, ossToken);
                    }
                })
                .flatMap(new Function<OssEvent, Flowable<SaveCaptureResult>>() {
                    @Override
                    public Flowable<SaveCaptureResult> apply(OssEvent ossEvent) throws Exception {
                        // Only a RESULT event triggers the save call; other event types yield
                        // nothing.
                        if (ossEvent.type == OssEvent.OssEventType.RESULT) {
                            // The saved path is the object key with a leading slash added.
                            return ApiHandler.getBaseApi().saveCapture(class_id, lesson_id, "/" + ossEvent.objectKey);
                        }
                        return Flowable.empty();
                    }
                })
                .timeout(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<SaveCaptureResult>() {
                    @Override
                    public void onNext(final SaveCaptureResult result) {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Clearing the flag lets a new capture start even though this upload
                        // failed; the local file is kept.
                        isScreenUploading = false;
                        Logger.e(e, "上传截图失败");
                        toast("上传截图失败");
                    }

                    @Override
                    public void onComplete() {
                        // The local JPEG is deleted only when the chain completes; on error it
                        // stays in Downloads.
                        isScreenUploading = false;
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
    }

    protected void startStageTimer(long duration) {
        // Stops any running stage timer first, then relays each tick through handler so
        // onStageTimerTick runs on the main thread. onStageTimerFinished is called from the
        // timer's own callback.
        log("开始stage定时：" + duration);
        stopStageTimer();
        stageTimer = new RxTimerUtil();
        stageTimer.interval(duration, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(final Long number) {
                // Removing queued ticks first means only the newest count waits in the queue, so a
                // slow main thread skips stale ticks instead of replaying them.
                handler.removeMessages(MSG_STAGE_TIMER);
                Message message = handler.obtainMessage(MSG_STAGE_TIMER);
                // The Long tick count is narrowed to int for arg1.
                message.arg1 = number.intValue();
                handler.sendMessage(message);
            }

            @Override
            public void onFinish() {
                onStageTimerFinished();
            }
        });
    }

    protected void stopStageTimer() {
        // Does nothing when no timer is running. Otherwise it clears queued ticks, cancels the
        // timer and forgets it.
        if (stageTimer != null) {
            log("停止stage定时");
            handler.removeMessages(MSG_STAGE_TIMER);
            stageTimer.cancel();
            stageTimer = null;
        }
    }

    protected void startRaceTimer(long duration) {
        // Same pattern as the stage timer, with its own message id, so the two timers never clear
        // each other's ticks.
        log("开始race定时：" + duration);
        stopRaceTimer();
        raceTimer = new RxTimerUtil();
        raceTimer.interval(duration, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(final Long number) {
                handler.removeMessages(MSG_RACE_TIMER);
                Message message = handler.obtainMessage(MSG_RACE_TIMER);
                message.arg1 = number.intValue();
                handler.sendMessage(message);
            }

            @Override
            public void onFinish() {
                onRaceTimerFinished();
            }
        });
    }

    protected void stopRaceTimer() {
        if (raceTimer != null) {
            log("停止race定时");
            handler.removeMessages(MSG_RACE_TIMER);
            raceTimer.cancel();
            raceTimer = null;
        }
    }

    /**
     * 联系客服
     */
    public void connectKeFu() {
        // Opens support chat with an entity built from the lesson and instructor names, plus the
        // diagnostics from collectErrorMessage. Expects room and its lesson to be set.
        Room room = getRoomData();
        Room.Lesson lesson = room.lesson;
        connectKefu("product", new OrderMessageEntity(0, "网校问题", "助教：" + lesson.instructor_name, "", lesson.lesson_name, "", ""), "网校直播相关问题", collectErrorMessage(), false, true);
    }

    /**
     * 收集错误信息
     */
    private String collectErrorMessage() {
        // Builds a JSON object of connection details: the websocket url, lesson id and name,
        // instructor, and IM group id. When a video url is present, it also adds that url and the
        // addresses its host resolves to.
        JsonObject jsonObject = new JsonObject();
        Room room = getRoomData();
        jsonObject.addProperty("服务器地址", ws_url);
        jsonObject.addProperty("课堂信息", room.lesson.id + "," + room.lesson.lesson_name);
        jsonObject.addProperty("助教", room.lesson.instructor_name);
        jsonObject.addProperty("IMGroupId", im_group_id);
        if (!TextUtils.isEmpty(video_url)) {
            jsonObject.addProperty("视频线路地址", video_url);
            HttpUrl url = HttpUrl.parse(video_url);
            if (url != null) {
                // Asks the DNS helper for the addresses of the video host; a null result leaves
                // the DNS entry out.
                List<String> ips = HttpDns.getInstance().getIpsByHostAsync(url.host());
                if (ips != null) {
                    StringBuilder builder = new StringBuilder();
                    for (String ip : ips) {
                        builder.append(ip).append(",");
                    }
                    // Joins the addresses with commas and drops the trailing one, so a,b, becomes
                    // a,b.
                    jsonObject.addProperty("DNS解析", builder.substring(0, builder.length() - 1));
                }
            }
        }
        return new Gson().toJson(jsonObject);
    }

    /**
     * Token cached by the first evaluation upload and reused by getOssTokenObservable for later
     * ones; screenshots fetch their own token.
     */
    private OssToken ossToken;

    public void uploadToOssAndServer(EvalResult evalResult, final int exercise_id) {
        // Uploads the recorded audio named by evalResult.localpath, then posts the scores; if the
        // upload fails, the scores are still posted with an empty audio path. localpath is read as
        // a URI and only its path part is used. The method returns at once when the path is null
        // or the file is absent.
        Uri uri = Uri.parse(evalResult.localpath);
        String path = uri.getPath();
        if (path == null) {
            return;
        }
        final File file = new File(path);
        if (!file.exists()) {
            return;
        }
        getOssTokenObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<OssToken, Flowable<OssEvent>>() {
                    @Override
                    public Flowable<OssEvent> apply(OssToken ossToken) throws Exception {
                        BaseActivity.this.ossToken = ossToken;
                        // The cached token keeps the base key, and the clone gets the per-upload
                        // key, so repeated uploads don't stack suffixes. Example: exercise 7 gives
                        // the base key, /7_, a yyyyMMdd_HHmmss timestamp and .wav.
                        ossToken = ossToken.clone();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
                        String date = dateFormat.format(new Date());
                        ossToken.objectKey = ossToken.objectKey + "/" + exercise_id + "_" + date + ".wav";
                        ossToken.uploadFile = file;
                        return OssUploadUtil.getOssObservable(BaseActivity.this, ossToken);
                    }
                })
                .subscribe(new Consumer<OssEvent>() {//音频上传完成后提交评测数据，失败时不带音频路径提交
                    @Override
                    public void accept(OssEvent ossEvent) throws Exception {
                        // Only the RESULT event carries the final object key, so only that event
                        // triggers the score post.
                        if (ossEvent.type == OssEvent.OssEventType.RESULT) {
                            uploadEvalData(ossEvent, evalResult, exercise_id);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On any error the scores go out without an audio path. No observeOn is
                        // used, so these callbacks run off the main thread.
                        uploadEvalData(null, evalResult, exercise_id);
                    }
                });
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1) {
        // In OTT mode each overload forwards to the next longer one with null for the labels and
        // listeners it lacks, ending in the nine-argument version that opens the OTT dialog.
        // Otherwise the parent's version of the same overload is used.
        if (isOtt) {
            showDialog(title, text, label1, listener1, null);
        } else {
            super.showDialog(title, text, label1, listener1);
        }
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1, View.OnClickListener dismiss) {
        if (isOtt) {
            showDialog(title, text, label1, listener1, null, null);
        } else {
            super.showDialog(title, text, label1, listener1, dismiss);
        }
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1, String label2, final View.OnClickListener listener2) {
        if (isOtt) {
            showDialog(title, text, label1, listener1, label2, listener2, null);
        } else {
            super.showDialog(title, text, label1, listener1, label2, listener2);
        }
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1, String label2, final View.OnClickListener listener2, final View.OnClickListener dismiss) {
        if (isOtt) {
            // Maps the two-button form onto the three-button one with no third button, keeping
            // dismiss.
            showDialog(title, text, label1, listener1, label2, listener2, null, null, dismiss);
        } else {
            super.showDialog(title, text, label1, listener1, label2, listener2, dismiss);
        }
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1, String label2, final View.OnClickListener listener2, String label3, final View.OnClickListener listener3) {
        if (isOtt) {
            showDialog(title, text, label1, listener1, label2, listener2, label3, listener3, null);
        } else {
            super.showDialog(title, text, label1, listener1, label2, listener2, label3, listener3);
        }
    }

    @Override
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener listener1, String label2, final View.OnClickListener listener2, String label3, final View.OnClickListener listener3, View.OnClickListener dismiss) {
        if (isOtt) {
            // The only OTT overload that actually shows a dialog; every shorter OTT overload ends
            // up here.
            DialogUtil.showOttDialog(this, title, text, label1, listener1, label2, listener2, label3, listener3, dismiss);
        } else {
            super.showDialog(title, text, label1, listener1, label2, listener2, label3, listener3, dismiss);
        }
    }

    private Flowable<OssToken> getOssTokenObservable() {
        // The first call fetches a token for the evaluation audio path. Once uploadToOssAndServer
        // has stored one, it is replayed without another request.
        if (ossToken == null) {
            return ApiHandler.getBaseApi().getOssUtoken("vschool/evaluation_audio_path");
        } else {
            return Flowable.just(ossToken);
        }
    }

    /**
     * Engine callbacks are ignored in the base; subclasses that record speech override them.
     */
    @Override
    public void onEvalErr(int err, String msg) {
        //ignore
    }

    @Override
    public void onResult(EvalResult result) {
        //ignore
    }

    @Override
    public void onVolume(int volume) {
        //ignore
    }

    @Override
    public void onCanceled() {
        //ignore
    }

    private void uploadEvalData(OssEvent ossEvent, final EvalResult evalResult, final int exercise_id) {
        // Builds the score record for one exercise and posts it. The class and lesson ids come
        // from the room on the live screen or from the review screen's getters, and stay unset on
        // any other subclass.
        AudioDataBody audioDataBody = new AudioDataBody();

        AudioDataBody.AudioDataItem item = new AudioDataBody.AudioDataItem();
        item.exercise_id = exercise_id;
        if (this instanceof WangXiaoActivity) {
            Room room = getRoomData();
            if (room != null) {
                if (room.cls != null) {
                    item.vs_class_id = room.cls.id;
                }
                if (room.lesson != null) {
                    item.milesson_item_id = room.lesson.id;
                }
            }

        } else if (this instanceof ReviewActivity) {
            ReviewActivity reviewActivity = (ReviewActivity) this;
            item.vs_class_id = reviewActivity.getClassId();
            item.milesson_item_id = reviewActivity.getLessonId();
        }
        item.text = evalResult.content;
        // The scores are cast to int, which drops any fractional part; for example 87.9 is sent as
        // 87.
        item.integrity = (int) evalResult.integrity;
        item.fluency = (int) evalResult.fluency;
        item.overall = (int) evalResult.score;
        item.pronunciation = (int) evalResult.pron;
        // A null event, which comes from a failed upload, gives an empty osspath; mp3path is
        // always empty.
        if (ossEvent != null) {
            item.osspath = ossEvent.objectKey;
        } else {
            item.osspath = "";
        }
        item.mp3path = "";
        audioDataBody.save_value = item;

        // Fire-and-forget: the outcome is only logged, with no retry and no effect on the screen.
        ApiHandler.getBaseApi()
                .uploadData(audioDataBody)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<BaseNetResult>() {
                    @Override
                    public void accept(BaseNetResult t) throws Exception {
                        Logger.d("Oss", "中断答题音频上传数据成功: " + t.retcode + ", " + t.description);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Logger.d("Oss", "中断答题音频上传数据失败：" + throwable.getMessage());
                    }
                });
    }

    /**
     * 提交练习成绩
     */
    public void submitExercise(Exercise exercise,boolean rightFlg,String url,int type,long costTime){}
}
