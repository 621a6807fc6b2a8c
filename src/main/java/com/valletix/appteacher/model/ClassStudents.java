package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

/**
 * Student list of one class. It also carries the URLs for the follow-up actions on students and
 * assistants.
 */
public class ClassStudents {

    public String class_name;
    public String add_student_url;
    public String get_assistant_list_url;
    public String add_assistant_url;
    public String transfer_assistant_url;
    public String class_start;
    public String class_end;
    public String class_rate;
    public int student_count;
    public String vs_class_id;
    public List<StudentItem> list;

    /**
     * The tag is forwarded to the dispatcher unchanged. The URL comes from the server, for example
     * a student_url.
     */
    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.Students.getOperationType(),
                new TypeToken<ResponseWrapper<ClassStudents>>() {}.getType(), tag);
    }

    public static class StudentItem {
        public String name;
        public String head_img;
        public int favorable_rate;
        public String user_id;
        public String phonenum;
        /**
         * ActionUrl is parsed as a nested object, so its fields must match the JSON too.
         */
        public ActionUrl action;
        public String delete_student_url;
    }
}
