/*
 * Models a live classroom: its class, lesson, groups, users and a string map of links. getGroup
 * and getUser scan their list in order and return null when the list is null or nothing matches.
 * Users sort by rank within their group with unranked ones last. Roles are told apart by comparing
 * the role string with fixed literals.
 */
package com.jalrorix.wangxiao.bean;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Room {
    /**
     * Gson maps the JSON key class to this field, since class is a Java keyword.
     */
    public @SerializedName("class")
    Class cls;
    public Lesson lesson;
    public List<Group> groups;
    public List<User> users;
    public HashMap<String, String> links;


    public Group getGroup(long groupId) {
        if (groups == null) {
            return null;
        }
        for (Group group : groups) {
            if (group.id == groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * Compares the decimal text of each numeric id with userId. For example, id 42 matches "42"
     * but not "042", and a null userId matches nothing.
     */
    public User getUser(String userId) {
        if (users == null) {
            return null;
        }
        for (User user : users) {
            if ((String.valueOf(user.id)).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Numeric counterpart of the string lookup, where the first user in list order with that id
     * wins.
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
     * Builds a new list, in list order, of users that pass isStudent. When onlyLiving is true,
     * users whose living flag is false are dropped as well. Returns null rather than an empty list
     * when users is null.
     */
    public List<User> getStudents(boolean onlyLiving) {
        if (users != null) {
            List<User> list = new ArrayList<>();
            for (User user : users) {
                boolean status = onlyLiving ? user.living : true;
                if (user.isStudent() && status) {
                    list.add(user);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * One classroom member. rank_in_class and rank_in_group start at -1, which compareTo treats as
     * unranked.
     */
    public static class User implements Comparable<User> {
        public long id;
        public boolean living;
        public String name;
        public String role;
        public String head_img;
        public long group;
        public long current_score;  //当前动态，包括红花和勋章
        public long class_score;
        public List<Long> praise_list;
        public int flower_count;
        public int total_hong_bao_count;
        public int hong_bao_count;
        public List<Long> exercises_results;
        public int finished_exercises_count;
        public int correct_exercises_count;
        public float exercises_correct_rate;
        public float full_atendance_rate;
        public float correct_rate;
        public List<Contact> contacts;
        public boolean allowed_to_hong_bao;
        public String hong_bao_title;
        public int rank_in_class = -1;
        public int rank_in_group = -1;
        public int is_later;
        public boolean is_break;
        public int is_leave_earlier;
        public int absenteeism_lesson_count;
        public int praise_count;
        public int achieve_count;
        public float pk_win_rate;
        public long banned_end;
        public FaceDetectState face_detect_state;
        /**
         * Nested form of the face-detection state whose scores are longs, unlike the doubles in
         * the top-level FaceDetectState bean.
         */
        public class FaceDetectState{
            public boolean switchon;
            public long userpresent;
            public long focus;
            public long integrity;
            public String reason;
        }

        /**
         * True only on an exact match with the literal, and a null role gives false because the
         * literal receives the equals call. isInstructor and isAIInstructor behave the same way.
         */
        public boolean isStudent() {
            return "学生".equals(role);
        }

        public boolean isInstructor() {
            return "人工助教".equals(role);
        }

        public boolean isAIInstructor() {
            return "AI助教".equals(role);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses id only, so contains and indexOf find a user even when its other
            // fields differ.
            return obj != null && obj instanceof User && ((User) obj).id == id;
        }

        @Override
        public String toString() {
            return "(" + name + ", " + id + ", " + rank_in_group + ", groupId=" + group + ")";
        }

        /**
         * Ascending rank_in_group, with -1 placed last. Two unranked users compare as equal.
         */
        @Override
        public int compareTo(@NonNull User o) {
            //-1不需要参与排名
            if (rank_in_group == -1) {
                // Two unranked users give 0, and an unranked user against a ranked one gives 1.
                // For example, sorting ranks 3, -1, 1 yields 1, 3, -1.
                return o.rank_in_group == -1 ? 0 : 1;
            } else if (o.rank_in_group == -1) {
                return -1;
            } else if (rank_in_group > o.rank_in_group) {
                return 1;
            } else if (rank_in_group == o.rank_in_group) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * user_id_list starts as an empty list, so a group built without one can still be iterated.
     */
    public static class Group {
        public long id;
        public String name;
        public String img;
        public String slogan;
        public long total_socre;
        public long score;
        public List<Long> user_id_list = new ArrayList<>();
    }


    public static class Contact {
        public String relation;
        public String name;
        public String phone;
    }

    /**
     * Lesson details with three parallel sets of fields: the instructor, the AI instructor and the
     * teacher.
     */
    public static class Lesson {
        public long id;
        public String lesson_name;
        public String lesson_instroduction;
        public String instructor_name;
        public long instructor_id;
        public String instructor_head_img;
        public String instructor_full_body_shot;
        public String instructor_sign;
        public String instructor_introduction;
        public float instructor_favorable_good_rate;
        public int instructor_flower_count;
        public String AI_instructor_name;
        public long AI_instructor_id;
        public String AI_instructor_head_img;
        public String AI_instructor_full_body_shot;
        public String AI_instructor_sign;
        public String AI_instructor_introduction;
        public float AI_instructor_favorable_good_rate;
        public int AI_instructor_flower_count;
        public String teacher_name;
        public long teacher_id;
        public String teacher_head_img;
        public String teacher_full_body_shot;
        public String teacher_sign;
        public String teacher_introduction;
        public float teacher_favorable_good_rate;
        public int teacher_flower_count;
    }

    public static class Class {
        public long id;
        public String class_name;
        public String school_name;
    }
}
