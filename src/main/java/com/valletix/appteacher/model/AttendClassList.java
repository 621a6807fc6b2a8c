/*
 * Gson-mapped class data in three levels: ClassGroup lists CourseSchedule entries, and each
 * CourseSchedule lists ClassItem entries. request does not take a URL. It builds one from the
 * configured API base and parses the reply with the AttendClass operation type and the caller's
 * tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.App;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.router.ApiConfig;

import java.util.List;

public class AttendClassList {

    public List<ClassGroup> list;

    /**
     * The URL is the configured API base plus "class/" plus courseState. With courseState "2" it becomes
     * base + "class/2". A null courseState becomes the text "null" in the path.
     */
    public static void request(ResponseDispatcher.ResponseCallback callback, String courseState, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        // The base URL is looked up on every call through the application context of the App
        // singleton.
        String url = ApiConfig.getApiBaseUrl(App.getInstance().getApplicationContext())
                + "class/" + courseState;
        dispatcher.getByUrl(url, RequestInfo.AttendClass.getOperationType(),
                new TypeToken<ResponseWrapper<AttendClassList>>() {}.getType(), tag);
    }

    public static class ClassGroup {
        public String milesson_name;
        public String milesson_icon;
        public String student_milesson_count;
        public List<CourseSchedule> milesson_data;
        /**
         * isExpanded is a plain boolean, so it stays false when the JSON has no such key.
         */
        public boolean isExpanded;

        public static class CourseSchedule {
            public String lesson_count;
            public String student_course_count;
            public String course_schedule_url;
            public String class_start;
            public String class_end;
            public String class_rate;
            public String schedule_url;
            public List<ClassItem> course_data;
        }

        public static class ClassItem {
            public String class_name;
            public String student_url;
            /**
             * The class id comes both as an int and as a String, and Gson fills each one only from
             * its own JSON key.
             */
            public int vs_class_id_int;
            public String vs_class_id;
            public String student_count;
        }
    }
}
