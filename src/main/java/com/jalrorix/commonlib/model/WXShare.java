/*
 * Share texts and titles for group and friend sharing, a document link and an image URL, all
 * strings.
 */
package com.jalrorix.commonlib.model;

public class WXShare {
    public String groupcontent;
    public String grouptitile;
    public String doclink;
    public String friendtitile;
    public String imgurl;
}
