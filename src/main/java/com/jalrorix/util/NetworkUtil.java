/*
 * Network helpers: connectivity checks on the active network, a header-safe user agent, moving the
 * login session between the stored preference and the WebView cookie store, and a blocking file
 * download. Both cookie methods go through cookieManager, which returns null where WebView cannot
 * load. They also go through flush, which persists the store in the way the API level needs. The
 * Set-Cookie form writes a new session back through PreferenceUtil, and the other form later reads
 * it for web pages.
 */
package com.jalrorix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when there is an active network that is available. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    /** True when the active, connected network is a mobile (cellular) one. */
    public static boolean isMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi, Ethernet and other types give false, and so does a mobile network that is not
        // connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The system's HTTP user agent (property http.agent), or a "Mozilla/5.0 (Linux; Android …)"
     * string built from the OS version and model. Characters HTTP headers do not allow become '?'.
     */
    public static String getDefaultUserAgent(Context context) {
        String ua = System.getProperty("http.agent");
        if (TextUtils.isEmpty(ua)) {
            ua = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        StringBuilder sb = new StringBuilder(ua.length());
        for (int i = 0; i < ua.length(); i++) {
            char c = ua.charAt(i);
            // Only printable ASCII is kept. For example, a model name containing "é" shows "?" in
            // that place.
            sb.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return sb.toString();
    }

    /**
     * Copies the stored session cookie (PreferenceUtil.getSession, a Cookie header value) into the
     * WebView cookie store for url, so a web page opened at url shares the API session.
     */
    public static void syncCookie(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        String session = PreferenceUtil.getSession(context);
        if (TextUtils.isEmpty(session)) {
            return;
        }
        CookieManager cm = cookieManager();
        if (cm == null) {
            return;
        }
        cm.setAcceptCookie(true);
        // A stored value "a=1; b=2" becomes two cookies, "a=1; Path=/" and "b=2; Path=/", each for
        // the whole site of url. Pieces with no name before '=' are skipped.
        for (String pair : session.split(";")) {
            pair = pair.trim();
            if (pair.indexOf('=') > 0) {
                cm.setCookie(url, pair + "; Path=/");
            }
        }
        flush(context, cm);
    }

    /**
     * Writes a Set-Cookie header received from baseUrl into the WebView cookie store. When it sets
     * a session cookie (a name containing "session"), "name=value" is also stored with
     * PreferenceUtil.setSession ("" when the server clears it).
     */
    public static void syncCookie(Context context, String baseUrl, String setCookieHeader) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(setCookieHeader)) {
            return;
        }
        CookieManager cm = cookieManager();
        if (cm != null) {
            cm.setAcceptCookie(true);
            cm.setCookie(baseUrl, setCookieHeader);
            flush(context, cm);
        }
        // Only the first name=value before any attributes counts. Example: "JSESSIONID=abc;
        // Path=/; HttpOnly" stores "JSESSIONID=abc", and "JSESSIONID=; Max-Age=0" stores "".
        String pair = setCookieHeader.split(";", 2)[0].trim();
        int eq = pair.indexOf('=');
        // The cookie store is already updated by this point even without a context. Only the
        // preference write needs one.
        if (context == null || eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        if (name.toLowerCase(Locale.US).contains("session")) {
            // The stored session is replaced by this single pair, not merged with any others held
            // before.
            PreferenceUtil.setSession(context, value.isEmpty() ? "" : name + "=" + value);
        }
    }

    private static CookieManager cookieManager() {
        try {
            return CookieManager.getInstance();
        } catch (RuntimeException e) {
            // No WebView provider on this device: there is no cookie store to share.
            Logger.w(TAG, "CookieManager unavailable: " + e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static void flush(Context context, CookieManager cm) {
        // From API 21 CookieManager persists itself. Earlier versions need CookieSyncManager,
        // which must first be created with a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.flush();
        } else if (context != null) {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    /**
     * Blocking download of url into file (must not run on the main thread). The body goes to a
     * ".part" file next to it that is renamed when complete, so file exists only once the whole
     * body is there. Returns false (and logs) when the URL is empty or bad, the reply is not 2xx
     * or the transfer fails; a file already at the place is then left as it was.
     */
    public static boolean downloadFile(OkHttpClient client, String url, File file) {
        if (client == null || TextUtils.isEmpty(url) || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            Logger.e(TAG, "downloadFile: cannot create " + parent);
            return false;
        }
        // The partial file sits beside the target, so the final rename stays within one folder.
        File part = new File(file.getPath() + ".part");
        Request request;
        try {
            // OkHttp rejects URLs it cannot parse, such as one without an http or https scheme,
            // with IllegalArgumentException.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "downloadFile: bad url " + url);
            return false;
        }
        // try-with-resources closes the response, releasing its connection, on every path out of
        // the block.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Logger.e(TAG, "downloadFile: HTTP " + response.code() + " for " + url);
                return false;
            }
            // The streams are closed before the rename, so the whole body has been written to part
            // by then.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (file.exists() && !file.delete()) {
                Logger.e(TAG, "downloadFile: cannot replace " + file);
                return false;
            }
            if (!part.renameTo(file)) {
                Logger.e(TAG, "downloadFile: cannot move " + part + " to " + file);
                return false;
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, e, "downloadFile " + url);
            return false;
        } finally {
            // Runs on every exit. After a successful rename, part no longer exists, so only
            // leftovers of a failed attempt are removed.
            if (part.exists() && !part.delete()) {
                Logger.w(TAG, "downloadFile: left " + part);
            }
        }
    }
}
