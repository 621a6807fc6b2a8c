/*
 * Gson-mapped phone check reply holding a single int, registered.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

public class PhoneCheck {

    /**
     * Because this is an int, a missing key reads as 0.
     */
    public int registered;

    public static void request(ResponseDispatcher.ResponseCallback callback, String phone, String tag) {
        // For the phone "123", the URL is base + "phone-check?phone-number=123"; the value is
        // joined exactly as given.
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext())
                + "phone-check?phone-number=" + phone;
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        // This uses postWithoutBody, while most models use getByUrl.
        dispatcher.postWithoutBody(url, RequestInfo.CheckPhone.getOperationType(),
                new TypeToken<ResponseWrapper<PhoneCheck>>() {}.getType(), tag);
    }
}
