/*
 * Computes a camera preview rotation from the activity's requested orientation and the mounting
 * angle that Camera.getCameraInfo reports.
 */
package com.jalrorix.wangxiao.util;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;

/**
 * Camera preview rotation helpers.
 */
public class CameraUtil {

    private CameraUtil() {
    }

    /**
     * The angle to pass to Camera.setDisplayOrientation so the preview of cameraId stands upright
     * while the activity is in requestedOrientation (an ActivityInfo.SCREEN_ORIENTATION_* value).
     * The front camera's image is mirrored, so its angle is counted the other way round.
     */
    public static int getCameraAngle(int requestedOrientation, int cameraId) {
        int degrees;
        // Orientations not listed, including plain portrait and unspecified ones, count as 0
        // degrees of screen rotation.
        switch (requestedOrientation) {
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
                degrees = 0;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            // No such camera: assume a front camera mounted at 270 degrees, the common case.
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 in portrait (0) gives 270, then 360 - 270 =
            // 90. The outer % 360 turns a sum of 0 into 0 instead of 360.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Example: a back camera mounted at 90 in landscape (90) gives (90 - 90 + 360) % 360 =
            // 0. Adding 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
}
