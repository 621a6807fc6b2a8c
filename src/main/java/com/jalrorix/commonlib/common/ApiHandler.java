/*
 * Builds Retrofit services for the base URL that Utils returns for the application context and
 * caches them under the service class and that URL. Each service gets its own OkHttpClient with 35
 * s timeouts and an interceptor that sets the User-Agent, sends the stored session as a Cookie
 * header and passes any Set-Cookie in the response, with the base URL, to NetworkUtil.syncCookie.
 * init must run before the first getBaseApi, because every call reads appContext.
 */
package com.jalrorix.commonlib.common;

import android.content.Context;
import android.text.TextUtils;

import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on the configured base URL, with the session cookie sent and any
 * new session cookie kept.
 */
public class ApiHandler {

    private static Context appContext;
    /**
     * Keyed as class name, "@", base URL; after the base URL changes a new service is built, while
     * the old one stays in the map.
     */
    private static final Map<String, Object> services = new HashMap<>();

    /** Called once by the application. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static BaseApi getBaseApi() {
        return getBaseApi(BaseApi.class);
    }

    public static BaseApi getBaseApi(AbsFoundationActivity activity) {
        return getBaseApi(BaseApi.class);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getBaseApi(Class<T> service) {
        final String baseUrl = Utils.getBaseUrl(appContext);
        String key = service.getName() + "@" + baseUrl;
        T api = (T) services.get(key);
        if (api == null) {
            // Retrofit needs a base URL that ends in a slash, hence the "/" appended here.
            api = new Retrofit.Builder().baseUrl(baseUrl + "/")
                    .client(createClient(baseUrl))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(service);
            services.put(key, api);
        }
        return api;
    }

    private static OkHttpClient createClient(final String baseUrl) {
        return new OkHttpClient.Builder()
                .connectTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder request = chain.request().newBuilder()
                                .header("User-Agent", NetworkUtil.getDefaultUserAgent(appContext));
                        // Read on every request, so a session stored later applies without
                        // rebuilding the client.
                        String session = PreferenceUtil.getSession(appContext);
                        if (!TextUtils.isEmpty(session)) {
                            request.header("Cookie", session);
                        }
                        Response response = chain.proceed(request.build());
                        // OkHttp's header() returns only the last value with that name, so of
                        // several Set-Cookie headers just the last is synced.
                        String setCookie = response.header("set-cookie");
                        if (!TextUtils.isEmpty(setCookie)) {
                            // Passes the base URL this client was built for, not the request's own
                            // URL.
                            NetworkUtil.syncCookie(appContext, baseUrl, setCookie);
                        }
                        return response;
                    }
                }).build();
    }
}
