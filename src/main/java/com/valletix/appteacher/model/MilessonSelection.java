/*
 * Gson-mapped split of milesson items into a selected list and an unselected list, both using
 * MilessonItemList.MilessonItem, with their counts kept as strings. request reads it from a given
 * URL with the MilessonSelected operation type and an empty tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class MilessonSelection {

    public List<MilessonItemList.MilessonItem> selected_list;
    public List<MilessonItemList.MilessonItem> unselected_list;
    public int milesson_id;
    public String selected_total_count;
    public String unselected_total_count;
    public String total_count;
    public int application_id;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.MilessonSelected.getOperationType(),
                new TypeToken<ResponseWrapper<MilessonSelection>>() {}.getType(), "");
    }
}
