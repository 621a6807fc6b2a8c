/*
 * Holds a target user id, a sender user id and an int count, all public and assigned unchanged by
 * the constructor.
 */
package com.jalrorix.wangxiao.event;

public class FlowerToUserEvent {
    public long target_user_id;
    public long from_user_id;
    public int count;

    public FlowerToUserEvent(long target_user_id, long from_user_id, int count) {
        this.target_user_id = target_user_id;
        this.from_user_id = from_user_id;
        this.count = count;
    }
}
