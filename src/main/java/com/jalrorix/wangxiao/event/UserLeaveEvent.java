/*
 * Carries the id of one user, stored as given by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class UserLeaveEvent {
    public long id;

    public UserLeaveEvent(long id) {
        this.id = id;
    }
}
