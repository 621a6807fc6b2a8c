/*
 * Describes one exercise: its type, question, options or word sequences, answer, score and
 * analysis. Two exercises are equal when their ids match, whatever their content.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class Exercise {
    public boolean nonautomaticPlay;
    public int id;
    public String type;
    public List<ContentBean> source_sequence; //排序类上半部分词句
    public List<ContentBean> destination_sequence; //排序类下半部分词句
    public List<OptionsBean> options; //选择题选项
    public String correct_answer; // 1and2and4
    public String sub_type;
    public int max_duration;
    public String difficulty_level;
    public int score;
    public Analyse analyse;
    /**
     * With its leading underscore, the field name maps to the _check key.
     */
    public Check _check;
    public QuestionBean question;
    public String answer_analyse;

    public static class OptionsBean {
        public String content_type;
        public String content;
        /**
         * Each option carries its own correctness flag alongside correct_answer.
         */
        public boolean is_correct;
    }

    public static class ContentBean {
        public String content_type; //image ,text,audio//
        public String content;
        public int index;
    }

    /**
     * Explanation of the exercise in up to four forms: plain text, and URLs for rich text, audio
     * and video.
     */
    public static class Analyse {
        public String simple_text;
        public String rich_text_url;
        public String audio_url;
        public String video_url;
    }

    public static class Check {
        public boolean is_checked;
        public String fail;
        public String last_modify_time;
        public long checkuser_id;
        public String checktime;
        public String pass;
    }

    public static class QuestionBean {
        public String input;
        public String text;
        public String text_type;
        public String reference;
        public String attach;
        public String attach_type;
        public String input_type;
        public String reference_type;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares id only, so contains, indexOf and remove on a list locate an exercise by id.
        return obj != null && obj instanceof Exercise && ((Exercise) obj).id == id;
    }
}
