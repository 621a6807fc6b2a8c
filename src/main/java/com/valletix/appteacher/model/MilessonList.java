/*
 * Gson-mapped list of milesson entries, with an update URL and a selected URL, fetched from a
 * given URL with the Milesson operation type and an empty tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class MilessonList {

    public int application_id;
    public String update_url;
    public String selected_url;
    public String total_count;
    public List<MilessonEntry> list;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.Milesson.getOperationType(),
                new TypeToken<ResponseWrapper<MilessonList>>() {}.getType(), "");
    }

    public static class MilessonEntry {
        public String name;
        public String id;
        /**
         * Unlike MilessonItemList.MilessonItem, an entry has a String id and its own item_url.
         */
        public String item_url;
    }
}
