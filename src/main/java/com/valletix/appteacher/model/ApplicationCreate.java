/*
 * Posts a create request with no body to a URL the caller supplies, using an empty tag. The reply
 * is parsed as a ResponseWrapper of this class, whose two fields carry an application id and a
 * detail URL.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;

public class ApplicationCreate {

    public String application_id;
    public String application_detail_url;


    public static void request(final ResponseDispatcher.ResponseCallback callback, final String url) {
        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<ApplicationCreate>>() {
        }.getType();
        responseDispatcher.postWithoutBody(url, RequestInfo.ApiApplicationCreate.getOperationType(), type, "");

    }
}
