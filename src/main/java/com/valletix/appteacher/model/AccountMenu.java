/*
 * Describes the account menu reply and fetches it. request builds the account/menu URL from the
 * configured API base, then a ResponseDispatcher posts it with no body and hands the reply to the
 * caller's callback, parsed as a ResponseWrapper of AccountMenu. The nested section and item types
 * mirror the menu list in the JSON.
 */
package com.valletix.appteacher.model;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.lang.reflect.Type;
import java.util.List;

public class AccountMenu {

    public int enable_scan_QRCode;
    public String partner_name;
    public String user_name;
    public String head_image;
    public String background_image;
    public String help_tip;
    public String logout_url;
    public String mobile_phone;

    /**
     * Left as raw Gson trees, so any JSON shape is accepted here without a fixed class.
     */
    public JsonElement profile_action;
    public JsonElement setting_action;

    public List<AccountMenuSection> menu;

    public static class AccountMenuSection {

        public String type;
        public String name;
        public List<AccountMenuItem> items;
    }

    public class AccountMenuItem {
        public String type;
        public String name;
        public String icon;
        public String text;
        public JsonElement action;
    }


    public static void request(ResponseDispatcher.ResponseCallback callback, final String tag) {
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext()) + "account/menu";

        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        // The anonymous TypeToken subclass keeps the generic argument that erasure would otherwise
        // drop.
        Type type = new TypeToken<ResponseWrapper<AccountMenu>>() {
        }.getType();
        responseDispatcher.postWithoutBody(url, RequestInfo.Account.getOperationType(), type, tag);
    }

}
