/*
 * Describes one share request: titles, content, image and page URLs, a share type, an optional
 * local image file, flags for image sharing, ignoring the result and live content, class share
 * text and mini program id, path and type.
 */
package com.jalrorix.commonlib.model;

import java.io.File;

public class ShareData {
    public String share_title;
    public String share_titleFriend;
    public String share_content;
    public String share_imgUrl;
    public String share_webpageUrl;
    public String shareType;
    /**
     * shareImage is its own flag apart from shareImageFile, so setting a file does not set it.
     */
    public boolean shareImage;
    public File shareImageFile;
    public boolean ignoreresult;
    public boolean isLive;
    public String classShare;
    public String mini_program_id;
    public String mini_program_path;
    public String mini_program_type;
}
