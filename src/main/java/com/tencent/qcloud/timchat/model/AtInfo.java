/*
 * Holds one segment of an @-message. The two constructors set type, so a segment is either text or
 * a mention, never both.
 */
package com.tencent.qcloud.timchat.model;

/**
 * One piece of an @-message (custom type 4), serialised with Gson inside TimCustomInfo.at_content:
 * type 0 is plain text in content, type 1 mentions the IM user userId ("nmb_" + id) shown as
 * "@" + nickName.
 */
public class AtInfo {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AT = 1;

    public int type;
    public String content;
    public String userId;
    public String nickName;

    public AtInfo(String text) {
        this.type = TYPE_TEXT;
        this.content = text;
    }

    /**
     * TimHelper compares userId with the full IM identifier, prefix included, to decide whether
     * the user is mentioned.
     */
    public AtInfo(String userId, String nickName) {
        this.type = TYPE_AT;
        this.userId = userId;
        this.nickName = nickName;
    }
}
