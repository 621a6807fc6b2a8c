/*
 * Holds a target user id and a sender user id in public fields set by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class FavorEvent {
    public long target_user_id;
    public long from_user_id;

    public FavorEvent(long target_user_id, long from_user_id) {
        this.target_user_id = target_user_id;
        this.from_user_id = from_user_id;
    }
}
