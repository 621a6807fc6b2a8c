/*
 * Posts a cancel request with no body to a URL the caller supplies, using an empty tag. The reply
 * goes to the callback, typed as a ResponseWrapper of this field-less class.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;

public class ApplicationCancel {


    public static void request(final ResponseDispatcher.ResponseCallback callback, final String url) {
        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<ApplicationCancel>>() {
        }.getType();
        responseDispatcher.postWithoutBody(url, RequestInfo.ApplicationCancel.getOperationType(), type, "");

    }
}
