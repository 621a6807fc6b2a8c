/*
 * Serializable error report bundling the page, book, engine type and core type, the numeric error
 * code and message, device, memory, cache, storage and network facts, the app version and channel,
 * the user id and a few state flags.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

public class ErrBody implements Serializable {

    public String page_no;
    public String coretype;
    public String time;
    public String bookid;
    public String errmsg;
    public String app_version;
    public String channel;
    public String device_brand;
    public String os_version;
    public String device_model;
    public String memory;
    public String cache_size;
    public String network;
    public int errcode;
    public String enginetype;
    public String userid;
    public boolean switchtonative;
    public boolean isSingEngineInit;
    public boolean isbuy;
    public String storage;
}
