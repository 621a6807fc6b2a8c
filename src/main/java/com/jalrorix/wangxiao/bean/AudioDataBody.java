/*
 * Request body for Api.uploadData: one recording's ids, file paths, scores and text under
 * save_value, with save_type preset to "item".
 */
package com.jalrorix.wangxiao.bean;

public class AudioDataBody {
    public AudioDataItem save_value;
    public String save_type = "item";

    public static class AudioDataItem {
        public int exercise_id;
        public long milesson_item_id;
        public long vs_class_id;
        public String mp3path;
        public String osspath;
        public int overall;
        public int fluency;
        public int pronunciation;
        public int integrity;
        public String text;
    }
}
