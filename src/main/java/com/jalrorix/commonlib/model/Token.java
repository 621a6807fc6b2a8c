/*
 * Reply holding a list of token entries, each with a service type, object id, access token, type
 * and its own error code and message, so errors are reported per entry.
 */
package com.jalrorix.commonlib.model;

import java.util.ArrayList;

public class Token {

    public ArrayList<TokenItem> token;

    public static class TokenItem {

        public String service_type;
        public String errmsg;
        public String object_id;
        public String access_token;
        public String type;
        public int errcode;
    }
}
