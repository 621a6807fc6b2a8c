/*
 * Extends BaseNetResult with video and album URLs, a heart count, share data and an integer
 * result.
 */
package com.jalrorix.commonlib.model;

public class NetResult extends BaseNetResult {

    public String video_url;
    public String album_url;
    public int hearts;
    public WXShare wxshare;

    public int result;

}
