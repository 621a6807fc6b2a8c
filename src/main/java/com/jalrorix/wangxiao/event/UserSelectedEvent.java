/*
 * Has no constructor, so callers set the public user and mode fields directly.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

public class UserSelectedEvent {
    public Room.User user;
    public int mode;
}
