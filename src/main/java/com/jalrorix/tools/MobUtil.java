/*
 * Records a usage event by writing it to the app log, together with the simple class name of the
 * context it came from, or a dash when there is none.
 */
package com.jalrorix.tools;

import android.content.Context;

import com.jalrorix.util.Logger;

/**
 * Usage statistics. The analytics SDK of the original app is not part of this build, so each
 * event is written to the log (tag {@link #TAG}) with the screen it came from.
 */
public class MobUtil {

    public static final String TAG = "MobClick";

    private MobUtil() {
    }

    public static void sendMobClick(Context context, String eventId) {
        // For an activity this is its class name, for example "MainActivity"; an application
        // context gives the application class name.
        String from = context == null ? "-" : context.getClass().getSimpleName();
        Logger.i(TAG, eventId + " @" + from);
    }
}
