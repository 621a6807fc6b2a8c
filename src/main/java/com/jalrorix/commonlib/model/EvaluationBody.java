/*
 * Serializable body reporting one page's evaluation: page and book ids, engine type, an array of
 * per-exercise Detail entries, an average score, an experience count and extra text.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

public class EvaluationBody implements Serializable {
    public String page_id;
    public String book_id;
    public String engineType;
    public Detail[] detail;
    public int avg_score;
    public int experience_count;
    public String extra;

    /**
     * One entry per scored exercise, with whole-number scores, the text, the engine used and the
     * audio file name.
     */
    public static class Detail implements Serializable {
        public String engine_used;
        public String text;
        public int fluency;
        public int pron;
        public int integrity;
        public String mp3name;
        public int score;
        public int exercise_id;
    }
}
