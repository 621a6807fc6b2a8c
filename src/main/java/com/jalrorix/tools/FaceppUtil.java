/*
 * Drives an android.hardware.Camera preview into a SurfaceView and runs face detection on each
 * NV21 frame. checkCamera chooses the camera and records its facing and sensor orientation.
 * displayAngle combines these with the screen rotation into the angle given to
 * setDisplayOrientation. startPreview is reached from a Runnable posted when the view is added,
 * from surfaceCreated and from surfaceChanged, and mPreviewing keeps it from starting twice.
 * onPreviewFrame turns the display angle back into the rotation that makes the frame upright,
 * passes the frame to FaceSdk.detect, and reports the upright size and the first face, mirrored
 * for the front camera.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.jalrorix.util.Logger;

import java.util.List;

import standin.face.FaceSdk;

/**
 * Camera preview plus face detection. The camera (front one if there is one) shows its preview in a
 * SurfaceView that the caller puts into an AspectRatioFrameLayout; every preview frame (NV21) goes to
 * the face SDK, and the result comes back through the callbacks:
 * {@link FaceInfoCallBack} for every frame (rect null when no face), {@link FaceCallback#onEvent(int)}
 * with the number of faces for frames that hold one, {@link ErrCallback} for the preview size and camera
 * failures. Call order: checkCamera, init, newCameraPreview, setDefaultWidthAndHeight, addCameraPreview,
 * then the callbacks; stopCamera when done.
 */
