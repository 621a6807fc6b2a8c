/*
 * Reads the display's pixel size through WindowManager, falling back to the resources' display
 * metrics, and reads the status bar height from the platform's dimen resource.
 */
package com.jalrorix.wangxiao.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Display size and status-bar height in pixels.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * Height of the status bar from the framework dimen, or 0 when the platform has none.
     */
    public static int getStatusHeight(Context context) {
        // getIdentifier returns 0 when the platform defines no such dimen, and the check below
        // maps that to a height of 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A context without a window service falls back to the resource metrics instead of
        // failing.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }
}
