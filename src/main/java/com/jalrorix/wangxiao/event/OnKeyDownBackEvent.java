package com.jalrorix.wangxiao.event;

/**
 * 触发 关闭需要关闭的界面
 */

public class OnKeyDownBackEvent {
}
