/*
 * Runs a preview only when three conditions hold together: the camera is open (openCamera), the
 * surface exists (surfaceReady) and the host has not stopped it (stopped). previewing records
 * whether startPreview succeeded. openCamera and startPreview each return early when their part is
 * missing, so they are called wherever a missing part may appear: view creation, surface creation,
 * startCamera and a granted permission. lastFrameAt and lastUploadAt are the timing state shared
 * by the frame handler, the detect toggle and the upload path.
 */
package com.jalrorix.wangxiao;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.event.QueryUserStatusEvent;
import com.jalrorix.wangxiao.event.ScreenOrientationChangedEvent;
import com.jalrorix.wangxiao.util.CameraUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.util.List;

import standin.face.FaceSdk;

/**
 * The user's own front-camera picture in camera_frame. The preview starts as soon as the surface
 * is ready and follows the screen rotation; the host stops it when it goes to the background or
 * another screen needs the camera (stopCamera) and starts it again on return (startCamera).
 * While face detecting is on (视频授课) every preview frame goes to the face SDK: the time a face is
 * seen adds to the host's userPresent, the time it is also centred adds to its focus (both in ms),
 * and they are uploaded (upload_user_state) on the first frame detected, every 10 s and when the server
 * asks (query_user_state).
 */
public class CameraFragment extends BaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Milliseconds between uploads driven by preview frames; a query event uploads at once
     * regardless.
     */
    private static final long UPLOAD_INTERVAL = 10000;

    private static final String ARG_FACE_DETECTING = "faceDetecting";
    /**
     * Request code that ties the permission result back to the prompt made in openCamera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 0x31;

    private View cameraFrame;
    private SurfaceView surfaceView;
    private TextView tipsView;
    private TextView detectView;

    private Camera camera;
    /**
     * -1 until openCamera picks a camera; updateDisplayOrientation does nothing while it is
     * negative.
     */
    private int cameraId = -1;
    private boolean faceDetecting;
    private boolean surfaceReady;
    private boolean previewing;
    /**
     * Set by stopCamera and cleared by startCamera, so a surface that comes back while the host
     * has the camera stopped does not restart the preview.
     */
    private boolean stopped;
    private boolean permissionRequested;
    /**
     * Last angle set on the preview, in degrees, reused by onPreviewFrame to turn frames upright.
     */
    private int displayAngle;
    /**
     * elapsedRealtime of the last handled frame; 0 means the next frame adds no time, as after a
     * toggle or a skipped frame.
     */
    private long lastFrameAt;
    /**
     * 0 forces an upload on the next detected frame.
     */
    private long lastUploadAt;

    public static CameraFragment newInstance(boolean faceDetecting) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FACE_DETECTING, faceDetecting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments leave detecting off.
            faceDetecting = getArguments().getBoolean(ARG_FACE_DETECTING, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wx_new_fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraFrame = view.findViewById(R.id.wx_new_camera_frame);
        surfaceView = view.findViewById(R.id.wx_new_camera_surface);
        tipsView = view.findViewById(R.id.wx_new_camera_tips);
        detectView = view.findViewById(R.id.wx_new_camera_detect);
        surfaceView.getHolder().addCallback(this);
        updateDetectView();
        // Opens the camera early; the preview itself waits for surfaceCreated.
        if (!stopped) {
            openCamera();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera goes with the view, and surfaceReady is cleared because the surface goes too,
        // so a later startCamera waits for a new surface.
        releaseCamera();
        surfaceReady = false;
    }

    /**
     * Opens the camera again (if needed) and shows the preview.
     */
    public void startCamera() {
        stopped = false;
        // Without a view there is no surface; clearing stopped is enough, because onViewCreated
        // and surfaceCreated open the camera and start the preview later.
        if (getView() == null) {
            return;
        }
        openCamera();
        startPreview();
    }

    /**
     * Stops the preview; with release the camera itself is freed so another screen (device check,
     * face check) can open it.
     */
    public void stopCamera(boolean release) {
        stopped = true;
        // Without release the camera stays open, so startCamera only has to restart the preview.
        stopPreview();
        if (release) {
            releaseCamera();
        }
    }

    public void setFaceDetecting(boolean faceDetecting) {
        // Turning detecting on resets lastUploadAt so the first detected frame uploads at once;
        // turning it off keeps the upload time.
        if (faceDetecting && !this.faceDetecting) {
            lastUploadAt = 0;
        }
        this.faceDetecting = faceDetecting;
        // Either way the next frame starts a new timing interval rather than counting the time
        // detection was off.
        lastFrameAt = 0;
        updateDetectView();
    }

    /**
     * True while the preview is on screen and face detecting is on.
     */
    public boolean isShowAndDetect() {
        return isAdded() && isVisible() && previewing && faceDetecting;
    }

    public View getCameraFrame() {
        return cameraFrame;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenOrientationChanged(ScreenOrientationChangedEvent event) {
        updateDisplayOrientation(event.orientation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryUserStatus(QueryUserStatusEvent event) {
        if (faceDetecting) {
            uploadFaceStatus();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        WangXiaoActivity host = getWxActivity();
        // lastFrameAt is reset, so time spent not detecting is never counted on the next frame.
        if (!faceDetecting || host == null || data == null || camera == null) {
            lastFrameAt = 0;
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        boolean front = isFrontCamera();
        // The turn that makes the frame upright (the front camera's display angle counts the other way).
        int rotation = front ? (360 - displayAngle) % 360 : displayAngle;
        List<Rect> faces = FaceSdk.detect(data, size.width, size.height, rotation);
        // Frames turned by 90 or 270 degrees are measured with width and height swapped; e.g. a
        // 640x480 preview at 270 gives a 480x640 upright frame for the centring test.
        boolean swap = rotation == 90 || rotation == 270;
        int width = swap ? size.height : size.width;
        int height = swap ? size.width : size.height;
        long now = SystemClock.elapsedRealtime();
        // Time since the last frame, at most 1 s, so a stalled preview adds nothing much.
        long passed = lastFrameAt == 0 ? 0 : Math.min(now - lastFrameAt, 1000);
        lastFrameAt = now;
        // With no face nothing is added, but lastFrameAt has already moved on, so that gap is
        // never counted later.
        if (!faces.isEmpty()) {
            host.userPresent += passed;
            Rect face = faces.get(0);
            // Centred means within a quarter of the frame from the middle on both axes; with width
            // 480 the face centre must lie strictly between x 120 and 360.
            if (Math.abs(face.centerX() - width / 2) < width / 4 && Math.abs(face.centerY() - height / 2) < height / 4) {
                host.focus += passed;
            }
        }
        // Checked whether or not a face was seen, so uploads keep their 10 s rhythm while the user
        // is away.
        if (lastUploadAt == 0 || now - lastUploadAt >= UPLOAD_INTERVAL) {
            uploadFaceStatus();
        }
    }

    private void uploadFaceStatus() {
        WangXiaoActivity host = getWxActivity();
        if (host != null) {
            // Set before uploading, so the frame path waits a full interval after any upload,
            // including one the server asked for.
            lastUploadAt = SystemClock.elapsedRealtime();
            host.uploadFaceStatus();
        }
    }

    private boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only called from onPreviewFrame after the camera check, so cameraId has been set by
        // openCamera.
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // While the host has the camera stopped, the surface is kept without a preview until
        // startCamera.
        if (!stopped) {
            openCamera();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Re-applies the angle for the current screen orientation whenever the surface changes.
        if (activity != null) {
            updateDisplayOrientation(activity.getScreenOrientation());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open; the preview starts again from surfaceCreated.
        stopPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts only while the host has not stopped the camera; a denied or empty result shows
        // the tip.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && !stopped) {
            startCamera();
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            showTips("未获得摄像头权限");
        }
    }

    private void openCamera() {
        // Already open or detached: calling it again does nothing.
        if (camera != null || getContext() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showTips("未获得摄像头权限");
            // Asked once per fragment, so a refusal is not followed by a new prompt on every
            // return to the class.
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        // Falls back to camera 0 when none faces front.
        cameraId = findFrontCamera();
        if (cameraId < 0) {
            showTips("未检测到摄像头");
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // Busy (another app or screen holds it) or broken.
            Logger.e(e, "打开摄像头失败");
            camera = null;
            showTips("摄像头打开失败");
            return;
        }
        // Clears any earlier error tip.
        showTips(null);
        if (activity != null) {
            updateDisplayOrientation(activity.getScreenOrientation());
        }
    }

    private void startPreview() {
        // All three must hold; previewing blocks a second setup while a preview runs.
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            // Registering this class sends every frame to onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
            // Set only after startPreview returns, so a failure leaves previewing false and a
            // later call can retry.
            previewing = true;
            updateDetectView();
        } catch (IOException | RuntimeException e) {
            Logger.e(e, "摄像头预览失败");
            showTips("摄像头预览失败");
        }
    }

    private void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Logger.e(e, "停止预览失败");
            }
        }
        // Cleared even when stopPreview throws or there is no camera, so afterwards the state
        // always reads as not previewing.
        previewing = false;
        updateDetectView();
    }

    private void releaseCamera() {
        stopPreview();
        if (camera != null) {
            // Detached before release, so no frame reaches onPreviewFrame for a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void updateDisplayOrientation(int screenOrientation) {
        if (camera == null || cameraId < 0) {
            return;
        }
        try {
            displayAngle = CameraUtil.getCameraAngle(screenOrientation, cameraId);
            camera.setDisplayOrientation(displayAngle);
        } catch (RuntimeException e) {
            Logger.e(e, "设置预览方向失败");
        }
    }

    /**
     * The front camera's id, else the first camera, else -1 when the device has none.
     */
    private int findFrontCamera() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // No front camera: use the first one.
        return 0;
    }

    private void showTips(String text) {
        if (tipsView == null) {
            return;
        }
        tipsView.setText(text);
        // A null text hides the tip entirely.
        tipsView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void updateDetectView() {
        if (detectView != null) {
            detectView.setVisibility(previewing && faceDetecting ? View.VISIBLE : View.GONE);
        }
    }
}
