/*
 * Gson-mapped login reply with user profile fields, a menu list and a session_id. request posts
 * the credentials as a form to the bare API base URL with the Login operation type.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.util.HashMap;
import java.util.List;

public class LoginResult2 {

    public String userid;
    public String name;
    public String phonenum;
    public String status;
    public String partner_name;
    public String index_url;
    public String user_auth;
    public String head_img;
    public String login_time;
    public List<String> menu;
    public String session_id;

    public static void request(ResponseDispatcher.ResponseCallback callback, String username, String password, String captcha, String loginType) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        // The four keys become the form field names. HashMap accepts null values, so a null
        // argument still creates its key.
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("captcha", captcha);
        params.put("login_type", loginType);
        // The tag is fixed to "manual" rather than chosen by the caller, as in MilessonUpdate.
        dispatcher.postForm(ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext()),
                RequestInfo.Login.getOperationType(), params,
                new TypeToken<ResponseWrapper<LoginResult2>>() {}.getType(), "manual");
    }
}
