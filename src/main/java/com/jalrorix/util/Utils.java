package com.jalrorix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.jalrorix.commonlib.R;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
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

    /**
     * A count for display: below 10000 as it is ("9999"), then in 万 with one decimal that is
     * left out when it is 0 ("1.2万", "12万"), from 100000000 on in 亿 the same way.
     */
    public static String formatCount(Context context, int count) {
        if (Math.abs(count) < 10000) {
            return String.valueOf(count);
        }
        if (Math.abs(count) < 100000000) {
            return oneDecimal(count / 10000d) + "万";
        }
        return oneDecimal(count / 100000000d) + "亿";
    }

    private static String oneDecimal(double value) {
        // Rounded down, so 19999 shows as 1.9万 and not as 2万 before it is reached.
        long tenths = (long) (value * 10);
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + Math.abs(tenths % 10);
    }

    /** Width and height of the whole screen in pixels, {width, height}, as the device is held now. */
    public static int[] getScreenWidth(Context context) {
        DisplayMetrics dm = realMetrics(context);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** The diagonal of the screen in inches, from its pixels and the pixel densities. */
    public static double getPhySicsScreenSize(Context context) {
        DisplayMetrics dm = realMetrics(context);
        float xdpi = dm.xdpi > 0 ? dm.xdpi : dm.densityDpi;
        float ydpi = dm.ydpi > 0 ? dm.ydpi : dm.densityDpi;
        double w = dm.widthPixels / (double) xdpi;
        double h = dm.heightPixels / (double) ydpi;
        return Math.sqrt(w * w + h * h);
    }

    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm == null ? null : wm.getDefaultDisplay();
        if (display == null) {
            dm.setTo(context.getResources().getDisplayMetrics());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
        } else {
            display.getMetrics(dm);
        }
        return dm;
    }

    /** True for a debuggable (development) build of the app. */
    public static boolean isDev(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True before Android 5.0, where the camera and face features are left out. */
    public static boolean isOldDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** The JSON text as a clazz object; null for null, empty or malformed text. */
    public static <T> T parseJsonString(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonParseException | IllegalStateException e) {
            Logger.e(e, "parseJsonString " + clazz.getSimpleName());
            return null;
        }
    }

    private static final String[] TIME_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * A server time as ms since the epoch; 0 when it is null, empty or not understood. Accepted:
     * "yyyy-MM-dd HH:mm:ss" (optionally with ".SSS", or without seconds; "/" as the date
     * separator), ISO 8601 with a "T" and optionally a zone ("Z", "+08:00"), and a plain number
     * (seconds when below 10^11, else ms). Times without a zone are read in the device's time
     * zone, as the app's other date strings are.
     */
    public static long parseServerTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String text = time.trim();
        if (text.matches("\\d+")) {
            try {
                long value = Long.parseLong(text);
                return value < 100000000000L ? value * 1000 : value;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        for (String pattern : TIME_PATTERNS) {
            if (pattern.contains("T") != text.contains("T")) {
                continue;
            }
            try {
                // Built inside the try: before Android 7.0 the zone letter X is refused here.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Date date = format.parse(text);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException | IllegalArgumentException e) {
                // Try the next pattern.
            }
        }
        Logger.w("Utils", "parseServerTime: not a time: " + time);
        return 0;
    }
}
