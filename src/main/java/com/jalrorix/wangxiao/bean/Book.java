/*
 * Models a picture book as pages, each holding track regions with audio timing and fields filled
 * in on the device. Pages compare by page_name. Tracks compare, hash and sort by track_id alone,
 * so two tracks with the same id but different text count as one.
 */
package com.jalrorix.wangxiao.bean;

import java.util.ArrayList;
import java.util.List;

public class Book {
    public int turns_time;
    public ArrayList<BookPage> bookpage;

    public static class BookPage {
        public String page_url;
        /**
         * Starts as an empty string, so a page built without a name still has a non-null page_name
         * when equals runs.
         */
        public String page_name="";
        public boolean preLoaded;
        public ArrayList<TrackInfo> track_info;

        @Override
        public String toString() {
            return " [" +page_name+"] ";
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof BookPage && ((BookPage)o).page_name.equals(page_name);
        }
    }
    public static class TrackInfo implements Comparable<TrackInfo>{
        public int track_id;
        public String track_txt;
        public String track_genre;
        public String mp3url;
        public String mp3url_hiq;
        public String mp3name;
        public float track_left;
        public float track_right;
        public float track_top;
        public float track_bottom;
        public float track_austart;
        public float track_auend;
        public String score;
        public String extend_type;
        public float extend_ratio = 1;
        public String extend_url;
        public String extend_gif_mode = "original";

        public List<String> words;
        public List<String> scores;

        //下面的成员来自本地
        public int pageIndex;
        public String filePath;
        public String fileUrl;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TrackInfo trackInfo = (TrackInfo) o;
            // Only track_id is compared, matching hashCode, so sets treat tracks with the same id
            // as duplicates.
            return track_id == trackInfo.track_id;
        }

        @Override
        public int hashCode() {
            return track_id;
        }

        /**
         * Orders by ascending track_id, and a null argument sorts this track after it. For
         * example, 3 against 5 gives -1 and 5 against 3 gives 1.
         */
        @Override
        public int compareTo(TrackInfo o) {
            if (o == null) {
                return 1;
            }
            if (track_id > o.track_id) {
                return 1;
            } else if (track_id < o.track_id) {
                return -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return track_id + "[" + track_austart + "->" + track_auend+", page="+pageIndex+"]";
        }


    }
}
