/*
 * Gson-mapped index page made of categories, each holding menu items with titles, icons and a
 * serial_url link. request takes no URL: it appends "index/" to the configured API base and parses
 * the reply with the Index operation type and an empty tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.util.List;

public class IndexPage {

    public String title;
    public String moretitle;
    public String logout_url;
    public List<IndexCategory> list;

    /**
     * Looks up the base URL on every call instead of keeping it.
     */
    public static void request(ResponseDispatcher.ResponseCallback callback) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext()) + "index/";
        dispatcher.getByUrl(url, RequestInfo.Index.getOperationType(),
                new TypeToken<ResponseWrapper<IndexPage>>() {}.getType(), "");
    }

    public static class IndexCategory {
        public String category_name;
        public String category_icon;
        public List<IndexMenuItem> category_data;
    }

    public static class IndexMenuItem {
        public String title;
        public String tag;
        public String category;
        public String category_name;
        public String icon;
        public String img;
        public String serial_url;
        public String index;
        /**
         * When the key is missing from the JSON, this stays false.
         */
        public boolean category_invisible;
    }
}
