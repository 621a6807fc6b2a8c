/*
 * Reply describing a photo view: share text, title and content, a post URL and content, a list of
 * status bar button configs, and an error code and description.
 */
package com.jalrorix.commonlib.model;

import java.util.ArrayList;

public class PhotoViewInfo {
    public String share_friend;
    public String share_title;
    public String share_content;
    public String post_url;
    public String post_content;
    public ArrayList<PhotoViewBtnConfig> status_bar;
    public int error_code;
    public String error_desc;

}