public class FaceppUtil implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "FaceppUtil";

    public interface ErrCallback {
        /** The preview runs at width x height, shown turned by angle degrees. */
        void onSizeChange(int width, int height, int angle);

        void onStarCameraError();
    }

    public interface FaceCallback {
        void onError(String error);

        /** A frame held count faces. */
        void onEvent(int count);
    }

    public interface FaceInfoCallBack {
        /**
         * One frame was checked: width x height is the upright picture, face the largest face in it (null:
         * none), frame the NV21 data as the camera gave it.
         */
        void faceInfo(int width, int height, Rect face, byte[] frame);
    }

    /**
     * -1 means no camera has been chosen; init runs checkCamera again while it stays -1.
     */
    private int mCameraId = -1;
    /** The chosen camera's facing and sensor orientation, read once by checkCamera. */
    private boolean mFront;
    private int mSensorOrientation;
    private Camera mCamera;
    private SurfaceView mPreview;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview attaches the holder only
     * while it is set.
     */
    private boolean mSurfaceReady;
    /**
     * True between a successful startPreview and stopCamera or surfaceDestroyed; it stops the
     * preview from starting twice.
     */
    private boolean mPreviewing;
    /**
     * The wanted preview size for nearestSize, and the fallback when the camera reports no preview
     * size.
     */
    private int mDefaultWidth = 640;
    private int mDefaultHeight = 480;
    /**
     * The size the camera actually runs at, read back after setParameters; onPreviewFrame skips
     * frames while either is 0.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * The angle given to setDisplayOrientation. It is kept even with no camera open, so the next
     * startPreview applies it.
     */
    private int mCameraAngle;
    private ErrCallback mErrCallback;
    private FaceCallback mFaceCallback;
    private FaceInfoCallBack mFaceInfoCallBack;

    /**
     * Posted on the view rather than run directly, so the start waits until the main thread
     * finishes its current work, and stopCamera can cancel it.
     */
    private final Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startPreview();
        }
    };

    /** Picks the camera to use: the front one, else the first; none leaves the id at -1. */
    public void checkCamera() {
        mCameraId = -1;
        int count;
        try {
            count = Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            count = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera as a fallback and stops at the first front-facing one. With a
        // back camera at 0 and a front one at 1, id 1 is chosen; with only a back camera, id 0.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (mCameraId < 0 || front) {
                mCameraId = i;
                mFront = front;
                mSensorOrientation = info.orientation;
            }
            if (front) {
                return;
            }
        }
    }

    /** Whether the camera is open. */
    public boolean hasCamera() {
        return mCamera != null;
    }

    /** Opens the camera. False when there is no camera or it cannot be opened. */
    public boolean init(Activity activity) {
        if (mCamera != null) {
            return true;
        }
        if (mCameraId < 0) {
            checkCamera();
        }
        if (mCameraId < 0) {
            error("没有可用的摄像头");
            return false;
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Logger.e(e, "打开摄像头失败");
            mCamera = null;
        }
        if (mCamera == null) {
            error("打开摄像头失败");
            return false;
        }
        // The angle follows the display rotation at open time; setOrientation or setCameraAngle
        // can change it later.
        mCameraAngle = displayAngle(rotationDegrees(activity.getWindowManager().getDefaultDisplay().getRotation()));
        return true;
    }

    public boolean hasCameraPreview() {
        return mPreview != null;
    }

    public void newCameraPreview(Activity activity) {
        mPreview = new SurfaceView(activity);
        mSurfaceReady = false;
        mPreview.getHolder().addCallback(this);
    }

    /** The preview size wanted; the camera's nearest size is used. */
    public void setDefaultWidthAndHeight(int width, int height) {
        mDefaultWidth = width;
        mDefaultHeight = height;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (mPreview != null) {
            mPreview.setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    /** Shows the preview in layout and starts it once the caller's set-up is done. */
    public void addCameraPreview(AspectRatioFrameLayout layout) {
        if (mPreview == null || layout == null) {
            return;
        }
        // addView refuses a view that still has a parent, so the view is first detached from any
        // earlier layout.
        ViewGroup parent = (ViewGroup) mPreview.getParent();
        if (parent != null) {
            parent.removeView(mPreview);
        }
        layout.addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPreview.post(mStartRunnable);
    }

    /** Stops the camera and takes the preview out of layout. */
    public void removeCameraView(AspectRatioFrameLayout layout) {
        stopCamera();
        if (mPreview != null && layout != null && mPreview.getParent() == layout) {
            layout.removeView(mPreview);
        }
        // With the view dropped, newCameraPreview must run again before the next addCameraPreview.
        mPreview = null;
        mSurfaceReady = false;
    }

    public void setErrCallback(ErrCallback errCallback) {
        mErrCallback = errCallback;
    }

    public void setFaceCallback(FaceCallback faceCallback) {
        mFaceCallback = faceCallback;
    }

    public void setFaceInfoCallBack(FaceInfoCallBack faceInfoCallBack) {
        mFaceInfoCallBack = faceInfoCallBack;
    }

    /** Puts the (re)opened camera back on the existing preview. */
    public void setCamera() {
        // Reopens only when stopCamera released the camera and an id was chosen. The start is
        // posted, so it runs after the caller returns, as in addCameraPreview.
        if (mCamera == null && mCameraId >= 0) {
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                Logger.e(e, "打开摄像头失败");
                startError();
                return;
            }
        }
        if (mPreview != null) {
            mPreview.post(mStartRunnable);
        }
    }

    /** Whether the camera and its preview are there to be turned. */
    public boolean checkNull() {
        return mCamera != null && mPreview != null;
    }

    /** The activity's requested orientation (ActivityInfo.SCREEN_ORIENTATION_*): turns the preview to match. */
    public void setOrientation(int orientation) {
        int degrees;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                degrees = 0;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                degrees = 90;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                degrees = 180;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                degrees = 270;
                break;
            default:
                // Requests without a fixed orientation use the preview display's current rotation,
                // or 0 when the view is missing or not attached.
                degrees = mPreview == null ? 0 : rotationDegrees(mPreview.getDisplay() == null ? Surface.ROTATION_0 : mPreview.getDisplay().getRotation());
                break;
        }
        setCameraAngle(displayAngle(degrees));
    }

    /** Turns the preview by angle degrees (Camera.setDisplayOrientation). */
    public void setCameraAngle(int angle) {
        // Stored before the null check so a later startPreview uses it. onSizeChange is sent only
        // while previewing, since the size is known only then.
        mCameraAngle = angle;
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(angle);
        } catch (RuntimeException e) {
            Logger.e(e, "设置预览角度失败");
            return;
        }
        if (mPreviewing && mErrCallback != null) {
            mErrCallback.onSizeChange(mPreviewWidth, mPreviewHeight, angle);
        }
    }

    /** setCameraAngle(angle) on the preview's thread. */
    public void postRunnable(final int angle) {
        if (mPreview == null) {
            setCameraAngle(angle);
            return;
        }
        mPreview.post(new Runnable() {
            @Override
            public void run() {
                setCameraAngle(angle);
            }
        });
    }

    public int getCameraId() {
        return mCameraId;
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        if (mPreview != null) {
            // A posted start that has not run yet is dropped.
            mPreview.removeCallbacks(mStartRunnable);
        }
        if (mCamera == null) {
            return;
        }
        try {
            // The frame callback is detached before stopping so no more frames reach
            // onPreviewFrame; release runs even when stopping failed.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Logger.e(e, "停止预览失败");
        }
        mCamera.release();
        mCamera = null;
        mPreviewing = false;
    }

    private void startPreview() {
        if (mCamera == null || mPreviewing) {
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            // nearestSize gives null for a missing or empty list, which leaves the camera's own
            // size in place.
            Camera.Size best = nearestSize(params.getSupportedPreviewSizes());
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            // The camera may use a size other than the one asked for, so the size used by
            // onPreviewFrame is read back here.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size != null && size.width > 0 ? size.width : mDefaultWidth;
            mPreviewHeight = size != null && size.height > 0 ? size.height : mDefaultHeight;
            if (mSurfaceReady) {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            }
            mCamera.setDisplayOrientation(mCameraAngle);
            mCamera.setPreviewCallback(this);
            // Without a surface yet, the display is set once it is created (allowed once after startPreview).
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            Logger.e(e, "启动预览失败");
            startError();
            return;
        }
        // Reported only after a successful start, with the size read back and the current angle.
        if (mErrCallback != null) {
            mErrCallback.onSizeChange(mPreviewWidth, mPreviewHeight, mCameraAngle);
        }
    }

    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            // Score is the area difference plus the width and height differences. For 640x480,
            // 720x480 scores 38400+80 = 38480 and 640x360 scores 76800+120 = 76920, so 720x480
            // wins. On a tie the earlier size stays, since only a smaller score replaces it.
            long diff = Math.abs((long) s.width * s.height - (long) mDefaultWidth * mDefaultHeight)
                    + Math.abs(s.width - mDefaultWidth) + Math.abs(s.height - mDefaultHeight);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best;
    }

    private void startError() {
        error("摄像头启动失败");
        if (mErrCallback != null) {
            mErrCallback.onStarCameraError();
        }
    }

    private void error(String msg) {
        Logger.e(TAG + ": " + msg);
        if (mFaceCallback != null) {
            mFaceCallback.onError(msg);
        }
    }

    /** The display angle for a screen turned by degrees (the front camera's picture is mirrored). */
    private int displayAngle(int degrees) {
        // Front: sensor 270 with an upright screen (0) gives (360 - 270) % 360 = 90. Back: sensor
        // 90 gives 90 upright and 0 with the screen turned by 90.
        if (mFront) {
            return (360 - (mSensorOrientation + degrees) % 360) % 360;
        }
        return (mSensorOrientation - degrees + 360) % 360;
    }

    private static int rotationDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || mPreviewWidth <= 0 || mPreviewHeight <= 0) {
            return;
        }
        boolean front = mFront;
        // The turn that makes the frame upright: the display angle, counted the other way for the
        // mirrored front camera.
        int rotation = front ? (360 - mCameraAngle) % 360 : mCameraAngle;
        // Example: a front camera with display angle 90 gives rotation 270, while a back camera
        // uses its angle unchanged.
        List<Rect> faces = FaceSdk.detect(data, mPreviewWidth, mPreviewHeight, rotation);
        // A quarter turn swaps the sides: a 640x480 frame turned by 90 or 270 is reported as
        // 480x640.
        boolean swap = rotation == 90 || rotation == 270;
        int width = swap ? mPreviewHeight : mPreviewWidth;
        int height = swap ? mPreviewWidth : mPreviewHeight;
        // Only the first rectangle from FaceSdk.detect is reported; the count of all of them goes
        // to onEvent.
        Rect face = faces.isEmpty() ? null : faces.get(0);
        // With width 480, a face spanning x 100..200 becomes 280..380.
        if (face != null && front) {
            // The front preview is shown mirrored; report the face where the user sees it.
            face = new Rect(width - face.right, face.top, width - face.left, face.bottom);
        }
        // FaceInfoCallBack hears every frame, even one without a face; FaceCallback hears only
        // frames with at least one face.
        if (mFaceInfoCallBack != null) {
            mFaceInfoCallBack.faceInfo(width, height, face, data);
        }
        if (!faces.isEmpty() && mFaceCallback != null) {
            mFaceCallback.onEvent(faces.size());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set even without a camera, so a later startPreview can attach this holder
        // itself.
        mSurfaceReady = true;
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Logger.e(e, "设置预览失败");
            startError();
            return;
        }
        // startPreview does nothing if the preview is already running; the display has then just
        // been attached.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts a preview that surfaceDestroyed stopped or that could not start before the
        // surface existed.
        if (mCamera != null && !mPreviewing) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(null);
        } catch (Exception e) {
            Logger.e(e, "停止预览失败");
        }
        // Cleared so that the next surfaceCreated or surfaceChanged starts the preview again on
        // the same camera.
        mPreviewing = false;
    }
}
