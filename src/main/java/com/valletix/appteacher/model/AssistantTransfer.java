/*
 * Posts a transfer request as a JSON body string to a URL the caller supplies, with the tag
 * manual. The reply is parsed as a ResponseWrapper of this field-less class, so no payload fields
 * are read into it.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;

public class AssistantTransfer {



    public static void request(ResponseDispatcher.ResponseCallback callback, final String url, String bodyString) {


        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<AssistantTransfer>>() {
        }.getType();
        responseDispatcher.postJson(url, RequestInfo.TransferAssistant.getOperationType(), bodyString, type, "manual");

    }
}
