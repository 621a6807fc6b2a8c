/*
 * Upload token reply with an error code and message, the object key and the token string.
 */
package com.jalrorix.commonlib.model;

public class QiniuToken {

    public int errcode;
    public String errmsg;
    public String key;
    public String token;
}
