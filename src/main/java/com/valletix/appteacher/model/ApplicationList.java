/*
 * Gson-mapped application list, where each ApplicationItem holds course, class and lesson details.
 * request sends a caller-supplied URL to a new ResponseDispatcher with the ApiApplication
 * operation type and an empty tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class ApplicationList {

    public String create_url;
    public String title;
    public String application_status;
    public List<ApplicationItem> list;

    /**
     * The method returns nothing, so the parsed reply reaches the caller only through the
     * callback. The anonymous TypeToken subclass keeps ResponseWrapper<ApplicationList> as a full
     * generic type at runtime, so Gson can fill data with this class.
     */
    public static void request(ResponseDispatcher.ResponseCallback callback, String url) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.ApiApplication.getOperationType(),
                new TypeToken<ResponseWrapper<ApplicationList>>() {}.getType(), "");
    }

    public static class ApplicationItem {
        public String milesson_name;
        public String class_start;
        public String student_number;
        public String course_name;
        public String url;
        public String class_rate;
        public String update_time;
        public String lesson_count;
    }
}
