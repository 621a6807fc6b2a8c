/*
 * Declares the Retrofit endpoints of this module, each returning an RxJava stream that emits the
 * parsed response. Twelve methods take a full address through @Url, built by the caller for each
 * request. The other five use fixed paths on the base host.
 */
package com.jalrorix.wangxiao.api;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.wangxiao.bean.AudioDataBody;
import com.jalrorix.wangxiao.bean.ChangeLine;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.MedalInfo;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.wangxiao.bean.NextLesson;
import com.jalrorix.wangxiao.bean.PkInfo;
import com.jalrorix.wangxiao.bean.ResponseData;
import com.jalrorix.wangxiao.bean.ReviewData;
import com.jalrorix.wangxiao.bean.SaveCaptureResult;
import com.jalrorix.wangxiao.bean.VerifyExercise;
import com.jalrorix.wangxiao.bean.Zuoye;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api {
    @GET("/vschool/get_oss_utoken")
    Flowable<OssToken> getOssUtoken(@Query("objectKey") String objectKey);

    /**
     * Returns the raw Response with a Void body, so the caller reads only the HTTP status and
     * headers.
     */
    @POST
    Observable<Response<Void>> postEvaluate(@Url String url);

    @GET
    Observable<VerifyExercise> getExercises(@Url String url);

    @GET
    Observable<Zuoye> getKehouZuoYe(@Url String url);

    /**
     * The class id, lesson item id and image path go as query parameters of a GET rather than in a
     * body.
     */
    @GET("/vschool/save_capture")
    Flowable<SaveCaptureResult> saveCapture(@Query("vs_class_id") long vsClassId, @Query("milesson_item_id") long milessonItemId, @Query("image_dir") String imgug);

    /**
     * The url is used as given, and score and photo are appended as query parameters of a POST
     * with no body. Single emits one result or one error.
     */
    @POST
    Single<SaveCaptureResult> saveFaceCapture(@Url String url, @Query("score") int score, @Query("photo") String imgug);

    @GET
    Observable<ReviewData> getReviewData(@Url String url);

    @GET
    Observable<ClassScore> getClassScore(@Url String url);

    @GET
    Observable<NextLesson> getNextLesson(@Url String url);

    @GET
    Observable<MedalQueryInfo> getMedals(@Url String url);

    @GET
    Observable<MedalInfo> getMedalInfo(@Url String url);

    @GET
    Observable<ExerciseReview> getExerciseReview(@Url String url);

    /**
     * The JsonObject is written as the request body. ResponseData has no fields, so only success
     * or failure is observed.
     */
    @POST
    Observable<ResponseData> submitExercise(@Url String url, @Body JsonObject json);

    @GET
    Observable<PkInfo> getPkInfo(@Url String url);

    @POST("/vschool/evaluation_results_upload")
    Observable<BaseNetResult> uploadData(@Body AudioDataBody body);

    @GET("/api/app/video_route")
    Observable<ChangeLine> getChangeLine();

    /**
     * All four values go as query parameters, and the reply arrives as an untyped JsonObject for
     * the caller to pick apart.
     */
    @GET("/auth/token_fire")
    Observable<JsonObject> requestTokenFire(@Query("action") String action, @Query("token") String token,
                                            @Query("user_id") String userid, @Query("ws_url") String url);
}
