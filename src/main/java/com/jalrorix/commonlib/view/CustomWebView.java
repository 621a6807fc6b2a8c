/*
 * Every instance is configured the same way when it is built: scripts and DOM storage on,
 * viewport-width layout, media that may play without a tap, cookies accepted, and the app name and
 * version appended to the user agent. callJs builds a guarded JavaScript statement and runs it
 * with evaluateJavascript. capture renders the current viewport into a new bitmap.
 */
package com.jalrorix.commonlib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;

/**
 * The app's WebView: JavaScript and DOM storage on, cookies (also third-party) accepted, the app
 * named in the user agent, and a way to call the page's JavaScript functions.
 */
public class CustomWebView extends WebView {

    /** Added to the user agent so pages can tell they run in the app. */
    public static final String UA_MARK = " JalrorixApp/";

    private static final Gson GSON = new Gson();

    public CustomWebView(Context context) {
        super(context);
        init(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        String ua = settings.getUserAgentString();
        // Falls back to NetworkUtil's default when the WebView reports no user agent, so the mark
        // is never appended to an empty string.
        if (TextUtils.isEmpty(ua)) {
            ua = NetworkUtil.getDefaultUserAgent(context);
        }
        settings.setUserAgentString(ua + UA_MARK + Utils.getVersionName(context));
        // Both calls exist only from Lollipop; earlier versions keep their own defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Calls window.function(args…) in the page if the page defines it; the arguments go as JSON.
     */
    public void callJs(String function, Object... args) {
        StringBuilder call = new StringBuilder();
        // function is inserted as it stands, so it must be a plain name or a dotted path. Each
        // argument is JSON-encoded, so strings arrive quoted and objects as literals. Example:
        // callJs("onPay", 1, "ok") runs if(typeof
        // window.onPay==='function'){window.onPay(1,"ok");}.
        call.append("if(typeof window.").append(function).append("==='function'){window.").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(',');
            }
            call.append(GSON.toJson(args[i]));
        }
        call.append(");}");
        evaluateJavascript(call.toString(), null);
    }

    /** The visible part of the page as a bitmap. */
    public Bitmap capture() {
        // A view that has not been laid out still gets a 1×1 bitmap, because createBitmap rejects
        // size 0.
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw paints at scrolled coordinates, so shifting by the scroll offset puts the visible
        // part at the bitmap's origin.
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        return bitmap;
    }
}
