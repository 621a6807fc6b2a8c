/*
 * Gson model with private fields and getters only, so callers cannot change a parsed result. isEof
 * is true only when eof is exactly 1; any other value, including a missing key, gives false.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The speech engine's reply for a word/phrase/sentence evaluation: overall and part scores
 * (0–100) and a score per word.
 */
public class XSResult {

    /**
     * Null when the reply carries no result, so check getResult before reading any scores.
     */
    private ResultBean result;
    private String tokenId;
    private String audioUrl;
    private int eof;

    public ResultBean getResult() {
        return result;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public boolean isEof() {
        return eof == 1;
    }

    public static class ResultBean {
        private int overall;
        private int fluency;
        private int integrity;
        private int pronunciation;
        private List<DetailsBean> details;

        public int getOverall() {
            return overall;
        }

        public int getFluency() {
            return fluency;
        }

        public int getIntegrity() {
            return integrity;
        }

        public int getPronunciation() {
            return pronunciation;
        }

        public List<DetailsBean> getDetails() {
            return details;
        }
    }

    public static class DetailsBean {
        /**
         * char is a Java keyword, so the annotation maps that key onto word.
         */
        @SerializedName("char")
        private String word;
        private int score;

        public String getWord() {
            return word;
        }

        public int getScore() {
            return score;
        }
    }
}
