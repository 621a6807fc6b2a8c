/*
 * Gson model of a paragraph evaluation reply, nested three levels: the paragraph, its sentences
 * and each sentence's words. Every level is Serializable, so a whole result can be handed to
 * another screen. The lists are null when the reply lacks them.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The speech engine's paragraph score reply: overall scores, then one entry per sentence with
 * a score per word (snt_details).
 */
public class ParagraphResult implements Serializable {

    public ResultBean result;
    public String audioUrl;
    public String tokenId;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean implements Serializable {
        public int overall;
        public int fluency;
        public int integrity;
        public int pronunciation;
        public int rhythm;
        public List<DetailsBean> details;

        public int getOverall() {
            return overall;
        }

        public List<DetailsBean> getDetails() {
            return details;
        }

        /** One sentence of the paragraph. */
        public static class DetailsBean implements Serializable {
            public String text;
            public int overall;
            public int fluency;
            public int integrity;
            public int pronunciation;
            public List<SntDetailsBean> snt_details;

            /** One word of the sentence with its score and its time span in ms. */
            public static class SntDetailsBean implements Serializable {
                /**
                 * The reply's key is char, a Java keyword, so the annotation maps it onto word.
                 */
                @SerializedName("char")
                public String word;
                public int score;
                /**
                 * start and end place the word in the recorded audio, and dur is its length in the
                 * same unit.
                 */
                public int start;
                public int end;
                public int dur;
            }
        }
    }
}
