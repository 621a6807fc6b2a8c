/*
 * Gson-mapped list of people tied to one application. Each person has contact details, a confirm
 * status, a role and their own detail, remove and cancel URLs. request reads the list from a given
 * URL with the ModifyTeacherStudent operation type and the caller's tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.util.List;

public class TeacherStudentList {

    public String title;
    public String add_student_url;
    public String name;
    public String role;
    public String class_rate;
    public int total_count;
    public String class_memo;
    public int application_id;
    public List<TeacherStudent> list;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.ModifyTeacherStudent.getOperationType(),
                new TypeToken<ResponseWrapper<TeacherStudentList>>() {}.getType(), tag);
    }

    public static class TeacherStudent {
        public String user_id;
        public String user_name;
        public String head_image;
        public String mobile;
        public String confirm_status;
        public String role;
        public String get_user_detail_url;
        public String remove_url;
        public String remark_info;
        /**
         * favorable_rate is a float here but an int in ClassStudents.StudentItem.
         */
        public float favorable_rate;
        public String timestamp;
        public int is_delete;
        public String cancel_apply_url;

        /**
         * is_selected stays false when the JSON has no such key.
         */
        public boolean is_selected;
    }
}
