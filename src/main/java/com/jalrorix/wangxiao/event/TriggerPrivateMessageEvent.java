/*
 * Wraps one Room.User reference, stored by the constructor without copying.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

public class TriggerPrivateMessageEvent {
    public Room.User user;

    public TriggerPrivateMessageEvent(Room.User user) {
        this.user = user;
    }
}
