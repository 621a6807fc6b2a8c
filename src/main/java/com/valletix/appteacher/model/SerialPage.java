/*
 * Models a serial page reply and fetches it with a GET to a URL the caller supplies, parsed as a
 * ResponseWrapper of SerialPage with an empty tag. The page has a title and banner, then list_data
 * with an evaluation block and a list of levels, each carrying an ActionUrl.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

import java.lang.reflect.Type;
import java.util.List;

public class SerialPage {

    public String title;
    public String banner_image;
    public SerialListData list_data;

    public static class SerialListData {
        public String list_name;
        public SerialEvaluation evaluation_obj;
        public List<SerialLevel> list;

    }

    public static class SerialEvaluation {
        public ActionUrl evaluation_action;
        public String evaluation_title;
        public String evaluation_desc;
        public String evaluation_btn_desc;
        public String evaluation_btn_img;
    }

    public static class SerialLevel {

        public String level_name;
        public String level_desc;
        /**
         * Gson's string handling also accepts a bare JSON true or a number in these fields,
         * turning it into its text, for example 12 into "12".
         */
        public String is_buy;
        public String pending_application_url;
        public String doing_application_url;
        public String lesson_count;
        public String level_mark;
        public ActionUrl action;

    }


    public static void request(ResponseDispatcher.ResponseCallback callback, final String url) {

        ResponseDispatcher responseDispatcher = new ResponseDispatcher(callback);
        Type type = new TypeToken<ResponseWrapper<SerialPage>>() {
        }.getType();
        responseDispatcher.getByUrl(url, RequestInfo.Serial.getOperationType(), type, "");
    }
}
