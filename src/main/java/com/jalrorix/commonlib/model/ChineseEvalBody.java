/*
 * Serializable body carrying one scored item: whole-number scores, item and match ids, the engine
 * used, the text, book id and audio file name.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

public class ChineseEvalBody implements Serializable {
    public int score;
    public int pron;
    public int fluency;
    public int integrity;
    public String mi_item_id;
    public String match_id;
    public String engine_used;
    public String text;
    public String book_id;
    public String mp3name;
    public int exs_id;
}
