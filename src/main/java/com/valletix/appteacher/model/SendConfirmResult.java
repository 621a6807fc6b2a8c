/*
 * Sends a confirmation for an application to a phone number with a role. request appends the
 * application id as a path segment and the phone-number and role query values to the API base,
 * then posts with no body under the caller's tag. The reply is parsed as a ResponseWrapper whose
 * payload object has mobile, role, send time and user URL.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.lang.reflect.Type;

public class SendConfirmResult {

    public SendConfirmData object;

    public static class SendConfirmData {
        public String mobile;
        public String role;
        public String send_time;
        public String user_url;


    }




    public static void request(ResponseDispatcher.ResponseCallback callback, String phoneNumber, String
            applicationId, String role, final String tag) {
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext()) + "application/" + applicationId + "/confirm/?phone-number=" + phoneNumber + "&role=" + role;


        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<SendConfirmResult>>() {
        }.getType();
        responseDispatcher.postWithoutBody(url, RequestInfo.sendConfirm.getOperationType(), type, tag);
    }

}
