/*
 * Declares the Retrofit service for the common server calls, and Retrofit builds the
 * implementation from the annotations. Most methods return an RxJava Observable that sends its
 * request when subscribed. uploadFile instead returns a Call, which runs on execute() or
 * enqueue(). Methods taking @Url accept an absolute URL or one relative to the base URL, so the
 * same interface covers the fixed auth, captcha and friend endpoints and any other server address.
 */
package com.jalrorix.commonlib.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.commonlib.model.LoginResult;
import com.jalrorix.commonlib.model.NetResponse;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The base server API shared by the apps (paths relative to the base URL).
 */
public interface BaseApi {

    /** A user key for the captcha calls; retcode SUCC carries it in description. */
    @GET("auth/get_cap_uk/")
    Observable<BaseNetResult> get_cap_uk();

    /**
     * Sends an SMS (or, with action bind_phone and voice 1, a voice) code. The params go as a JSON
     * body, so a null value (imgcaptcha before the image code is asked for) is left out.
     */
    @POST("auth/sendcaptcha/{type}/")
    Observable<LoginResult> sendcaptcha(@Path("type") String captchaType, @Body Map<String, String> params,
                                        @Query("action") String action, @Query("voice") String voice);

    /**
     * Sends body, with its own content type, as the POST body to url. Unlike the other calls it
     * returns a Retrofit Call, which sends nothing until execute() or enqueue() runs it, and a
     * Call can run only once.
     */
    @POST
    Call<NetResponse> uploadFile(@Url String url, @Body RequestBody body);

    /** POST without a body to url (absolute, or relative to the base URL); the JSON reply. */
    @POST
    Observable<JsonElement> commonJsonPost(@Url String url);

    /** POST of the fields as a form (values sent as their toString()); the JSON reply. */
    @FormUrlEncoded
    @POST
    Observable<JsonElement> commonFieldPost(@Url String url, @FieldMap HashMap<String, Object> fields);

    /** GET of url; the JSON object reply. */
    @GET
    Observable<JsonObject> commonJsonGet(@Url String url);

    /** POST of body as JSON to url; the raw reply. */
    @POST
    Observable<ResponseBody> commonRequest(@Url String url, @Body JsonElement body);

    /** Asks userId to be a friend (action "req") with a greeting message; description is for the user. */
    @FormUrlEncoded
    @POST("im/friend/add/")
    Observable<FriendResult> addFriend(@Field("user_id") String userId, @Field("action") String action,
                                       @Field("message") String message);
}
