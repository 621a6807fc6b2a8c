/*
 * Gson-mapped reply naming the user, application and role involved. request posts to a given URL
 * without a body, using the RemoveTeacherStudent operation type and the caller's tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

public class RemoveTeacherResult {

    public String user_id;
    public String application_id;
    public String role;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        // postWithoutBody is used here, as in PhoneCheck, instead of getByUrl.
        dispatcher.postWithoutBody(url, RequestInfo.RemoveTeacherStudent.getOperationType(),
                new TypeToken<ResponseWrapper<RemoveTeacherResult>>() {}.getType(), tag);
    }
}
