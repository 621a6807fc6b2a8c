/*
 * Posts a caller-built JSON body to a given URL with the MilessonUpdate operation type and the
 * fixed tag "manual".
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

public class MilessonUpdate {

    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String requestBody) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        // The class has no fields, so after parsing only the wrapper's retcode and description
        // carry information.
        dispatcher.postJson(url, RequestInfo.MilessonUpdate.getOperationType(),
                requestBody, new TypeToken<ResponseWrapper<MilessonUpdate>>() {}.getType(), "manual");
    }
}
