/*
 * Holds a user id, a count and a content type string, each assigned directly by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class SendHongbaoEvent {
    public long user_id;
    public long count;
    public String content_type;

    public SendHongbaoEvent(long user_id, long count, String content_type) {
        this.user_id = user_id;
        this.count = count;
        this.content_type = content_type;
    }
}
