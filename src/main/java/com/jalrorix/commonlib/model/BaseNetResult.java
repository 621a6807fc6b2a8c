/*
 * Holds the status and error fields common to network replies; NetResult extends it and inherits
 * every field here.
 */
package com.jalrorix.commonlib.model;

public class BaseNetResult {
    public String result_url;
    public String status;
    /**
     * errcode and error_code are separate keys with separate fields, and the same goes for
     * description and error_desc, so a reply fills only the spelling it sends and leaves the other
     * at zero or null.
     */
    public String retcode;
    public String description;
    public String error_desc;
    public int errcode;
    public int error_code;
    public String errmsg;
}
