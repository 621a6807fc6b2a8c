/*
 * Response of getMedalInfo: an error code and description, plus one medal's image, name, count,
 * course and comment.
 */
package com.jalrorix.wangxiao.bean;

public class MedalInfo {
    public int error_code;
    public String error_desc;
    public MedalMsgBean medal_msg;

    public static class MedalMsgBean {
        public String medal_img;
        public String medal_name;
        public int medal_count;
        public String course_name;
        public String task_comment;
    }
}
