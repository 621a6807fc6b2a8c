package com.valletix.appteacher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.android.arouter.launcher.ARouter;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import com.jalrorix.util.PreferenceUtil;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.backend.BackendServer;

/**
 * Runs the stand-in backend for a test and points the app's base URL setting at it.
 */
public class BackendRule extends ExternalResource {

    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    public BackendServer server;

    @Override
    protected void before() {
        // ARouter keeps the first test's Application in statics; bind it to this test's one.
        ARouter.openDebug();
        ARouter.getInstance().destroy();
        RuntimeEnvironment.getApplication().onCreate();
        server = new BackendServer();
        server.start();
        context().getSharedPreferences("jalrorix_settings", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.url()).commit();
    }

    /** Logs the seeded teacher in over HTTP, as the app does, and stores the session cookie. */
    public String login() throws IOException {
        String body = "{\"username\":\"" + PHONE + "\",\"password\":\"" + PASSWORD
                + "\",\"captcha\":\"\",\"login_type\":\"normal_login\"}";
        Request request = new Request.Builder().url(server.url() + "/btob/api/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String cookie = response.header("Set-Cookie");
            String session = cookie.substring(0, cookie.indexOf(';'));
            PreferenceUtil.setSession(context(), session);
            return session;
        }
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
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
