/*
 * Reads and writes the app's settings, almost all in one SharedPreferences file reached through
 * getSettings. Named keys get typed getters and setters. Per-item values use a fixed prefix plus
 * an id as the key, such as "video_size_" plus a video id. String getters built on getString
 * return "" for a missing key, and putString stores null as "", so their callers never see null.
 * Writes use apply, which updates memory at once and writes to disk in the background. An instance
 * from get serves other preference files by name.
 */
package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * App settings kept in the SharedPreferences file {@link #SETTINGS} ("jalrorix_settings").
 */
public class PreferenceUtil {

    public static final String SETTINGS = "jalrorix_settings";

    private static final String KEY_SESSION = "session";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ENV = "env";
    private static final String KEY_LOGIN_USER_ID = "login_user_id";
    private static final String KEY_TEACHER_TAB_MENU = "teacher_tab_menu";
    private static final String KEY_TEACHER_USER_AVATOR = "teacher_user_avator";
    private static final String KEY_TEACHER_USER_BG = "teacher_user_bg";
    private static final String KEY_TEACHER_USER_NAME = "teacher_user_name";
    private static final String KEY_TEACHER_USER_PART = "teacher_user_part";
    private static final String KEY_TEACHER_USER_PHONE = "teacher_user_phone";
    private static final String PREFIX_GUIDE = "guide_";
    private static final String PREFIX_VIDEO_SIZE = "video_size_";
    private static final String PREFIX_VIDEO_SIZE_HD = "video_size_hd_";
    private static final String PREFIX_WX_FACE_GUIDE_TIMES = "wx_face_guide_times_";

    /**
     * The application context is kept when there is one, so a held accessor does not keep an
     * Activity alive.
     */
    private final Context context;

    private PreferenceUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** An accessor for named preference files, see {@link #getSP(String)}. */
    public static PreferenceUtil get(Context context) {
        // A new accessor is made on each call; nothing is cached.
        return new PreferenceUtil(context);
    }

    /** The SharedPreferences file with the given name. */
    public SharedPreferences getSP(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return getSettings(context).getString(key, "");
    }

    private static void putString(Context context, String key, String value) {
        getSettings(context).edit().putString(key, value == null ? "" : value).apply();
    }

    // ---- generic values ----

    public static String getSharePref(Context context, String key, String defValue) {
        // Reading a key stored with another type, e.g. a long through this String form, throws
        // ClassCastException, as SharedPreferences does for any type mismatch.
        return getSettings(context).getString(key, defValue);
    }

    public static long getSharePref(Context context, String key, long defValue) {
        return getSettings(context).getLong(key, defValue);
    }

    public static void setSharePref(Context context, String key, String value) {
        // Unlike the private putString, a null value here removes the key, so the next read
        // returns defValue.
        getSettings(context).edit().putString(key, value).apply();
    }

    public static void setSharePref(Context context, String key, long value) {
        getSettings(context).edit().putLong(key, value).apply();
    }

    // ---- session ----

    /** The Cookie header value sent with every API request ("" when logged out). */
    public static String getSession(Context context) {
        // NetworkUtil.syncCookie reads this value and splits it on ';' into cookies for web pages.
        return getString(context, KEY_SESSION);
    }

    public static void setSession(Context context, String cookie) {
        // NetworkUtil.syncCookie writes here when a Set-Cookie response carries a session cookie.
        putString(context, KEY_SESSION, cookie);
    }

    public static void setSessionId(Context context, String sessionId) {
        putString(context, KEY_SESSION_ID, sessionId);
    }

    public static String getPhone(Context context) {
        return getString(context, KEY_PHONE);
    }

    public static void setPhone(Context context, String phone) {
        putString(context, KEY_PHONE, phone);
    }

    public static void setLongLoginUserId(Context context, long userId) {
        // Kept as a long, so reading this key through a String getter throws ClassCastException.
        getSettings(context).edit().putLong(KEY_LOGIN_USER_ID, userId).apply();
    }

    /**
     * The setting "env", by default host and, when the URL names one, port of the base URL
     * ({@link Utils#getBaseUrl(Context)}), e.g. "www.jalrorix.com" or "127.0.0.1:8080".
     */
    public static String getEnv(Context context) {
        // The default env is rebuilt from the base URL on every call.
        Uri uri = Uri.parse(Utils.getBaseUrl(context));
        String host = uri.getHost();
        // A base URL without a host gives "" without looking at any stored env.
        if (host == null) {
            return "";
        }
        int port = uri.getPort();
        // Uri.getPort gives -1 when the URL names no port, and then only the host is used. A
        // stored env always wins over this fallback.
        return getSettings(context).getString(KEY_ENV, port == -1 ? host : host + ":" + port);
    }

    // ---- teacher account ----

    public static String getTeacherTabMenu(Context context) {
        return getString(context, KEY_TEACHER_TAB_MENU);
    }

    public static void setTeacherTabMenu(Context context, String menu) {
        putString(context, KEY_TEACHER_TAB_MENU, menu);
    }

    public static String getTeacherUserAvator(Context context) {
        return getString(context, KEY_TEACHER_USER_AVATOR);
    }

    public static void setTeacherUserAvator(Context context, String url) {
        putString(context, KEY_TEACHER_USER_AVATOR, url);
    }

    public static String getTeacherUserBg(Context context) {
        return getString(context, KEY_TEACHER_USER_BG);
    }

    public static void setTeacherUserBg(Context context, String url) {
        putString(context, KEY_TEACHER_USER_BG, url);
    }

    public static String getTeacherUserName(Context context) {
        return getString(context, KEY_TEACHER_USER_NAME);
    }

    public static void setTeacherUserName(Context context, String name) {
        putString(context, KEY_TEACHER_USER_NAME, name);
    }

    public static String getTeacherUserPart(Context context) {
        return getString(context, KEY_TEACHER_USER_PART);
    }

    public static void setTeacherUserPart(Context context, String part) {
        putString(context, KEY_TEACHER_USER_PART, part);
    }

    public static String getTeacherUserPhone(Context context) {
        return getString(context, KEY_TEACHER_USER_PHONE);
    }

    public static void setTeacherUserPhone(Context context, String phone) {
        putString(context, KEY_TEACHER_USER_PHONE, phone);
    }

    // ---- classroom ----

    /** A copy of the string set stored for key (empty when none). */
    public static HashSet<String> getGuideByKey(Context context, String key) {
        Set<String> set = getSettings(context).getStringSet(PREFIX_GUIDE + key, null);
        // The set returned by getStringSet must not be modified, so callers get their own copy,
        // and changing it leaves the stored set alone.
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    public static void saveGuideByKey(Context context, String key, HashSet<String> values) {
        // Storing a copy keeps later changes the caller makes to values out of the saved set.
        getSettings(context).edit().putStringSet(PREFIX_GUIDE + key, new HashSet<>(values)).apply();
    }

    /** Stored size of the video; 0 when unknown. */
    public static long getVideoSize(Context context, String videoId) {
        // The key is "video_size_" plus the id, so getSharePref with that key and a long default
        // reads the same value.
        return getSettings(context).getLong(PREFIX_VIDEO_SIZE + videoId, 0L);
    }

    public static void saveVideoSize(Context context, String videoId, long size) {
        getSettings(context).edit().putLong(PREFIX_VIDEO_SIZE + videoId, size).apply();
    }

    /** Stored size of the HD video; 0 when unknown. */
    public static long getVideoSizeHD(Context context, String videoId) {
        // The HD size has its own prefix, so both sizes of one video can be kept side by side.
        return getSettings(context).getLong(PREFIX_VIDEO_SIZE_HD + videoId, 0L);
    }

    public static void saveVideoSizeHD(Context context, String videoId, long size) {
        getSettings(context).edit().putLong(PREFIX_VIDEO_SIZE_HD + videoId, size).apply();
    }

    /** How often the face guide was shown for the class; 0 at first. */
    public static int getWxFaceGuideTimes(Context context, String classId) {
        // Each class id has its own counter under "wx_face_guide_times_" plus the id. The value is
        // an int, so reading it as a long throws ClassCastException.
        return getSettings(context).getInt(PREFIX_WX_FACE_GUIDE_TIMES + classId, 0);
    }

    public static void setWxFaceGuideTimes(Context context, String classId, int times) {
        getSettings(context).edit().putInt(PREFIX_WX_FACE_GUIDE_TIMES + classId, times).apply();
    }
}
