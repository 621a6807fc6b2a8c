/*
 * Thin wrappers over android.util.Log. Each level has a form with the default tag and one with a
 * caller's tag, and the short forms forward to the tagged ones.
 */
package com.jalrorix.util;

import android.util.Log;

/**
 * Log helpers over {@link android.util.Log}. The one-argument forms log under {@link #TAG}.
 */
public class Logger {

    public static final String TAG = "jalrorix";

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable t, String msg) {
        e(TAG, t, msg);
    }

    public static void e(String tag, Throwable t, String msg) {
        // The message goes before the throwable here to match the argument order of Log.e.
        Log.e(tag, String.valueOf(msg), t);
    }
}
