/*
 * Generic reply holding two integer error codes under different keys, message and description
 * strings, an image name and a web URL.
 */
package com.jalrorix.commonlib.model;

public class NetResponse {
    public int errcode;
    public int err_code;
    public String errmsg;
    public String description;
    public String error_desc;
    public String img_name;
    public String web_url;
}
