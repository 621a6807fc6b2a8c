/*
 * Declares the Retrofit endpoints the app calls. Each returns an RxJava Observable of the raw JSON
 * reply for callers to parse. All but postOperation take a URL that is resolved against the
 * client's base URL.
 */
package com.valletix.appteacher.network;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface RequestApi {

    /**
     * encoded = true keeps a slash in operationType, as in milesson/item, as a path separator
     * instead of escaping it.
     */
    @POST("{operationType}")
    Observable<JsonElement> postOperation(@Path(value = "operationType", encoded = true) String operationType, @Body Map<String, String> params);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Observable<JsonElement> postJson(@Url String url, @Body RequestBody requestBody);

    @POST
    Observable<JsonElement> postUrl(@Url String url);

    @GET
    Observable<JsonElement> getUrl(@Url String url);
}
