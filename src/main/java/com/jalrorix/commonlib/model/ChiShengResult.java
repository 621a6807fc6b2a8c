/*
 * Models a scored reply whose result holds float overall, pronunciation, integrity and fluency
 * scores plus per-item details, alongside an audio URL.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChiShengResult {

    public ResultBean result;
    public String audioUrl;

    public static class ResultBean {

        public float overall;
        public float pron;
        public float integrity;
        public float fluency;
        public List<DetailsBean> details;
    }

    public static class DetailsBean {

        public String text;
        public float score;
        /**
         * The JSON key char cannot be a Java field name, so it is read into word.
         */
        @SerializedName("char")
        public String word;
    }
}
