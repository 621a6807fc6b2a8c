/*
 * Serializable result of one scoring: float scores, the audio's local path and URL, the engine, a
 * per-word detail list and text for display.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;
import java.util.List;

public class EvalResult implements Serializable {
    public float score;
    public float pron;
    public float fluency;
    public float integrity;
    public String localpath;
    public String url;
    public String enginetype;
    /**
     * Starts as "postaudioscore", so every new result carries that command unless it is
     * overwritten.
     */
    public String command = "postaudioscore";
    public String type;
    public String content;
    public List<Detail> detail;
    public String result_type;
    public String scoreDisplay;

    public static class Detail implements Serializable {
        public String chWord;
        public String score;
        public String word;
        /**
         * Reuses the sentence-detail type nested in ParagraphResult instead of declaring its own.
         */
        public List<ParagraphResult.ResultBean.DetailsBean.SntDetailsBean> snt_details;
    }
}
