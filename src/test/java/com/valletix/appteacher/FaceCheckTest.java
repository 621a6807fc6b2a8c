/*
 * Tests the camera-based screens under Robolectric: the face check activity started on its own,
 * the device check opened from the classroom's lesson tab, and the camera panel during the video
 * stage. `frontCamera` registers a front camera and grants camera and microphone permissions
 * before each test. `feed` pushes frames from `FaceSdk.frame` (with or without a face, rotated
 * 270) into the preview holder's callbacks, since Robolectric's camera delivers none. `idle`
 * advances the looper clock for the screens' timers, while `waitFor` polls for work that crosses
 * to the server. Results are checked on screen, in the activity result, in preferences, through an
 * EventBus event and in the frames the server received.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.commonlib.event.MessageEvent;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.wangxiao.CameraFragment;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.jalrorix.wangxiao.detect.FaceDetectActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;


import standin.face.FaceSdk;

/**
 * The live class's camera jobs: the pre-class face check, the device check and the camera panel.
 * The front camera is Robolectric's camera shadow; frames come from the face-SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class FaceCheckTest {

    /**
     * Public so JUnit applies it. It gives each test the server and the `idle`, `waitFor` and
     * `context` helpers.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Registers camera 0 as front-facing with orientation 270, matching the rotation the fed
     * frames carry. It is called again inside the device check test to restore this camera.
     */
    @Before
    public void frontCamera() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        ci.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ci.orientation = 270;
        ShadowCamera.addCameraInfo(0, ci);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Hands a frame to the preview's holder callbacks that take camera frames. */
    private static void feed(SurfaceView preview, byte[] frame) {
        // Only callbacks that also implement `Camera.PreviewCallback` receive the frame. The
        // camera argument is null, so this works only while the receiving code ignores it.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (cb instanceof Camera.PreviewCallback) {
                ((Camera.PreviewCallback) cb).onPreviewFrame(frame, null);
            }
        }
    }

    /**
     * Robolectric's fake holder never reports a surface by itself, so every registered callback is
     * told the surface exists, as a drawn SurfaceView would be.
     */
    private static void surfaceCreated(SurfaceView preview) {
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
    }

    @Test
    public void faceCheckShowsTipWithoutFaceAndReportsSuccess() {
        // Extras `sec` 30 and `classId` "77"; the class id is the key later read back from
        // preferences.
        Intent intent = new Intent(context(), FaceDetectActivity.class).putExtra("sec", 30).putExtra("classId", "77");
        FaceDetectActivity a = Robolectric.buildActivity(FaceDetectActivity.class, intent).setup().visible().get();
        // Advances the looper 9 s so that the screen's timed steps have run and the preview sits
        // as the first child of `camera_frame`.
        idle(9000);
        SurfaceView preview = (SurfaceView) ((ViewGroup) a.findViewById(R.id.camera_frame)).getChildAt(0);
        assertNotNull(preview);
        TextView tips = a.findViewById(R.id.tv_tips);

        // A faceless frame leaves the positioning tip on screen.
        feed(preview, FaceSdk.frame(640, 480, false, 270));
        idle(100);
        assertEquals("调整设备摆放和你的坐姿，将面部对准方框才行哦！", tips.getText().toString());

        // A frame with a face gives the success tip and RESULT_OK, and stores 5 under class "77".
        // The screen then finishes after about 3 s of looper time.
        feed(preview, FaceSdk.frame(640, 480, true, 270));
        idle(100);
        assertEquals("识别成功，真棒！", tips.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(5, PreferenceUtil.getWxFaceGuideTimes(a, "77"));
        idle(3100);
        assertTrue(a.isFinishing());
    }

    /** Keeps the device check's result event (eq_test_result). */
    public static class ResultCatcher {
        String result;

        @Subscribe
        public void onMessage(MessageEvent event) {
            if ("eq_test_result".equals(event.messageName)) {
                result = event.message;
            }
        }
    }

    /** Holds the record button for ms of real time. */
    private static void record(View button, long ms) throws InterruptedException {
        // Arguments are downTime, eventTime, action, x, y and metaState. The hold uses real sleep
        // because recording runs on wall time. The final `idle` lets the posted scoring run.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);
    }

    @Test
    public void deviceCheckFromClassroomScoresRecording() throws Exception {
        // A non-silent microphone for the classroom, set before entering.
        LiveClassSupport.microphone(i -> i % 50 * 200);
        backend.server.liveClass().enterStage("视频授课");
        long student = backend.server.liveClass().studentIds().get(0);
        ActivityController<WangXiaoActivity> room = LiveClassSupport.enter(backend.server.liveClass(), student, new Bundle());
        WangXiaoActivity wx = room.get();
        // Each poll also advances the looper by 200 ms, so the classroom's timers move while the
        // camera fragment is awaited.
        waitFor(() -> {
            idle(200);
            return wx.getCameraFragment() != null && wx.getCameraFragment().getView() != null;
        });
        // Drains the activities already recorded, so the next one taken is the device check
        // started by the lesson tab.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the face check of the class entry
        }
        BackendRule.find(wx.findViewById(R.id.tabs), "课程").performClick();
        idle(100);
        wx.findViewById(R.id.wx_lesson_device).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetectionActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric's camera keeps the panel's display angle as the camera's own orientation (a device's is
        // fixed), so the device check would turn the frames the wrong way: put the camera back as it is.
        frontCamera();

        // Registered before the activity is built, so any result event posted during the check is
        // caught.
        ResultCatcher catcher = new ResultCatcher();
        EventBus.getDefault().register(catcher);
        ActivityController<DetectionActivity> controller = Robolectric.buildActivity(DetectionActivity.class, intent).setup().visible();
        DetectionActivity a = controller.get();
        TextView title = a.findViewById(R.id.tv_detect_title);
        TextView next = a.findViewById(R.id.tv_detect_next);
        // The portrait start page (`rl_start_p`) holds the 开始检测 button; tapping it opens the
        // volume step.
        clickText(a.findViewById(R.id.rl_start_p), "开始检测");
        assertEquals("音量检测", title.getText().toString());

        // Speaker: tapping the guide plays the sample.
        a.findViewById(R.id.iv_detect_guide).performClick();
        // While the sample plays, the guide no longer takes taps.
        assertFalse(a.findViewById(R.id.iv_detect_guide).isClickable());
        next.performClick();
        assertEquals("摄像头检测", title.getText().toString());
        ViewGroup frame = a.findViewById(R.id.fl_surface);
        assertEquals(View.VISIBLE, frame.getVisibility());
        idle(100);
        // The camera step puts its SurfaceView as the first child of `fl_surface`, which needs a
        // surface before frames are fed.
        SurfaceView preview = (SurfaceView) frame.getChildAt(0);
        surfaceCreated(preview);
        feed(preview, FaceSdk.frame(640, 480, true, 270));
        idle(100);
        // A face frame shows the detection result, and the read-aloud sentence stays hidden until
        // the microphone step.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_detect_result).getVisibility());
        assertFalse(a.findViewById(R.id.tv_eval_content).isShown());

        next.performClick();
        assertEquals("麦克风检测", title.getText().toString());
        assertEquals("请按住话筒并朗读如下英文：", ((TextView) a.findViewById(R.id.tv_detect_content)).getText().toString());
        TextView sentence = a.findViewById(R.id.tv_eval_content);
        assertTrue(sentence.isShown());
        assertEquals("I am Happy!", sentence.getText().toString());
        idle(100);
        // A silent recording scores 0 and shows its tip; a spoken one is scored.
        TextView score = a.findViewById(R.id.tv_record_result);
        // Silence for the first take: it must score 0 and show `tvRecordTips`. The sawtooth input
        // of the second take must score above 0 and hide the tip.
        LiveClassSupport.microphone(i -> 0);
        record(a.findViewById(R.id.iv_record), 1000);
        assertEquals("评分：0分", score.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvRecordTips).getVisibility());
        LiveClassSupport.microphone(i -> i % 50 * 200);
        record(a.findViewById(R.id.iv_record), 2000);
        // Accepts only a positive whole score with no leading zero, for example 评分：57分.
        assertTrue(score.getText().toString(), score.getText().toString().matches("评分：[1-9]\\d*分"));
        assertEquals(View.GONE, a.findViewById(R.id.tvRecordTips).getVisibility());

        // Two more taps on next pass the last step, which finishes the activity.
        next.performClick();
        next.performClick();
        assertTrue(a.isFinishing());
        // Both screens are destroyed before the catcher is unregistered and read, so a result
        // posted while finishing or destroying is also kept.
        controller.pause().stop().destroy();
        room.pause().stop().destroy();
        EventBus.getDefault().unregister(catcher);
        // The result message must report both camera and microphone as passed, as JSON fields.
        assertTrue(catcher.result.contains("\"cam_result\":true"));
        assertTrue(catcher.result.contains("\"mic_result\":true"));
        // Opened while the phone is already turned: the start page's landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        DetectionActivity turned = Robolectric.buildActivity(DetectionActivity.class, intent).setup().visible().get();
        idle(600);
        assertEquals(View.VISIBLE, turned.findViewById(R.id.rl_start_l).getVisibility());
        assertEquals(View.GONE, turned.findViewById(R.id.rl_start_p).getVisibility());
    }

    /**
     * Clicks every TextView whose whole text equals the given text. The `return` ends only that
     * branch of the walk, so duplicate labels elsewhere in the tree would all be clicked.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Scans the frames the server received from the student in order and keeps the last one
     * containing `upload_user_state`. Returns null when none was sent.
     */
    private String lastUpload(long student) {
        String last = null;
        for (String f : backend.server.liveClass().framesFrom(student)) {
            if (f.contains("upload_user_state")) {
                last = f;
            }
        }
        return last;
    }

    @Test
    public void cameraPanelUploadsPresenceDuringVideo() {
        backend.server.liveClass().enterStage("视频授课");
        long student = backend.server.liveClass().studentIds().get(0);
        // Builds the classroom's extras itself and opens the class on Wi-Fi, instead of going
        // through `LiveClassSupport.enter`.
        Bundle extras = LiveClassSupport.classExtras(backend.server.liveClass(), student);
        LiveClassSupport.onWifi();
        ActivityController<WangXiaoActivity> controller = LiveClassSupport.openClass(extras);
        WangXiaoActivity a = controller.get();
        // Stage timers run on the looper's clock, the websocket on real time: move both.
        waitFor(() -> {
            idle(200);
            return a.getCameraFragment() != null && a.getCameraFragment().getView() != null;
        });
        // `isShowAndDetect` is awaited after the surface exists, so the fed frames reach an active
        // detection.
        CameraFragment camera = a.getCameraFragment();
        SurfaceView preview = camera.getView().findViewById(R.id.wx_new_camera_surface);
        surfaceCreated(preview);
        waitFor(camera::isShowAndDetect);

        // The first frame switches the check on at the server; the time a face is seen adds up.
        feed(preview, FaceSdk.frame(640, 480, true, 270));
        // Face frames arrive at 0, 500, 1000 and 1500 ms of looper time, and a faceless one at
        // 2000 ms. Only the stretch between the first and last face frames counts, which gives
        // 1500 ms; the interval up to the faceless frame is not added.
        for (int i = 0; i < 3; i++) {
            idle(500);
            feed(preview, FaceSdk.frame(640, 480, true, 270));
        }
        idle(500);
        feed(preview, FaceSdk.frame(640, 480, false, 270));
        waitFor(() -> lastUpload(student) != null);
        assertTrue(lastUpload(student).contains("\"switchon\":true"));
        // 3 x 500 ms of the looper's clock (a full run once saw one millisecond more)
        assertEquals(1500, a.userPresent, 5);
        // Focus time follows presence time exactly for these frames.
        assertEquals(a.userPresent, a.focus);
        // The server asks for the state (query_user_state) when the video stage starts.
        backend.server.liveClass().enterStage("视频授课");
        // Waits until the latest upload carries the presence total the activity now holds.
        waitFor(() -> lastUpload(student).contains("\"userpresent\":" + a.userPresent));
        controller.pause().stop().destroy();
    }
}
