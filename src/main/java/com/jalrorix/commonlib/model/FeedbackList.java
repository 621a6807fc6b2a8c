/*
 * Reply listing feedback entries: a numeric retcode, unlike the string retcode in FeedbackResult,
 * an error message and a list of error type and code pairs.
 */
package com.jalrorix.commonlib.model;

import java.util.List;

public class FeedbackList {

    public int retcode;
    public String error_msg;
    public List<DataBean> data;

    public static class DataBean {

        public String error_type;
        public String error_code;
    }
}
