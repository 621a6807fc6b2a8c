/*
 * Carries one command as a flat set of public fields, where every key any command may need has its
 * own field and a given command fills only the few it uses. String constants name the known
 * operation and mode values. Nested Page, Menu, Interrupt and WxShare types model the structured
 * parts, while alert_info, medal_msg and Menu.command stay raw Gson JSON trees. A few fields start
 * with non-default values, which remain whenever their key is absent.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cmd {

    /**
     * Values for the operation field; the field itself is a free string, so text other than these
     * five can still arrive and must be handled by whoever compares it.
     */
    public static final String OP_PLAY = "play";
    public static final String OP_STOP = "stop";
    public static final String OP_PAUSE = "pause";
    public static final String OP_SHOW = "show";
    public static final String OP_HIDE = "hide";

    /**
     * Values for the mode field, compared as plain strings like the operation values.
     */
    public static final String MODE_CLICK_READ = "clickread";
    public static final String MODE_WORD_READ = "wordread";
    public static final String MODE_FULL = "full";
    public static final String MODE_SIMPLE = "simple";

    public String v;
    public String domain;
    public String command;
    public String id;
    /**
     * bookid and book_id are separate keys, so a JSON reader fills only the one whose name matches
     * and leaves the other null; the same holds for viewname and view_name, obj_id and object_id,
     * match_id and matchid, phoneNum and phonenum, and download_url and downloadurl, so a reader
     * that accepts both spellings must check each.
     */
    public String bookid;
    public String book_id;
    public String itemid;
    public String parameters;
    public int seektime;
    public int soundflag;
    public int soundid;
    public String transcribe;
    public boolean auto_play;
    public boolean auto_open;
    public boolean mute_play;
    public String title;
    public String subtitle;
    public String name;
    public String nick_name;
    public String head_img;
    public String endtime;
    public String viewname;
    public String view_name;
    public ArrayList<Page> pages;
    public String page_no;
    public boolean simple;
    public boolean evaluation;
    public String begintime;
    public String changetime;
    public boolean experience;
    public String viewurl;
    public String message;
    public String[] message_name;
    public String mode;
    public String operation;
    public String shareable;
    public String content;
    public String content_type;
    public int limit;
    public int msgdot;

    public String brief;
    public String thumburl;
    public String company;
    public String icon;
    /**
     * volume starts at 1f, and max_upload, hidden and repeats below start at 1; when Gson builds a
     * Cmd it calls the implicit no-arg constructor, so these starting values stay for any key
     * missing from the JSON.
     */
    public float volume = 1f;
    public String score_type;
    public int max_upload = 1;
    public int msgid;
    public String packageName;
    public int number;
    public HashMap<String, String> oauthreq;

    public String dest_view_name;
    public String obj_id;
    public String object_id;
    public Map<String,String> maps;
    public String tipname;
    public String url;
    public String playstatus;
    public List<HashMap<String,String>> bookitems;
    public String pack_name;
    public String quick_comment_object_type;

    /**
     * Starts at 0, the same value an int field gets with no initializer.
     */
    public int myshowtype = 0;
    public String robot_message;

    public String user_id;
    public String category;
    public String webcast_id;
    public String watch_password;
    public long size;
    public float duration;
    public boolean needcloseself;
    public String extra;
    /**
     * oss_token and parmers both hold an OssToken, each filled from its own key.
     */
    public OssToken oss_token;
    public int start_pos;
    public String match_id;
    public String matchid;
    public String matchname;
    public String transmissionparam;

    public int index;
    public String activityid;
    public String product_id;
    public String product_type;

    public String userid;
    public boolean readsense;
    public String playurl;
    public String m3u8url;
    public String hls;
    public String mp4;
    public String video_mp4_url;
    public String[] thumbnail;
    public String presenter_nick;
    public OrderMessageEntity kefu_message;

    public int isbuy;
    public boolean forcetape;
    public int classcheck;

    public boolean dark;
    public String phoneNum;
    public String phonenum;
    public float heightPercent;
    public float widthPercent;
    public float topMargin;
    public float leftMargin;
    public boolean vibrate;
    public float alpha;

    public String placeholder;

    public String site;

    public int hidden = 1;
    public int width;
    public int height;
    public boolean recache;
    public boolean first_frame;
    public boolean support_oral_evaluation;
    /**
     * Takes the string "offline_xs" whenever the key is missing from the input.
     */
    public String enginetype = "offline_xs";
    public String coreType;

    public String scene;
    public OssToken parmers;
    public int vertify_time;
    public String join_permission;//权限

    public int oral_test_ready;
    public String oral_engine;

    public boolean hide_native_guide;

    public int repeats = 1;

    public String room_number;//直播间号

    public float maxduration;

   public boolean support_del;

    public List<String> packages;
    public String download_url;
    public String downloadurl;
    public boolean direct_upload;
    public String ctype;
    public String type;
    public String subtype;

    public String token;
    public String version;
    /**
     * Kept as a raw JsonElement so the alert payload may be an object, array or primitive and can
     * be read later by whoever handles it.
     */
    public JsonElement alert_info;

    public Interrupt interrupt;

    /**
     * Missing keys leave these arrays null rather than empty, so callers must check for null
     * before iterating.
     */
    public Menu[] left_action;
    public Menu[] menu_action;

    public int always_tone;
    public String app_name;
    public String buyurl;
    public String check_url;
    public String class_share;
    public String group_id;
    public String group_name;
    public String identifier;
    public String toidentifier;
    public String[] images;
    public String[] large_pic;
    public String[] original_pic;
    public int[] pic_ids;
    public String pic_url;
    public String introduce;
    public String localpath;
    /**
     * Stays a raw JsonObject, so its shape is not checked when the command is read.
     */
    public JsonObject medal_msg;
    public String mediatype;
    public String members_url;
    public String myorder_url;
    public String parentid;
    public String parentthumb;
    public String parenttitle;
    public HashMap<String, String> paydata;
    public HashMap<String, String> payreq;
    public String platform;
    public String post_url;
    public List<PushTagBean> push_tags;
    public String refresh_url;
    public String resolution;
    public String result_page;
    public String sdkid;
    public String service_type;
    public boolean show;
    public ArrayList<PhotoViewBtnConfig> status_bar;
    public String submiturl;
    public String time_limit;
    public String which;
    public String work_name;
    public WxShare wx_share;

    /**
     * Page implements Serializable while Cmd does not, so a page list can go through Java
     * serialization apart from its command.
     */
    public static class Page implements Serializable {
        public String desc_text;
        public boolean isFinish;
        public boolean is_submit;
        public String mi_item_id;
        public int page_no;
        public String url;
    }

    /**
     * One menu button's look and action; command holds a nested command as raw JSON, and id starts
     * as an empty string so it is not null unless the input sets it so.
     */
    public static class Menu {
        public String action;
        public String backgroundcolor;
        public JsonObject command;
        public String foregroundcolor;
        public String foregroundcolor_select;
        public String image;
        public String left_selectimage;
        public String leftimage;
        public String name;
        public String open_url;
        public String right_selectimage;
        public String rightimage;
        public String selectimage;
        public boolean strokeStyle;
        public String id = "";
    }

    /**
     * Pairs a data id with a time held as a long; Interrupt groups an array of these with a web
     * URL.
     */
    public static class InterruptData {
        public int data_id;
        public long interrupt_time;
    }

    public static class Interrupt {
        public InterruptData[] data;
        public String web_url;
    }

    /**
     * Share title, content, friend text, image link and page link, all strings that are null when
     * absent.
     */
    public static class WxShare {
        public String share_content;
        public String share_friend;
        public String share_title;
        public String url_image;
        public String url_link;
    }
}
