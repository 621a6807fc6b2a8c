/*
 * Submits a schedule update as a JSON body string to a URL the caller supplies, with the tag
 * manual. The class's own fields hold a status string and a calendar list that reuses
 * ApplicationSchedule's calendar item type.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;
import java.util.List;

public class ScheduleUpdate {

    public String schedule_status;
    public List<ApplicationSchedule.ClassCalendarItem> vs_class_calendar_list;


    public static void request(final ResponseDispatcher.ResponseCallback callback, final String url, String bodyString) {
        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<ApplicationUpdate>>() {
        }.getType();
        responseDispatcher.postJson(url, RequestInfo.ScheduleUpdateSubmit.getOperationType(), bodyString, type, "manual");

    }
}
