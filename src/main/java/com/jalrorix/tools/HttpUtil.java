/*
 * Performs blocking HTTP GETs through one shared OkHttp client with 30-second connect and read
 * timeouts. Any cookies the WebView CookieManager holds for the URL are attached, so the request
 * carries the same session as the web pages. Every failure reaches the caller as an IOException.
 */
package com.jalrorix.tools;

import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {

    /**
     * One client serves all calls, so its connection pool is shared instead of being built for
     * each request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Blocking GET of url; returns the body text. The WebView cookies stored for url (see
     * NetworkUtil.syncCookie) go along as the Cookie header. A failed request or a non-2xx reply
     * throws IOException. Must not run on the main thread.
     */
    public static String httpGet(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("empty url");
        }
        Request.Builder builder;
        try {
            // OkHttp rejects a malformed URL with IllegalArgumentException; it is wrapped so
            // callers only need to handle IOException.
            builder = new Request.Builder().url(url).get();
        } catch (IllegalArgumentException e) {
            throw new IOException("bad url: " + url, e);
        }
        String cookie = webViewCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            builder.header("Cookie", cookie);
        }
        // try-with-resources closes the response on every path, including the error throw below.
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
            }
            ResponseBody body = response.body();
            // string() reads the whole body into memory at once.
            return body == null ? "" : body.string();
        }
    }

    private static String webViewCookie(String url) {
        try {
            return CookieManager.getInstance().getCookie(url);
        } catch (RuntimeException e) {
            // No WebView provider on this device/runtime: send the request without cookies.
            return null;
        }
    }
}
