/*
 * Sends one request through the cached RequestApi for the configured base URL and hands the reply
 * to a ResponseCallback on the main thread. Each public send method builds an Observable and
 * passes it to subscribe. subscribe runs the request on an IO thread, parses the JSON into the
 * caller's Type and reports through notifyCallback. The status is 0 for a parsed reply, 1 for a
 * network error and 2 for a parse error. The key and tag given to the send method come back
 * unchanged, so one callback can tell its requests apart.
 */
package com.valletix.appteacher.network;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.valletix.appteacher.App;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.router.ApiConfig;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 统一处理请求
 */
public class ResponseDispatcher {
    /**
     * Weak references keep a pending request from holding a finished Activity in memory; the
     * callback is held only by the request's observer, until its reply arrives.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<ResponseCallback> callbackRef;

    /**
     * activityRef stays null when the callback or its Activity is null, which turns off the
     * finishing check in notifyCallback.
     */
    public ResponseDispatcher(ResponseCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
        if (callback != null && callback.getCallbackActivity() != null)
            activityRef = new WeakReference<>(callback.getCallbackActivity());
    }

    /**
     * Posts params as the body to the path in key, taken relative to the base URL from ApiConfig;
     * the Gson converter serializes the map.
     */
    public void postForm(String url, String key, HashMap<String, String> params, Type type, String tag) {
        String baseUrl = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext());
        Observable<JsonElement> call = RetrofitClient.getApi(baseUrl).postOperation(key, params);
        subscribe(call, key, type, tag);
    }

    /**
     * url may be relative, and is then resolved against the base URL, or absolute; json is sent
     * unchanged with a UTF-8 JSON media type.
     */
    public void postJson(String url, String key, String json, Type type, String tag) {
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        String baseUrl = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext());
        Observable<JsonElement> call = RetrofitClient.getApi(baseUrl).postJson(url, jsonBody);
        subscribe(call, key, type, tag);
    }


    /**
     * Sends a POST with no body; getByUrl sends a GET.
     */
    public void postWithoutBody(String url, String key, Type type, String tag) {
        String baseUrl = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext());
        Observable<JsonElement> call = RetrofitClient.getApi(baseUrl).postUrl(url);
        subscribe(call, key, type, tag);
    }

    /**
     * A GET whose reply is not successful is retried once by the interceptor in RetrofitClient
     * before the outcome reaches the observer here.
     */
    public void getByUrl(String url, String key, Type type, String tag) {
        String baseUrl = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext());
        Observable<JsonElement> call = RetrofitClient.getApi(baseUrl).getUrl(url);
        subscribe(call, key, type, tag);
    }


    private void subscribe(Observable<JsonElement> call, final String key, final Type type, final String tag) {
        if (call != null) {
            // The request runs on an IO thread and the results come back on the main thread, so
            // the callback may touch views.
            call.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<JsonElement>() {
                        // A callback made for this one request has no other owner to keep it.
                        private final ResponseCallback callback = callbackRef.get();

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull JsonElement result) {
                            try {
                                String json = result.toString();
                                // type must describe ResponseWrapper or a subclass, because the
                                // parsed result is stored as one.
                                ResponseWrapper responseWrapper = new Gson().fromJson(json, type);
                                notifyCallback(key, responseWrapper, 0, tag);
                                return;
                            } catch (JsonSyntaxException e) {
                                // A reply that is valid JSON but does not fit type is reported as
                                // status 2 with null data.
                                notifyCallback(key, null, 2, tag);
                                Log.e("onResponse", "数据解析异常 " + key);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Any failure is reported as status 1 with null data, including a
                            // non-2xx HTTP reply that the RxJava adapter turns into an error.
                            notifyCallback(key, null, 1, tag);
                            Log.e("onResponse", "网络异常 " + key);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    private void notifyCallback(@NonNull String key, Object data, int status, String tag) {
        // A reply for an Activity that is finishing is dropped. If the Activity has already been
        // collected, the reference is empty and the callback still runs.
        if (activityRef != null && activityRef.get() != null && activityRef.get().isFinishing()) {
            Log.e("Network", activityRef.getClass() + " activity is null or Finished");
            return;
        }
        if (callbackRef == null || callbackRef.get() == null) {
            Log.e("Network", key + " callBack is null");
            return;
        }
        callbackRef.get().onResponse(key, data, status, tag);
    }

    public interface ResponseCallback {
        /**
         * status is 0, 1 or 2 as set in subscribe; data is the parsed ResponseWrapper only when
         * status is 0.
         */
        void onResponse(@NonNull String key, Object data, int status, String tag);

        /**
         * 可以返回null，则无Activity注销检查
         */
        Activity getCallbackActivity();
    }
}
