/*
 * One group's PK result with its members' ranks, where members sort by ascending score.
 */
package com.jalrorix.wangxiao.bean;

import android.support.annotation.NonNull;

import java.util.List;

public class PkResult {
    public long group_id;
    public String name;
    public String img;
    public int average_score;
    public long score;

    public List<Rank> rank;

    public static class Rank implements Comparable<Rank>{
        public long user_id;
        public String name;
        public String head_img;
        public long score;
        public long speed;
        public int correct_exercises;
        public int error_exercises;
        public int unfinish_exercises;
        public int exercise_total_time;
        public float correct_rate;
        public boolean finished_exercise;

        /**
         * A higher score compares greater, so an ascending sort puts the top scorer last. For
         * example, 80 against 95 gives -1. Equal scores give 0, since speed and the other fields
         * are not consulted.
         */
        @Override
        public int compareTo(@NonNull Rank o) {
            if (score > o.score) {
                return 1;
            } else if (score < o.score) {
                return -1;
            }
            return 0;
        }
    }
}
