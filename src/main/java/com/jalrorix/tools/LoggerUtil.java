/*
 * Thin static wrappers over android.util.Log for debug and error output.
 */
package com.jalrorix.tools;

import android.util.Log;

/**
 * Debug/error log helpers over {@link android.util.Log}; the one-argument forms log under {@link #TAG}.
 */
public class LoggerUtil {

    public static final String TAG = "LoggerUtil";

    public static void d(String msg) {
        // String.valueOf makes a null message log as the text "null" instead of passing null on to
        // Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Log.e appends the throwable's stack trace after the message.
     */
    public static void e(Throwable t, String msg) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
