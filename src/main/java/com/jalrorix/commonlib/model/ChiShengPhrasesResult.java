/*
 * Models a scored reply: result holds the overall, pronunciation and integrity scores, a nested
 * fluency breakdown and a per-item detail list, and audioUrl points to the recording.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChiShengPhrasesResult {

    public ResultBean result;
    public String audioUrl;

    public static class ResultBean {

        public float overall;
        /**
         * Unlike ChiShengResult, fluency here is an object with its own overall, speed and pause
         * values, so the two replies cannot share one result class.
         */
        public Fluency fluency;
        public float pron;
        public float integrity;
        public List<DetailsBean> details;
    }

    public static class Fluency {

        public float overall;
        public float speed;
        public float pause;
    }

    public static class DetailsBean {

        public String text;
        public float score;
        @SerializedName("char")
        public String word;
    }
}
