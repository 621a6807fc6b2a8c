package com.jalrorix.wangxiao.event;

/**
 * 触发 到上下讲台
 */

public class RoomEvent {
}
