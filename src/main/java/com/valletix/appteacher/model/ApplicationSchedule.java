/*
 * Gson-mapped schedule of one application, fetched by request with the ApiApplication operation
 * type and wrapped in a ResponseWrapper. The top level carries timing numbers and server-supplied
 * action URLs. The object field nests the course, its items, its assistants and its class time
 * lists in the static classes below. ApplicationObject reuses MilessonItemList.MilessonItem, so
 * any change to that class also changes how this reply is parsed.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class ApplicationSchedule {

    public String application_id;
    public String milesson_url;
    public String partner_id;
    public String lesson;
    /**
     * These timing values map to int, unlike the String break_time in ConfigOption, so Gson needs
     * a numeric value for each of them.
     */
    public int duration;
    public int lesson_duration;
    public int break_time;
    public int lesson_interval;
    public String get_assistant_list_url;
    public String partner_assistant_url;
    public String assistant_url;

    public String submit_url;
    public String update_url;
    public String cancel_url;

    public String title;
    public String get_application_member_url;
    public String application_status;
    public ApplicationObject object;

    public String add_assistant_url;

    /**
     * Follows the same pattern as ApplicationList.request but parses into this class, again with
     * an empty tag.
     */
    public static void request(ResponseDispatcher.ResponseCallback callback, String url) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.ApiApplication.getOperationType(),
                new TypeToken<ResponseWrapper<ApplicationSchedule>>() {}.getType(), "");
    }

    public static class AssistantUser {
        public String user_id;
        public String user_name;
        public String approve_time;
        public String delete_time;
    }

    public static class ConfigOption {
        public String break_time;
    }

    public static class FieldValue {
        public String value;
        public List<String> value_options;
    }

    /**
     * milesson_item_id and duration mirror MilessonItemList.MilessonItem; this class adds start
     * and end times and an is_fixed flag.
     */
    public static class ClassCalendarItem {
        public String start_time;
        public String end_time;
        public boolean is_fixed;
        public int milesson_item_id;
        public String milesson_item_name;
        public int duration;
    }

    public static class ClassWeekTime {
        public String week;
        public String start_time;
    }

    public static class ApplicationObject {
        public MilessonInfo milesson;
        public List<MilessonItemList.MilessonItem> milesson_item_list;
        public String is_sync;
        public int schedule_type;
        public FieldValue schedule_type_field;
        public FieldValue break_time_field;
        public ConfigOption config_option;
        public List<AssistantUser> assistant_list;
        public String name;
        public int class_member_count;
        public String vs_class_start_time;
        /**
         * Gson matches fields to JSON keys by exact name, so renaming this field or its neighbours
         * leaves them null after parsing.
         */
        public List<ClassWeekTime> va_class_week_time_list;
        public List<ClassCalendarItem> vs_class_calendar_list;
    }

    public static class MilessonInfo {
        public String id;
        public int lesson_count;
        public String selected_url;
        public String name;
    }
}
