package com.jalrorix.wangxiao.event;

/**
 * 查询用户状态
 */

public class QueryUserStatusEvent {
}
