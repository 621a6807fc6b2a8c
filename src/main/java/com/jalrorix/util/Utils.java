package com.jalrorix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrorix.commonlib.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** Preference (file {@link PreferenceUtil#SETTINGS}) that overrides the built-in base URL. */
    public static final String KEY_BASE_URL = "base_url";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static volatile Context appContext;
    private static volatile String lastBaseUrl;

    /**
     * Scheme, host and port of the server, without a trailing slash: the preference
     * {@link #KEY_BASE_URL} when set, else the string resource base_url. A null context falls
     * back to the application context (or, before any is known, the last value returned).
     */
    public static String getBaseUrl(Context context) {
        Context ctx = resolve(context);
        if (ctx == null) {
            return lastBaseUrl != null ? lastBaseUrl : "";
        }
        String url = PreferenceUtil.getSettings(ctx).getString(KEY_BASE_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = ctx.getString(R.string.base_url);
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        lastBaseUrl = url;
        return url;
    }

    /** The base URL for web pages and token links; the same value as {@link #getBaseUrl(Context)}; context may be null. */
    public static String getBaseHttpsUrl(Context context) {
        return getBaseUrl(context);
    }

    private static Context resolve(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            if (app != null) {
                appContext = app;
            }
            return context;
        }
        if (appContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    appContext = (Context) app;
                }
            } catch (Exception e) {
                Logger.w("Utils", "no application context: " + e);
            }
        }
        return appContext;
    }

    /** True when a session cookie is stored. */
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(PreferenceUtil.getSession(context));
    }

    /** Shows msg as a short toast; from a background thread it is posted to the main thread. */
    public static void toast(final Context context, final String msg) {
        if (context == null || msg == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** Height of the system status bar in pixels; 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True on screens of size class large or xlarge. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** versionName of the app; "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** versionCode of the app; 0 when unknown. */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e, "package info");
            return null;
        }
    }

    /** The current time as "yyyyMMddHHmmssSSS", for file names. */
    public static String formatCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * Percent-encodes (UTF-8) the characters of a URL that may not appear in one as they are:
     * non-ASCII characters, controls, space and " < > \ ^ ` { | }. Everything else, including
     * existing %xx escapes, stays as it is. null gives null.
     */
    public static String encodeString(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            int len = Character.charCount(cp);
            if (cp > 0x20 && cp < 0x7f && "\"<>\\^`{|}".indexOf(cp) < 0) {
                sb.append((char) cp);
            } else {
                for (byte b : url.substring(i, i + len).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
                }
            }
            i += len;
        }
        return sb.toString();
    }

    /** String.format with a fixed locale, so numbers look the same on every device. */
    public static String format(String format, Object... args) {
        return String.format(Locale.CHINA, format, args);
    }
}
