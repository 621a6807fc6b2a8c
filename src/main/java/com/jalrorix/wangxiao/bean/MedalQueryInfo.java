/*
 * Response of getMedals: an error code, the user's name and avatar, lesson evaluation text in two
 * forms, and a list of medals.
 */
package com.jalrorix.wangxiao.bean;

import java.io.Serializable;
import java.util.List;

public class MedalQueryInfo {
    public int error_code;
    public String error_desc;
    public String lesson_evaluation;
    public String user_headimg;
    public String medal_guide;
    public String user_name;
    public String camera_capture;
    public List<MedalMsg> medal_msg;
    /**
     * Structured counterpart of lesson_evaluation, with one text for each aspect, such as
     * attendance, focus, PK and rank.
     */
    public LessonEvaluation lesson_evaluation_v2;

    public static class MedalMsg implements Serializable{
        public String medal_img;
        public String url;

        @Override
        public boolean equals(Object obj) {
            // Two medals are equal when their url strings match. medal_img plays no part.
            return obj != null && obj instanceof MedalMsg && ((MedalMsg) obj).url.equals(url);
        }
    }

    public static class LessonEvaluation {
        public String title;
        public String bye;
        public String hong_bao_evaluation;
        public String attendance_evaluation;
        public String exercise_correct_rate_evaluation;
        public String forbid_talk_evaluation;
        public String focus_evaluation;
        public String pk_evaluation;
        public String rank_evaluation;
    }
}
