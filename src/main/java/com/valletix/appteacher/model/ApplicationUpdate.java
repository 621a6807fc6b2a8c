/*
 * Submits an application update as a JSON body string to a URL the caller supplies, with the tag
 * manual. The reply is modelled as data.object, which holds a lesson's name, field options, start
 * time, week-time and calendar lists, and assistants. The detail reuses ApplicationSchedule's item
 * types, so a change to those types also changes how this reply is parsed.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationUpdate {

    public ApplicationUpdateResult data;

    public static class ApplicationUpdateResult {
        public ApplicationUpdateDetail object;

    }

    public static class ApplicationUpdateDetail {
        public String milesson_id;
        public String name;
        public ApplicationUpdateOptions config_option;
        public ApplicationFieldOption schedule_type_field;
        public ApplicationFieldOption break_time_field;
        public String vs_class_start_time;
        public List<ApplicationSchedule.ClassWeekTime> vs_class_week_time_list;
        public List<ApplicationSchedule.ClassCalendarItem> vs_class_calendar_list;

        public List<ApplicationSchedule.AssistantUser> assistant_list;

    }

    /**
     * Has no fields, so Gson skips every key inside config_option while still producing an
     * instance when the key holds an object.
     */
    public static class ApplicationUpdateOptions {

    }

    public static class ApplicationFieldOption {
        public String value;
        public List<String> value_options;
    }

    public static void request(ResponseDispatcher.ResponseCallback callback, final String url, String bodyString) {

        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);

        Type type = new TypeToken<ResponseWrapper<ApplicationUpdate>>() {
        }.getType();
        responseDispatcher.postJson(url, RequestInfo.ApplicationUpdateSubmit.getOperationType(), bodyString, type, "manual");

    }
}
