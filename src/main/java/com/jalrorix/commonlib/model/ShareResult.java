/*
 * Share reply with an error code and a data object holding a URL and content.
 */
package com.jalrorix.commonlib.model;

public class ShareResult {
    public int error_code;
    public DataBean data;

    public static class DataBean {
        public String use_url;
        public String content;
    }
}
