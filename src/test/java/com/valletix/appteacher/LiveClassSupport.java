/*
 * Brings a live classroom up under Robolectric the way the account menu's action does. It forces
 * Wi-Fi, turns the server's per-user extras into a Bundle, navigates the ARouter route, and builds
 * WangXiaoActivity from the Intent that navigation recorded. enter chains these steps in that
 * order and returns only once the activity reports a current stage, so callers start from a
 * running class. Because the socket helper is one shared singleton, enter stops it first. The
 * remaining helpers feed the shadow microphone generated samples and look up added fragments.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.WsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.function.IntUnaryOperator;

import standin.backend.LiveClass;

/**
 * Entering the live classroom (WangXiaoActivity, route /jalrorixWangXiao/openClass) as the account menu's
 * 进入直播课堂 action opens it, against the stand-in live-class server.
 */
final class LiveClassSupport {

    private LiveClassSupport() {
    }

    /** Puts the device on Wi-Fi (Robolectric's default network is mobile, on which the class first asks whether to go on). */
    static void onWifi() {
        // The shadow manager reports a connected Wi-Fi network; it has to be set before the
        // activity starts so the class's network check sees Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The extras the account menu's live-class action carries for the user. */
    static Bundle classExtras(LiveClass live, long user) {
        Bundle extras = new Bundle();
        // Only Boolean values go in as booleans; every other value is cast to String, so a value
        // of any other type would throw ClassCastException here.
        for (Map.Entry<String, Object> e : live.classExtras(user).entrySet()) {
            if (e.getValue() instanceof Boolean) {
                extras.putBoolean(e.getKey(), (Boolean) e.getValue());
            } else {
                extras.putString(e.getKey(), (String) e.getValue());
            }
        }
        return extras;
    }

    /** Opens the route with the extras and starts the classroom from the Intent it started. */
    static ActivityController<WangXiaoActivity> openClass(Bundle extras) {
        ARouter.getInstance().build("/jalrorixWangXiao/openClass").with(extras).navigation(context());
        // ARouter only records the start request under Robolectric, so the recorded Intent is
        // pulled from the shadow application and handed to buildActivity, whose setup runs the
        // activity through create and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WangXiaoActivity.class, intent).setup().visible();
    }

    /**
     * Enters as the user on Wi-Fi with the class extras (more added over them), and waits through the staged
     * start-up until the classroom has a stage.
     */
    static ActivityController<WangXiaoActivity> enter(LiveClass live, long user, Bundle more) {
        onWifi();
        // the socket helper is a process-wide singleton: drop a socket an earlier test's classroom left open
        WsHelper.getInstance().stopWs();
        Bundle extras = classExtras(live, user);
        // putAll runs after the class extras are in, so a key in more replaces the same key from
        // the server.
        extras.putAll(more);
        ActivityController<WangXiaoActivity> controller = openClass(extras);
        WangXiaoActivity activity = controller.get();
        idle(1000); // the staged init: main frame, then the websocket
        // The stage arrives over the websocket after the idle, so this blocks until the server's
        // first stage has been applied.
        waitFor(() -> activity.getCurrentStage() != null);
        return controller;
    }

    /** Has the microphone hear sample(i) for the i-th sample of each read, at real-time pace (16 kHz). */
    static void microphone(IntUnaryOperator sample) {
        // The source is held statically by ShadowAudioRecord, so it serves every later read until
        // another source replaces it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // i restarts at zero on each read, so sample sees the position within the current
                // buffer, not the time since recording began.
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) sample.applyAsInt(i);
                }
                try {
                    // Sixteen samples per millisecond: a read of 1600 shorts sleeps 100 ms, and
                    // integer division means a read of fewer than 16 shorts does not sleep.
                    Thread.sleep(sizeInShorts / 16);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it after the
                    // sleep was cut short.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /** The added fragment of the type in the activity, or null. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first match in the manager's list order; instances of the type that are not
        // added are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }
}
