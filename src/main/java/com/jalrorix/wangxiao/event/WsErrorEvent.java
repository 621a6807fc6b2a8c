package com.jalrorix.wangxiao.event;

/**
 * Has no fields, so an instance signals only through its type.
 */
public class WsErrorEvent {
}
