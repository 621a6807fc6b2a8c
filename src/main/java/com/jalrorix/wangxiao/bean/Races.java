/*
 * Holds a list of races with the rule text, a statistics URL and a total. Each Race bundles its
 * exercises, participants, the current user's entry and three phase durations. Result, Winner and
 * Reward describe the outcome.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class Races {
    public List<Race> races;
    public String statistics_url;
    public Rule rule;
    public int total;

    public static class Race {
        public int id;
        public List<Exercise> exercises;
        public List<User> users;
        public User me;
        public String url;
        public String ws_url;
        public String message_url;
        public int prepare_duration;
        public int exercise_duration;
        public int show_result_duration;
        public String start_at;
        public String status;
        public int reward_score;
        public String level;
        public String finished_at;
        public String result_url;
        public int total_user_count;
        public int failed_user_count;
        //额外加的字段
        public long timestamp;


        /**
         * Linear search by id over users. Returns null when the list is null or no user has that
         * id.
         */
        public User getUser(long userId) {
            if (users == null) {
                return null;
            }
            for (User user : users) {
                if (user.id == userId) {
                    return user;
                }
            }
            return null;
        }

        /**
         * Adds the three phase durations and multiplies by 1000, treating them as seconds. For
         * example, 5 + 30 + 10 gives 45000.
         */
        public int getTotalTimeMs() {
            return (prepare_duration + exercise_duration + show_result_duration) * 1000;
        }
    }

    public static class User {
        public long id;
        public String name;
        public String class_name;
        public String thumbnail;
        public int chances;
        public boolean is_me;
        public int watching;

        @Override
        public boolean equals(Object obj) {
            // Matches by id only, and returns false for null because instanceof is false for null.
            return obj instanceof User && id == ((User) obj).id;
        }

        @Override
        public String toString() {
            return "(" + id + ", " + name + ", chances=" + chances + ")";
        }
    }

    public static class Rule {
        public String title;
        public String[] items;
    }

    public static class Result {
        public Winner me;
        public int score;
        public List<Winner> winners;
    }

    public static class Winner {
        public long id;
        public String name;
        public String class_name;
        public String thumbnail;
        public Reward reward;
    }

    public static class Reward {
        public int score;
    }
}
