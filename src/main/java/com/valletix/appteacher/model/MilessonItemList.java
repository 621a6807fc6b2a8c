/*
 * Gson-mapped list of milesson items, fetched from a caller-supplied URL with the MilessonItem
 * operation type and an empty tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class MilessonItemList {

    public int milesson_id;
    public String total_count;
    public String application_id;
    public List<MilessonItem> list;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.MilessonItem.getOperationType(),
                new TypeToken<ResponseWrapper<MilessonItemList>>() {}.getType(), "");
    }

    /**
     * MilessonItem is also the element type of the lists in ApplicationSchedule.ApplicationObject
     * and MilessonSelection, so its fields must fit all three replies.
     */
    public static class MilessonItem {
        public int milesson_item_id;
        public String milesson_item_name;
        public int duration;
    }
}
