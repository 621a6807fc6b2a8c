/*
 * Collects this process's logcat output, caps its size, and posts it with device and app details
 * to the server in the background. uploadLog checks the context, switches to the application
 * context and queues the work on a single-thread executor, so uploads run one at a time in the
 * order they were called. The worker checks connectivity, then calls send, which wraps readLog's
 * text in a multipart form and posts it with the stored session cookie. It can also show a toast
 * with the outcome.
 */
package com.jalrorix.tools;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's recent log (its own lines of the system log) to the server, as a multipart
 * POST to {@code <base url>/api/app/upload_log} with the fields type ("problem" or "routine"),
 * desc, app_version, device, os and the file part "log" (text/plain). Runs in the background.
 */
public class UploadLogUtil {

    private static final String TAG = "UploadLogUtil";
    public static final String PATH = "/api/app/upload_log";
    /** At most this many characters of log are sent (the newest ones). */
    private static final int MAX_LOG_CHARS = 2 * 1024 * 1024;

    /**
     * A single worker thread, so queued uploads never overlap and run in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A separate client with a longer write timeout for sending the log body.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private UploadLogUtil() {
    }

    /** A routine upload without description, also over mobile data. */
    public static void uploadLog(Context context, boolean showResult, boolean problem) {
        uploadLog(context, showResult, problem, null, false);
    }

    /**
     * Uploads the log. showResult: a toast tells the user whether it was sent. problem: the
     * upload reports a problem (type "problem") rather than being routine. desc: what happened,
     * may be null. wifiOnly: nothing is sent while the connection is mobile data.
     */
    public static void uploadLog(Context context, final boolean showResult, final boolean problem, final String desc,
                                 final boolean wifiOnly) {
        if (context == null) {
            return;
        }
        // The application context is kept so the queued task does not hold on to an activity that
        // may be destroyed before the task runs.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The network is checked when the task actually runs, not at the time of the call.
                if (!NetworkUtil.isNetworkConnected(app) || (wifiOnly && NetworkUtil.isMobile(app))) {
                    Logger.i(TAG, "log upload skipped: no suitable network");
                    if (showResult) {
                        Utils.toast(app, "网络不可用，日志未上传");
                    }
                    return;
                }
                // Network errors come back from send as false rather than as an exception.
                boolean ok = send(app, problem, desc);
                if (showResult) {
                    Utils.toast(app, ok ? "日志已上传" : "日志上传失败");
                }
            }
        });
    }

    private static boolean send(Context context, boolean problem, String desc) {
        String url = Utils.getBaseUrl(context) + PATH;
        // readLog runs here on the executor thread, and the whole text is held in memory as bytes.
        // app_version reads like "1.2.0(120)": the version name, then the code in parentheses.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", problem ? "problem" : "routine")
                .addFormDataPart("desc", desc == null ? "" : desc)
                .addFormDataPart("app_version", Utils.getVersionName(context) + "(" + Utils.getVersionCode(context) + ")")
                .addFormDataPart("device", Build.MANUFACTURER + " " + Build.MODEL)
                .addFormDataPart("os", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
                .addFormDataPart("log", "log_" + Utils.formatCurrentTime() + ".txt",
                        RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), readLog().getBytes(StandardCharsets.UTF_8)));
        Request.Builder request = new Request.Builder().url(url).post(body.build())
                .header("User-Agent", NetworkUtil.getDefaultUserAgent(context));
        // The stored session goes out unchanged as the Cookie header; without one, the request
        // carries no cookie.
        String session = PreferenceUtil.getSession(context);
        if (!TextUtils.isEmpty(session)) {
            request.header("Cookie", session);
        }
        // Only a 2xx status counts as sent; try-with-resources closes the response either way.
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            Logger.i(TAG, "log upload: HTTP " + response.code());
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            Logger.e(TAG, e, "log upload");
            return false;
        }
    }

    /** The process's lines of the system log; when it cannot be read, a line saying why. */
    private static String readLog() {
        String pid = String.valueOf(Process.myPid());
        // logcat's --pid filter is used only from API 24 (N); older versions read the whole dump.
        // -d dumps the buffer and exits, which lets the read loop end, and threadtime adds date,
        // time, pid and tid to each line.
        String[] command = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new String[]{"logcat", "-d", "-v", "threadtime", "--pid=" + pid}
                : new String[]{"logcat", "-d", "-v", "threadtime"};
        StringBuilder log = new StringBuilder();
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                    // Trimming only once the text passes twice the cap keeps deletions rare and
                    // keeps the newest text; at 4,194,310 characters the oldest 2,097,158 are
                    // dropped, which leaves 2,097,152.
                    if (log.length() > 2 * MAX_LOG_CHARS) {
                        log.delete(0, log.length() - MAX_LOG_CHARS);
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            // The error becomes the log text, so the upload still goes out, carrying the reason in
            // place of the log.
            return "log not readable: " + e + "\n";
        } finally {
            if (process != null) {
                // Stops logcat if it is still running after reading has ended or failed.
                process.destroy();
            }
        }
        // A final trim, because the loop can leave up to twice the cap; after it, the text is at
        // most MAX_LOG_CHARS.
        if (log.length() > MAX_LOG_CHARS) {
            log.delete(0, log.length() - MAX_LOG_CHARS);
        }
        return log.toString();
    }
}
