/*
 * Wraps one Room.User reference, stored as given without copying.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

public class NewEnterEvent {
        public Room.User user;

        public NewEnterEvent(Room.User user) {
            this.user = user;
        }
    }
