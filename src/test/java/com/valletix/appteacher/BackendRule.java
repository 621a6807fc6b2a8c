package com.valletix.appteacher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.android.arouter.launcher.ARouter;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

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
