package com.jalrorix.commonlib.common;

import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.LoginResult;
import com.jalrorix.commonlib.model.NetResponse;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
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

    @POST
    Call<NetResponse> uploadFile(@Url String url, @Body RequestBody body);
}
