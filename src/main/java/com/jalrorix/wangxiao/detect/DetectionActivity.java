/*
 * Runs a step-by-step device check before class: a start screen, then volume, camera, microphone,
 * and a final replay of the user's own recording, with step holding the current stage. next(),
 * pass() and the start and skip handlers change step and call setUI, which draws that stage and
 * starts or stops the camera. onStart also calls setUI, so returning from the system settings
 * screen re-checks permissions. The camera step uses FaceppUtil for the preview and face events,
 * the microphone step records through the inherited sing engine and shows its overall score, and
 * replay goes through the inherited player. Progress flags survive recreation through the saved
 * state, and on destroy the camera and microphone results are posted on EventBus as a JSON
 * message.
 */
package com.jalrorix.wangxiao.detect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.gson.Gson;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.commonlib.model.XSResult;
import com.jalrorix.tools.FaceppUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.CameraUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handler.Callback lets the handler created in onCreate deliver the delayed REFRESH_LAYOUT message
 * to handleMessage.
 */
public class DetectionActivity extends AbsFunctionActivity implements Camera.PreviewCallback, Handler.Callback {

    private static final String TAG = "DetectionActivity";
    /**
     * View references filled by initView; onCreate calls initView before any code that touches
     * them, including changeLayout and the setXxxDetectUI methods.
     */
    RelativeLayout rlRecord;
    LinearLayout detectLayout;
    LinearLayout guideLayout;
    FrameLayout recordFrame;
    FrameLayout flCameraResult;
    private RelativeLayout rlStartL;
    private RelativeLayout rlStartP;
    TextView tvDetectHint;
    TextView tvDetectTitle;
    TextView tvDetectContent;
    ImageView ivDetectGuide;
    TextView tvDetectPass;
    TextView tvRecordHint;
    TextView tvDetectNext;
    TextView tvDetectResult;
    TextView tvRecordTips;
    ImageView ivDetectResult;
    TextView tvEvalContent;
    ImageView ivRecord;
    TextView tvRecordResult;
    ImageView ivCameraDetecting;
    AspectRatioFrameLayout aspectRatioFrameLayout;
    private Handler handler;
    private int step;//检测步骤，0开始，1音量，2摄像头，3麦克风，4录音
    /**
     * Absolute path of the last recording. It is set on each press in the microphone step,
     * replayed in the PLAY_RECORD step, and saved across recreation.
     */
    private String wavPath;
    /**
     * Set only when setUI is reached with a step past PLAY_RECORD, and reported as et_status in
     * onDestroy.
     */
    private boolean detectFinish;
    private FaceppUtil faceppUtil;
    /**
     * True once FaceppUtil.init succeeded. initCameraAndPreview returns early while it is true,
     * and a camera start error clears it so the next attempt runs init again.
     */
    private boolean cameraInited;
    /**
     * Set by onSingEngineInitSuccess; until then a press on the microphone button in the
     * MICROPHONE step only shows a toast.
     */
    private boolean isSingEngineInited;
    /**
     * Message code for the delayed layout refresh posted in onResume.
     */
    private static final int REFRESH_LAYOUT = 123;
    /**
     * Step values in order. next() adds 1, pass() adds or subtracts 1, and any value above
     * PLAY_RECORD makes setUI finish the activity.
     */
    private static final int START = 0;
    private static final int VOLUME = 1;
    private static final int CAMERA = 2;
    private static final int MICROPHONE = 3;
    private static final int PLAY_RECORD = 4;
    private static final int THRESHOLD = 30;
    private boolean isPortrait = true;
    /**
     * When false, faceppUtil stays null and next() jumps from VOLUME straight to MICROPHONE.
     */
    private boolean hasFacepp = true;
    /**
     * Last orientation this activity requested. The orientation listener compares against it so
     * setRequestedOrientation and updatePreview run once per change, not on every sensor reading.
     */
    private int mOrientation;
    private OrientationEventListener orientationEventListener;
    private boolean permissionDenied;//判断摄像头或麦克风权限是否被禁用
    private boolean passCameraDetect;//是否检测过人脸
    /**
     * Touch handler for the microphone button in the MICROPHONE and PLAY_RECORD steps. In
     * MICROPHONE a press starts recording and a release or cancel stops it; in PLAY_RECORD a press
     * replays the saved file. Every branch returns false, so the touch is never consumed here.
     */
    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Pauses any guide audio or running replay first, so it does not play over a
                    // new recording.
                    getExoUtil().setPlayWhenReady(false);
                    // Recording needs the engine started by initSingEngine in
                    // disPlayAudioDetectResult, so a press before onSingEngineInitSuccess is
                    // ignored.
                    if (!isSingEngineInited && step == MICROPHONE) {
                        toast("引擎尚未初始化完成，请稍等...");
                        Logger.d(TAG, "event: " + event.getAction());
                        return false;
                    }
                    // When setRecordDetectUI shows the failure text, there is no recording to
                    // replay.
                    if (permissionDenied && step == PLAY_RECORD) {
                        return false;
                    }
                    if (step == PLAY_RECORD) {//重放功能
                        // Replays only when a path is known and the file still exists on disk;
                        // otherwise the press does nothing.
                        if (!TextUtils.isEmpty(wavPath)) {
                            File file = new File(wavPath);
                            if (file.exists()) {
                                Glide.with(DetectionActivity.this)
                                        .load(R.drawable.wx_detect_play_record)
                                        .into(ivRecord);
                                getExoUtil().play(Uri.fromFile(file));
                            }
                        }
                        return false;
                    } else {
                        // Each recording overwrites the same cache file, so the replay step always
                        // plays the latest attempt.
                        wavPath = new File(FileUtil.getFileCacheDir(DetectionActivity.this), "detect_audio.wav").getAbsolutePath();
                        tvRecordHint.setVisibility(View.VISIBLE);
                        // Starts the engine on a fixed reference phrase and writes to wavPath. The
                        // score arrives later in handleEngineStop, or a failure in
                        // handleEngineError.
                        startSingEngine("I am Happy!", 0, "phrases", wavPath, null);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel is treated like a release, so a gesture taken over by a parent view
                    // still stops the recording.
                    tvRecordHint.setVisibility(View.INVISIBLE);
                    stopSingEngine();
                    break;
            }
            return false;
        }
    };
    /**
     * Last score from the engine. -1 means no recording has been scored yet: next() then finishes
     * early at the microphone step, and disPlayAudioDetectResult shows no score.
     */
    private int overAll = -1;
    private boolean microPass;//麦克风是否通过检测
    private boolean cameraPass;//摄像头是否通过检测
    private int recordCount;//录音的次数

    /**
     * Binds the view fields and wires the two bottom buttons: the pass button to pass() and the
     * next button to next(). What each button does depends on step.
     */
    private void initView() {
        rlStartL = findViewById(R.id.rl_start_l);
        rlStartP = findViewById(R.id.rl_start_p);
        tvDetectHint = findViewById(R.id.tv_detect_hint);
        tvDetectTitle = findViewById(R.id.tv_detect_title);
        tvDetectContent = findViewById(R.id.tv_detect_content);
        ivDetectGuide = findViewById(R.id.iv_detect_guide);
        tvDetectPass = findViewById(R.id.tv_detect_pass);
        tvDetectPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass();
            }
        });
        tvDetectNext = findViewById(R.id.tv_detect_next);
        tvDetectNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        tvDetectResult = findViewById(R.id.tv_detect_result);
        tvEvalContent = findViewById(R.id.tv_eval_content);
        ivRecord = findViewById(R.id.iv_record);
        tvRecordResult = findViewById(R.id.tv_record_result);
        ivDetectResult = findViewById(R.id.iv_detect_result);
        rlRecord = findViewById(R.id.rl_record);
        ivCameraDetecting = findViewById(R.id.iv_camera_detecting);
        aspectRatioFrameLayout = findViewById(R.id.fl_surface);
        tvRecordHint = findViewById(R.id.tv_record_hint);
        detectLayout = findViewById(R.id.detect_layout);
        guideLayout = findViewById(R.id.guide_layout);
        recordFrame = findViewById(R.id.recordFrame);
        flCameraResult = findViewById(R.id.flCameraResult);
        tvRecordTips = findViewById(R.id.tvRecordTips);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the media stream while this screen is shown, which
        // is what the volume step asks the user to tune.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_detection);
        initView();
        // Handler on the main thread's looper, with this activity as its callback.
        handler = new Handler(this);
        if (hasFacepp) {
            faceppUtil = new FaceppUtil();
        }
        // Starts from the requested orientation so the listener below only acts once the sensor
        // angle calls for a different one.
        mOrientation = getRequestedOrientation();
        // Maps the sensor angle to three orientations, with gaps between the bands so an angle
        // near a boundary keeps the current one. For example, 90 falls in the 60–120 band and
        // gives reverse landscape, while 45 matches no band and changes nothing.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            @SuppressLint("SourceLockedOrientationActivity")
            public void onOrientationChanged(int orientation) {
                // Unknown angles leave the current orientation in place instead of forcing a
                // change.
                if (orientation == ORIENTATION_UNKNOWN) {
                    Logger.w("orientation:" + orientation);
                    return;
                }
                if (orientation >= 60 && orientation <= 120) {//270度，右横屏
                    if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        updatePreview(mOrientation);
                    }

                } else if (orientation >= 240 && orientation <= 300) {//90度，左横屏
                    if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        updatePreview(mOrientation);
                    }
                } else if (orientation >= 330 || orientation <= 30) {//0度，竖屏
                    if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        updatePreview(mOrientation);
                    }
                } else if (orientation >= 150 && orientation <= 210) {//180度，按竖屏处理
                    if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        updatePreview(mOrientation);
                    }
                }
            }
        };

        // Restores step and the flags before onStart calls setUI with them.
        initData(savedInstanceState);
        // Lets a long score or error text scroll within its view.
        tvRecordResult.setMovementMethod(new ScrollingMovementMethod());
        // The camera preview container stays hidden until the camera step shows it.
        aspectRatioFrameLayout.setVisibility(View.GONE);

        // Plays the introduction audio from the app assets while the start screen is shown.
        getExoUtil().play(Uri.parse("file:///android_asset/wx_sounds/设备检测.mp3"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the current step on every start. After the user returns from the settings
        // screen, this re-reads the camera or microphone permission.
        setUI(step);
        double phySicsScreenSize = Utils.getPhySicsScreenSize(this);
        // At 5.1 or more the listener is enabled again here, because onStop disables it each time
        // the activity stops.
        if(phySicsScreenSize < 5.1) {//小屏幕不跟随重力旋转
            orientationEventListener.disable();
        } else {
            orientationEventListener.enable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delayed message reapplies the layout half a second later; the direct call below
        // applies it at once from the current configuration.
        handler.sendEmptyMessageDelayed(REFRESH_LAYOUT, 500);
        changeLayout(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any recording and frees the recorder whenever the activity stops, including on the
        // way to the settings screen.
        stopAudioRecord();
        releaseRecorder();
        orientationEventListener.disable();
    }

    /**
     * Reads the values written by onSaveInstanceState. With no saved state, every field keeps its
     * declared default, so step stays at START and overAll at -1.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {//恢复保存的状态
            step = savedInstanceState.getInt("step");
            overAll = savedInstanceState.getInt("overall", -1);
            wavPath = savedInstanceState.getString("wavPath");
            passCameraDetect = savedInstanceState.getBoolean("camera_detect");
            permissionDenied = savedInstanceState.getBoolean("permission_denied");
            cameraPass = savedInstanceState.getBoolean("cameraPass");
            microPass = savedInstanceState.getBoolean("microPass");
        }
    }

    /**
     * Draws the given step. The camera is started in CAMERA and stopped in both microphone steps,
     * so moving forward from the camera step ends the preview.
     */
    private void setUI(int step) {
        switch (step) {
            case START://引导界面
                break;
            case VOLUME://音量检测
                setVolumeDetectUI();
                break;
            case CAMERA://摄像头检测
                Log.i(TAG, "setUI: ");
                // Camera init runs before the UI so setCameraDetectUI can read cameraInited and
                // choose between the preview and the notice.
                initCameraAndPreview();
                setCameraDetectUI();
                Log.i(TAG, "setUI: ");
                break;
            case MICROPHONE://麦克风检测
                stopCamera();
                setMicrophoneDetectUI();
                break;
            case PLAY_RECORD://录音
                setRecordDetectUI();
                stopCamera();
                break;
            default://结束
                // The only place detectFinish becomes true.
                detectFinish = true;
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-lays out the two panels for the new orientation without touching step or any
        // detection state.
        super.onConfigurationChanged(newConfig);
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        changeLayout(isPortrait);
    }

    /**
     * Posts the camera rotation for the given screen orientation to FaceppUtil. It is skipped when
     * faceppUtil is null or its checkNull() returns false.
     */
    public void updatePreview(int mOrientation) {
        if (faceppUtil == null || !faceppUtil.checkNull()) {
            return;
        }
        faceppUtil.postRunnable(CameraUtil.getCameraAngle(mOrientation, faceppUtil.getCameraId()));
    }

    /**
     * Moves the guide and detect panels. In portrait the guide sits above the detect panel; in
     * landscape it sits to the left, and the detect panel is anchored to the top. Each constraint
     * is set and its opposite unset, since a stale constraint would stay in effect.
     */
    private void changeLayout(boolean isPortrait) {
        this.isPortrait = isPortrait;
        ConstraintLayout.LayoutParams guideParams = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
        ConstraintLayout.LayoutParams detectParams = (ConstraintLayout.LayoutParams) detectLayout.getLayoutParams();
        LinearLayout.LayoutParams recordParams = (LinearLayout.LayoutParams) recordFrame.getLayoutParams();

        if (isPortrait) {
            guideParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            guideParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            guideParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            guideParams.bottomToTop = R.id.detect_layout;
            guideLayout.setLayoutParams(guideParams);
            detectParams.topToBottom = R.id.guide_layout;
            detectParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            detectParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            detectParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            detectLayout.setLayoutParams(detectParams);
            // Portrait uses one recording frame size for every step: 241 by 185 dp.
            recordParams.height = Utils.dp2px(this, 185.0F);
            recordParams.width = Utils.dp2px(this, 241.0F);
            recordFrame.setLayoutParams(recordParams);
            // Only the start screen has separate portrait and landscape panels; once detection has
            // started, onDetect has hidden both.
            if (step == START) {
                rlStartP.setVisibility(View.VISIBLE);
                rlStartL.setVisibility(View.GONE);
            }
        } else {
            guideParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            guideParams.rightToLeft = R.id.detect_layout;
            guideParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            guideParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            guideLayout.setLayoutParams(guideParams);
            detectParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            detectParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            detectParams.leftToRight = R.id.guide_layout;
            detectParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            detectLayout.setLayoutParams(detectParams);
            // Landscape gives the two microphone steps the larger 222 by 170 dp frame and other
            // steps 170 by 130 dp. next() applies the same larger size when leaving the camera
            // step.
            if(step == MICROPHONE || step == PLAY_RECORD) {
                recordParams.height = Utils.dp2px(this, 170.0F);
                recordParams.width = Utils.dp2px(this, 222.0F);
            } else {
                recordParams.height = Utils.dp2px(this, 130.0F);
                recordParams.width = Utils.dp2px(this, 170.0F);
            }
            recordFrame.setLayoutParams(recordParams);
            if (step == START) {
                rlStartL.setVisibility(View.VISIBLE);
                rlStartP.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 进入最后一步录音检测的UI
     */
    private void setRecordDetectUI() {
        rlRecord.setVisibility(View.VISIBLE);
        ivDetectGuide.setVisibility(View.INVISIBLE);
        ivDetectResult.setVisibility(View.INVISIBLE);
        tvDetectNext.setText("完成");
        tvDetectContent.setText("请确认自己的录音可以正常播放");
        tvDetectPass.setVisibility(View.GONE);
        ivRecord.setOnTouchListener(listener);//开启录音评测
        // If the last microphone check failed, this step shows the failure text in red instead of
        // a back button.
        if (permissionDenied) {
            tvEvalContent.setVisibility(View.VISIBLE);
            tvRecordResult.setVisibility(View.VISIBLE);
            ivRecord.setImageResource(R.drawable.wx_detect_record_normal);
            tvRecordResult.setText(R.string.record_permission_denied);
            tvRecordResult.setTextColor(0xFFFF3232);
        } else {
            tvRecordResult.setVisibility(View.INVISIBLE);
            // When recording worked, the pass button becomes a back button; pass() steps back from
            // PLAY_RECORD to MICROPHONE.
            tvDetectPass.setText("上一步");
            tvDetectPass.setTextColor(0xFF333333);
            tvDetectPass.setVisibility(View.VISIBLE);
            ivRecord.setImageResource(R.drawable.wx_detect_voice_3);
        }
    }

    /**
     * 麦克风检测的ui
     */
    private void setMicrophoneDetectUI() {//第三步
        // Pauses the previous step's audio before starting this step's guide audio; the other step
        // screens follow the same order.
        getExoUtil().setPlayWhenReady(false);
        getExoUtil().play(Uri.parse("file:///android_asset/wx_sounds/麦克风检测.mp3"));
        tvDetectTitle.setText("麦克风检测");
        tvDetectContent.setText("请按住话筒并朗读如下英文：");
        tvRecordResult.setVisibility(View.VISIBLE);
        ivDetectGuide.setVisibility(View.INVISIBLE);
        tvDetectResult.setVisibility(View.INVISIBLE);
        ivCameraDetecting.setVisibility(View.INVISIBLE);
        // Removes the camera preview view from its container when entering the microphone step.
        if (faceppUtil != null) {
            faceppUtil.removeCameraView(aspectRatioFrameLayout);
        }
        tvDetectResult.setVisibility(View.INVISIBLE);
        // Creates the recorder and runs a short test recording; any exception counts as a failed
        // microphone check.
        try {
            initAudioUtil(null);
            int count = testAudio();//录音为零则说明拒绝录音
            disPlayAudioDetectResult(count > 0);
        } catch (Exception e) {
            disPlayAudioDetectResult(false);
        }
    }

    /**
     * 摄像头检测ui
     */
    private void setCameraDetectUI() {//第二步
        Log.i(TAG, "setCameraDetectUI: ");
        getExoUtil().setPlayWhenReady(false);
        getExoUtil().play(Uri.parse("file:///android_asset/wx_sounds/摄像头检测.mp3"));
        tvDetectTitle.setText("摄像头检测");
        tvDetectHint.setText("上课时，米娜老师会用摄像监督你的坐姿、给你的表现打分哦。");
        // Three branches. An old device, or a granted permission with a camera that failed to
        // init, shows a notice with only a next button. A granted permission with a working camera
        // shows the preview. A missing permission asks the user to open the settings.
        if (Utils.isOldDevice() || (PermissionUtil.checkPermission(this, Manifest.permission.CAMERA) && !cameraInited)) {//老设备或摄像头初始化失败
            findViewById(R.id.tv_old_device_notice).setVisibility(View.VISIBLE);
            tvDetectContent.setText("通过摄像头检测，AI助教会在课中给孩子智能提醒。如果您想体验这块功能，建议您更换更高版本的移动设备上课~");
            tvDetectNext.setText("下一步");
            tvDetectPass.setVisibility(View.GONE);
            ivDetectGuide.setVisibility(View.VISIBLE);
            aspectRatioFrameLayout.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.wx_detect_camera).into(ivDetectGuide);
        } else if (PermissionUtil.checkPermission(this, Manifest.permission.CAMERA)) {
            ivDetectGuide.setVisibility(View.INVISIBLE);
            tvDetectContent.setText("请确认自己的正脸出现在摄像头区域");
            tvDetectPass.setVisibility(View.GONE);
            tvDetectNext.setText("下一步");
            ivCameraDetecting.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.wx_detect_camera_anim).into(ivCameraDetecting);
            tvDetectResult.setVisibility(View.INVISIBLE);
            // A face seen earlier, kept in saved state, marks the step as passed at once without
            // waiting for a new face event.
            if (passCameraDetect) {
                ivCameraDetecting.setVisibility(View.INVISIBLE);
                tvDetectResult.setVisibility(View.VISIBLE);
                cameraPass = true;
            }
            aspectRatioFrameLayout.setVisibility(View.VISIBLE);
        } else {
            tvDetectContent.setText("咦，摄像头权限居然被关闭了，要劳驾客官您手动开启一下咯！");
            tvDetectNext.setText("设置");
            // Makes next() open the app settings instead of moving on; the pass button stays
            // visible so the step can be skipped.
            permissionDenied = true;
            tvDetectPass.setVisibility(View.VISIBLE);
            ivDetectGuide.setVisibility(View.VISIBLE);
            aspectRatioFrameLayout.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.wx_detect_camera).into(ivDetectGuide);
        }
    }

    /**
     * 音量检测UI
     */
    private void setVolumeDetectUI() {//第一步
        // The guide image starts the test sound on tap and is then made unclickable, so the sound
        // starts once per visit; next() also clears the clickable flag when leaving.
        Glide.with(this).load(R.drawable.wx_detect_voice).into(ivDetectGuide);
        getExoUtil().setPlayWhenReady(false);
        getExoUtil().play(Uri.parse("file:///android_asset/wx_sounds/音量检测.mp3"));
        ivDetectGuide.setClickable(true);
        ivDetectGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glide.with(DetectionActivity.this).load(R.drawable.wx_detect_volume).into(ivDetectGuide);
                playMusic();
                ivDetectGuide.setClickable(false);
            }
        });
        tvDetectHint.setText("点击下方的播放按钮，将音量调整到合适的大小，这样上课效果才更好哦！");
        tvDetectTitle.setText("音量检测");
        tvDetectContent.setText("请适当调整音量，确保音量合适");
        tvDetectPass.setVisibility(View.GONE);
        tvDetectNext.setText("下一步");
    }

    /**
     * Plays the test sound from the assets at the current media volume.
     */
    private void playMusic() {
        String path = "file:///android_asset/wx_detect_volume.mp3";
        Logger.d("playAudioList: " + path);
        getExoUtil().play(Uri.parse(path));
    }

    /**
     * 展示麦克风检测结果
     *
     * @param microPass 麦克风是否通过检测
     */
    private void disPlayAudioDetectResult(boolean microPass) {
        tvDetectHint.setText("现在是最后一项了，长按话筒，开始录音测试吧！");
        tvDetectTitle.setText("麦克风检测");
        tvDetectPass.setVisibility(View.GONE);
        // Stored for onDestroy's mic_result and for the saved state.
        this.microPass = microPass;
        if (microPass) {
            tvDetectContent.setText("请按住话筒并朗读如下英文：");
            ivDetectGuide.setVisibility(View.GONE);
            ivRecord.setImageResource(R.drawable.wx_detect_record_normal);
            rlRecord.setVisibility(View.VISIBLE);
            tvDetectNext.setText("下一步");
            ivRecord.setOnTouchListener(listener);//开启录音评测
            // A score from an earlier recording or from restored state is shown again, with the
            // same colours and tips that handleEngineStop uses.
            if (overAll != -1) {
                String result = "评分：" + overAll + "分";
                tvRecordResult.setText(result);
                if (overAll < 60) {
                    tvRecordResult.setTextColor(0xFFFE555C);
                } else {
                    tvRecordResult.setTextColor(0xFF1FDB15);
                }
                if (overAll == 0) {
                    ivDetectResult.setVisibility(View.INVISIBLE);
                    tvRecordTips.setVisibility(View.VISIBLE);
                } else {
                    ivDetectResult.setVisibility(View.VISIBLE);
                    tvRecordTips.setVisibility(View.INVISIBLE);
                }
            }
            // Clears a denial set by an earlier failed check or by the camera step, so next() and
            // the touch listener treat the microphone as usable.
            permissionDenied = false;
            // The engine is initialised once per activity instance; isSingEngineInited becomes
            // true only when its success callback arrives.
            if (!isSingEngineInited) {
                initSingEngine("offline_xs");
            }

        } else {
            rlRecord.setVisibility(View.INVISIBLE);
            tvDetectPass.setVisibility(View.VISIBLE);
            tvDetectContent.setText("咦，麦克风权限居然被关闭了，要劳驾客官您手动开启一下喽！");
            ivDetectGuide.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.wx_detect_mirophone).into(ivDetectGuide);
            // Makes next() open the settings, and pass() finish the activity, while on this step.
            permissionDenied = true;
            tvDetectNext.setText("设置");
        }
    }

    /**
     * Sets up face detection and the camera preview once per success. Callbacks are registered
     * only when FaceppUtil has no camera yet. The preview is built only after init succeeds and no
     * preview exists. permissionDenied is cleared at the end.
     */
    private void initCameraAndPreview() {
        if (cameraInited || faceppUtil == null)
            return;
        if (!faceppUtil.hasCamera()) {
            faceppUtil.checkCamera();
            faceppUtil.setFaceCallback(new FaceppUtil.FaceCallback() {
                @Override
                public void onError(String error) {
                    Log.i(TAG, "onError: " + error);
                }

                @Override
                public void onEvent(int count) {
                    // Only counts below 4 mark the camera step as passed. The work is posted to
                    // the UI thread because it changes views.
                    if (count < 4) {
                        Log.i(TAG, "onEvent: " + count);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCameraDetected();
                            }
                        });
                    }
                }
            });
        }
        Log.i(TAG, "initCameraAndPreview: 0");
        // A false result leaves cameraInited false, which sends setCameraDetectUI to the notice
        // branch.
        cameraInited = faceppUtil.init(this);
        if (cameraInited && !faceppUtil.hasCameraPreview()) {
            faceppUtil.newCameraPreview(this);
            // Requests a 640 by 480 default preview size.
            faceppUtil.setDefaultWidthAndHeight(640, 480);
            faceppUtil.addCameraPreview(aspectRatioFrameLayout);
            faceppUtil.setErrCallback(new FaceppUtil.ErrCallback() {
                @Override
                public void onStarCameraError() {
                    // On a start error during the camera step, the camera is stopped and the UI
                    // redrawn; with cameraInited false and the permission granted, the redraw
                    // lands in the notice branch. Outside that step only the flag is cleared, so
                    // the next camera step retries init.
                    if (step == CAMERA) {
                        stopCamera();
                        permissionDenied = false;
                        cameraInited = false;
                        setCameraDetectUI();
                    } else {
                        cameraInited = false;
                    }
                }

                @Override
                public void onSizeChange(int previewWidth, int previewHeight, int displayOrientation) {
                    Log.i(TAG, "onSizeChange: " + previewWidth + "  " + previewHeight + "  " + displayOrientation);
                    // At 90 or 270 degrees the preview is rotated, so width and height swap. A 640
                    // by 480 preview shown at 90 gives 480/640 = 0.75; at 0 it gives 640/480 ≈
                    // 1.33.
                    if (displayOrientation == 90 || displayOrientation == 270) {
                        aspectRatioFrameLayout.setAspectRatio(1.0f * previewHeight / previewWidth);
                    } else {
                        aspectRatioFrameLayout.setAspectRatio(1.0f * previewWidth / previewHeight);
                    }
                }
            });

        }
        // Runs after the init attempt so the preview angle matches the current screen orientation.
        updatePreview(mOrientation);
        permissionDenied = false;
    }

    /**
     * Guarded by passCameraDetect, so face events after the first one change nothing.
     */
    private void onCameraDetected() {
        if (passCameraDetect)
            return;
        ivCameraDetecting.setVisibility(View.INVISIBLE);
        tvDetectResult.setVisibility(View.VISIBLE);
        passCameraDetect = true;
        cameraPass = true;
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
        // Replay state only matters from PLAY_RECORD on. The icon set when replay began is reset
        // once playback ends or is paused.
        if (step < PLAY_RECORD)
            return;
        if (playbackState == Player.STATE_ENDED || !playWhenReady) {
            ivRecord.setImageResource(R.drawable.wx_detect_voice_3);
        }
    }

    @Override
    public void playError(ExoPlaybackException error) {
        // A failed playback also restores the idle icon, so the replay button does not stay in its
        // playing look.
        super.playError(error);
        ivRecord.setImageResource(R.drawable.wx_detect_voice_3);
    }

    /**
     * Moves to the following step unless the current step needs something first: the settings
     * screen when a permission is denied, or a valid recording at the microphone step.
     */
    void next() {
        // The old-device notice belongs only to the camera step and is hidden on every move.
        findViewById(R.id.tv_old_device_notice).setVisibility(View.GONE);
        ivDetectGuide.setClickable(false);
        if (step == VOLUME) {
            // VOLUME：音量检测完成后的下一步
            if (!hasFacepp) {
                step = MICROPHONE;//没有人脸检测时跳过摄像头检测
                setUI(step);
                return;
            }
        } else if (step == MICROPHONE) {//麦克风检测没通过或麦克风权限关闭
            if (permissionDenied) {
                goToSetting();
                return;
            } else if (overAll == -1) {
                finish();
                return;
            }
            // A score of 0 requires a second recording. After a first 0, recordCount is 1 and the
            // press is ignored; after a second 0, recordCount is 2 and the step advances.
            if (recordCount < 2 && overAll == 0)
                return;
            tvRecordTips.setVisibility(View.GONE);
        } else if (step == CAMERA) {//摄像头检测
            if (permissionDenied) {
                goToSetting();
                return;
            } else {
                // Hides the camera result area and, in landscape, gives the recording frame its
                // microphone-step size before setUI draws that step.
                flCameraResult.setVisibility(View.GONE);
                if (!isPortrait) {
                    LinearLayout.LayoutParams recordParams = (LinearLayout.LayoutParams) recordFrame.getLayoutParams();
                    recordParams.height = Utils.dp2px(this, 170.0F);
                    recordParams.width = Utils.dp2px(this, 222.0F);
                    recordFrame.setLayoutParams(recordParams);
                }
            }
        }
        // From START this gives VOLUME. From PLAY_RECORD it gives a value past the last step,
        // which makes setUI finish.
        step += 1;
        setUI(step);
    }

    /**
     * Opens this app's system details page so the user can grant the permission; onStart redraws
     * the step when the user returns.
     */
    private void goToSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Handles the secondary button, whose meaning changes by step. It exits at START, or at
     * MICROPHONE when the microphone is denied. It goes back from PLAY_RECORD to MICROPHONE, and
     * otherwise skips forward; skipping CAMERA leads to MICROPHONE, where setUI stops the camera.
     */
    void pass() {
        if (step == START) {//退出检测
            stopCamera();
            finish();
            return;
        } else if (step == MICROPHONE && permissionDenied) {
            finish();
            return;
        }
        if (step == PLAY_RECORD) {//返回上一步
            step -= 1;
        } else {//跳过下一步
            step += 1;
        }
        setUI(step);
    }

    /**
     * 跳过检测
     */
    public void onPass(View view) {
        // Exits at once; detectFinish stays false, so onDestroy reports et_status as false.
        stopCamera();
        finish();
    }

    /**
     * 开始检测
     */
    public void onDetect(View view) {
        // Swaps the start panels for the detection panels, then next() advances from START to
        // VOLUME.
        rlStartP.setVisibility(View.GONE);
        rlStartL.setVisibility(View.GONE);
        detectLayout.setVisibility(View.VISIBLE);
        guideLayout.setVisibility(View.VISIBLE);
        next();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // overall and wavPath are written only when set, so initData's defaults of -1 and null
        // apply when they are missing.
        outState.putInt("step", step);
        if (overAll != -1) {
            outState.putInt("overall", overAll);
        }
        if (wavPath != null) {
            outState.putString("wavPath", wavPath);
        }
        outState.putBoolean("permission_denied", permissionDenied);

        outState.putBoolean("camera_detect", passCameraDetect);
        outState.putBoolean("cameraPass", cameraPass);
        outState.putBoolean("microPass", microPass);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads step again, defaulting to 0, after initData has already restored it in onCreate.
        step = savedInstanceState.getInt("step", 0);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSingEngineInitSuccess() {
        // Unblocks recording in the touch listener.
        isSingEngineInited = true;
    }

    @Override
    protected void handleEngineStop(Object obj) {
        // Parses the engine's JSON into XSResult and shows its overall score; a null result or one
        // that does not parse falls through to recordErr. For example, overall 75 shows 评分：75分 in
        // green with the result icon, while 40 shows it in red.
        if (obj != null) {
            XSResult xsResult = Utils.parseJsonString(obj.toString(), XSResult.class);
            if (xsResult != null) {
                int overall = xsResult.getResult().getOverall();
                overAll = overall;
                String result = "评分：" + overall + "分";
                tvRecordResult.setText(result);
                if (overall < 60) {
                    tvRecordResult.setTextColor(0xFFFE555C);
                } else {
                    tvRecordResult.setTextColor(0xFF1FDB15);
                }
                if (overall == 0) {
                    ivDetectResult.setVisibility(View.INVISIBLE);
                    tvRecordTips.setText(R.string.record_score_zero);
                    tvRecordTips.setVisibility(View.VISIBLE);
                    // On a first score of 0, the next button is greyed out, matching next(), which
                    // ignores it until a second recording. Later zeros make it look active again.
                    if (recordCount == 0) {
                        tvDetectNext.setTextColor(0xFFE5E5E5);
                    } else {
                        tvDetectNext.setTextColor(0xFF333333);
                    }
                } else {
                    tvRecordTips.setVisibility(View.GONE);
                    ivDetectResult.setVisibility(View.VISIBLE);
                    tvDetectNext.setTextColor(0xFF333333);
                }
                // Counts only parsed results; failures handled by recordErr do not count toward
                // the two attempts.
                recordCount++;
                return;
            }
        }
        recordErr();

    }

    @Override
    protected void handleEngineError(int arg1, String error) {
        // Any engine error is shown the same way as a missing or unparsable result.
        recordErr();
    }


    /**
     * Hides the result icon and shows the permission-denied text in red; overAll and recordCount
     * are left unchanged.
     */
    private void recordErr() {
        ivDetectResult.setVisibility(View.INVISIBLE);
        tvRecordResult.setText(R.string.record_permission_denied);
        tvRecordResult.setTextColor(0xFFFF3232);
    }

    @Override
    protected void onDestroy() {
        // Reports the outcome to EventBus subscribers as a JSON map: whether every step was
        // finished, plus the camera and microphone pass flags. The camera is stopped after the
        // base call.
        Map<String, Object> map = new HashMap<>();
        map.put("command", "message");
        map.put("message", "eq_test_result");
        map.put("et_status", detectFinish);
        map.put("cam_result", cameraPass);
        map.put("mic_result", microPass);
        EventBus.getDefault().post(new MessageEvent("", new Gson().toJson(map), "eq_test_result"));
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    /**
     * Does nothing when faceppUtil was never created.
     */
    private void stopCamera() {
        if (faceppUtil != null) {
            faceppUtil.stopCamera();
        }
    }

    /**
     * Runs on the main thread and closes the check when the posted stage has this exact name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        if ("中断答题中".equals(event.stage.name)) {
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only REFRESH_LAYOUT is handled here; returning false leaves other messages to the
        // Handler's own handleMessage.
        if (msg.what == REFRESH_LAYOUT) {//第一次设备不旋转，手动刷新layout
            changeLayout(isPortrait);
            return true;
        }
        return false;
    }
}
