/*
 * Requests a student phone confirmation. The role becomes a path segment after
 * student_phone_confirm and the phone number becomes the phone-number query value, both appended
 * to the API base, and the call is posted with no body under the caller's tag. The reply maps to a
 * ResponseWrapper whose object has the same four fields as SendConfirmResult's.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.lang.reflect.Type;

public class StudentConfirmResult {

    public StudentConfirmData object;

    public static class StudentConfirmData {
        public String mobile;
        public String role;
        public String send_time;
        public String user_url;


    }




    public static void request(ResponseDispatcher.ResponseCallback callback, String phoneNumber, String
            role, final String tag) {
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext()) + "student_phone_confirm/" + role + "/?phone-number=" + phoneNumber;


        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<StudentConfirmResult>>() {
        }.getType();
        responseDispatcher.postWithoutBody(url, RequestInfo.sendStudentConfirm .getOperationType(), type, tag);
    }

}
