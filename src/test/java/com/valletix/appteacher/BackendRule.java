/*
 * JUnit rule that starts a BackendServer before each test, writes its plain and TLS addresses into
 * the app's settings preferences, and shuts it down afterwards. Tests use the server field and the
 * login and scanCode helpers to act as the app's user. The static helpers drive Robolectric's main
 * looper and search view trees. Posted work only runs when a helper runs the looper, so an
 * assertion on views should follow waitFor or idle.
 */
package com.valletix.appteacher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrorix.tools.QrUtil;
import com.jalrorix.util.PreferenceUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.backend.BackendServer;

/**
 * Runs the stand-in backend for a test and points the app's base URL and env (https host) settings at it.
 */
public class BackendRule extends ExternalResource {

    /**
     * Sent as-is in login's JSON body, so this pair must match an account the server accepts.
     */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    /**
     * Assigned in before and used by after and by every helper that builds a URL, so those helpers
     * only work between the two calls.
     */
    public BackendServer server;

    @Override
    protected void before() {
        // ARouter keeps the first test's Application in statics; bind it to this test's one.
        ARouter.openDebug();
        ARouter.getInstance().destroy();
        RuntimeEnvironment.getApplication().onCreate();
        // The server is started before its addresses are read for the preferences below.
        server = new BackendServer();
        server.start();
        // commit writes synchronously, so base_url and env are in place before a test launches any
        // activity.
        context().getSharedPreferences("jalrorix_settings", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.url()).putString("env", server.tlsAddress()).commit();
    }

    /** Logs the seeded teacher in over HTTP, as the app does, and stores the session cookie. */
    public String login() throws IOException {
        // Built by concatenation with an empty captcha and login_type normal_login; PHONE and
        // PASSWORD hold no characters that would need JSON escaping.
        String body = "{\"username\":\"" + PHONE + "\",\"password\":\"" + PASSWORD
                + "\",\"captcha\":\"\",\"login_type\":\"normal_login\"}";
        Request request = new Request.Builder().url(server.url() + "/btob/api/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        // A blocking call on the test thread; try-with-resources closes the response once the
        // cookie is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String cookie = response.header("Set-Cookie");
            // Keeps only the name=value part before the first ';', dropping cookie attributes;
            // this needs a Set-Cookie header that contains ';'.
            String session = cookie.substring(0, cookie.indexOf(';'));
            // Handed to the app under test through PreferenceUtil.setSession, and also returned to
            // the caller.
            PreferenceUtil.setSession(context(), session);
            return session;
        }
    }

    /**
     * A picture of a login code the stand-in issued for action (text prefix + token). ZXing does not
     * read back about one random code in a hundred from a clean bitmap, so tokens are issued until
     * the app's own decoder reads the picture.
     */
    public Bitmap scanCode(String action, String prefix) throws Exception {
        // At most 20 tries. Each pass asks the server to issue a fresh token for action, and an
        // unreadable picture's token is simply left unused.
        for (int i = 0; i < 20; i++) {
            Bitmap code = qr(prefix + server.issueScanToken(action));
            // Decoding with QrUtil, the app's own reader, means the returned picture is one the
            // app under test can read.
            if (!QrUtil.getStringFromQRCode(code).isEmpty()) {
                return code;
            }
        }
        throw new AssertionError("no readable code");
    }

    /** A QR code of the text, as a camera would see it held in front. */
    public static Bitmap qr(String text) throws Exception {
        // The matrix is 240 by 240, the same as the bitmap, so each cell maps to one pixel: true
        // cells become opaque black and the rest opaque white, with no scaling.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return b;
    }

    @Override
    protected void after() {
        server.shutdown();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time, 10 s from now, because replies come from real server
        // threads rather than the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // Each poll runs whatever is due on the main looper, then sleeps 20 ms so other
                // threads can deliver.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One more pass after the condition holds runs what its arrival posted, so the caller sees
        // updated views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    public static void idle(long ms) {
        // Unlike waitFor, this moves the fake clock, so delayed posts falling within ms run; it
        // does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view under root showing exactly this text, or null. */
    public static View find(View root, String text) {
        // Pre-order depth-first search, so the first match wins. The match is exact, so a view
        // that shows more text than this is not found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type under root (root included), or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        // The same pre-order search as find, but by class; subclasses of type also match.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message an alert dialog shows. */
    public static String message(AlertDialog dialog) {
        // The dialog must be showing with a message view present, or findViewById returns null and
        // this line throws.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
