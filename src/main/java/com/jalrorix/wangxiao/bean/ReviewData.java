/*
 * Response of getReviewData: the lesson stages, user profiles and groups, where each group lists
 * its members by user id. GroupAnswer and UserAnswer hold each user's answer status, grouped by
 * group.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class ReviewData {
    public List<Schedule.Stage> stage;

    public List<UserInfo> users;

    public List<GroupInfo> group_info;

    public static class UserInfo {
        public int user_id;
        public String name;
        public String head_img;
    }

    public static class GroupInfo {
        public int id;
        public String name;
        public String slogan;
        public String img;
        /**
         * Member ids of the group, matched against UserInfo.user_id.
         */
        public int[] user_id_list;
    }

    public static class GroupAnswer {
        public int group_id;
        public List<UserAnswer> user_answer;
    }

    public static class UserAnswer {
        public int user_id;

        public float correct_status;//1:正确 	 0: 错误   -1：忽略

    }
}
