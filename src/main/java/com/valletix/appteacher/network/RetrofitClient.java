/*
 * Builds and caches one RequestApi per base URL, each backed by its own OkHttp client with
 * 35-second timeouts. The client's interceptor adds a User-Agent and attaches the saved session
 * cookie. It prefers the WebView's cookie for the request URL and saves that cookie as the new
 * session. It retries a failed GET once and passes any set-cookie reply header to
 * NetworkUtil.syncCookie.
 */
package com.valletix.appteacher.network;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.valletix.appteacher.App;
import com.valletix.appteacher.router.ApiConfig;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static RetrofitClient instance;
    /**
     * Keyed by the exact base URL string and never cleared, so each distinct base URL keeps its
     * Retrofit instance and HTTP client for the life of the process.
     */
    private static ArrayMap<String, RequestApi> apiCache = new ArrayMap<>();

    public synchronized static RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public static RequestApi getApi(String baseUrl) {
        // The service is created on first use for a base URL; later calls return the cached one.
        if (apiCache.get(baseUrl) == null) {
            apiCache.put(baseUrl, getInstance().createApi(baseUrl));
        }
        return apiCache.get(baseUrl);
    }

    private RequestApi createApi(String baseUrl) {
        return createService(RequestApi.class, baseUrl);
    }

    private <S> S createService(Class<S> serviceClass, String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .client(createHttpClient(baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }


    private OkHttpClient createHttpClient(final String baseUrl) {
        Interceptor sessionCookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                Request.Builder builder = chain.request().newBuilder();
                builder.header("User-Agent", ApiConfig.getUserAgent(App.getInstance()));
                String sessionId = PreferenceUtil.getSession(App.getInstance());
                if (!TextUtils.isEmpty(sessionId)) {
                    // Removing before adding leaves exactly one Cookie header, holding the saved
                    // session.
                    builder.removeHeader("Cookie").addHeader("Cookie", sessionId);
                }
                String cookie = null;
                try {
                    cookie = CookieManager.getInstance().getCookie(request.url()
                            .toString()); // 手动添加接口请求的Cookie
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A WebView cookie for this URL replaces the session header and is stored. It then
                // becomes the session sent on later requests for which the WebView has no cookie.
                if (!TextUtils.isEmpty(cookie)) {
                    builder.header("Cookie", cookie);
                    PreferenceUtil.setSession(App.getInstance(), cookie);
                }

                request = builder.build();
                Response response = chain.proceed(request);
                // Only GET requests are retried. tryCount < 1 allows one retry, so there are at
                // most two attempts: a 500 followed by a 200 returns the 200, and two 500s return
                // the second 500.
                if (request.method().equals("GET")) {
                    int tryCount = 0;
                    while (!response.isSuccessful() && tryCount < 1) {
                        Logger.e("Request failed, retry " + tryCount + ", code=" + response.code() + ", message=" + response.message());
                        tryCount++;

                        // retry the request
                        response.close();
                        response = chain.proceed(request);
                    }
                }

                // header() returns only the last set-cookie value when the reply carries several.
                String header = response.header("set-cookie");
                if (header != null) {
                    Logger.e(">>>>>>>>set-cookie received");
                    NetworkUtil.syncCookie(App.getInstance(),baseUrl, response.header("set-cookie"  ));
                }
                return response;
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(35, TimeUnit.SECONDS)
                .addInterceptor(sessionCookieInterceptor)
                .build();

        return  client;
    }

}
