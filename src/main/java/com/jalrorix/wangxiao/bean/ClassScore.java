/*
 * Response of getClassScore: the user's rank, name and avatar, plus a personal and an average
 * score for each item.
 */
package com.jalrorix.wangxiao.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClassScore {
    public String retcode;
    public float rank;
    public String name;
    public String head_img;
    public int rank_in_class;
    /**
     * Gson reads the JSON key score_detail into this differently named field.
     */
    @SerializedName("score_detail")
    public ArrayList<ScoreItem> scoreDetails;

    public class ScoreItem {
        public String key;
        public String explain;
        public String desc;
        public int personal;
        public int average;
    }
}
