/*
 * Gson-mapped schedule of one course, fetched by request with the Schedule operation type and the
 * caller's tag. It reuses ClassSummary for per-class rows and
 * ApplicationSchedule.ClassCalendarItem for calendar entries.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class ClassSchedule {

    public String update_schedule_url;
    public String class_start;
    public String class_end;
    public String class_rate;
    public String status;
    public String course_name;
    public String course_id;
    public String application_id;
    public String schedule_type_text;
    public String break_time_text;
    public int lesson_interval;
    public String qrcode_url;
    public List<ClassSummary> course_data;
    public List<ApplicationSchedule.ClassCalendarItem> vs_class_calendar_list;
    /**
     * Week times arrive here as plain strings, while ApplicationSchedule holds them as
     * ClassWeekTime objects.
     */
    public List<String> vs_class_week_time_list;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.Schedule.getOperationType(),
                new TypeToken<ResponseWrapper<ClassSchedule>>() {}.getType(), tag);
    }
}
