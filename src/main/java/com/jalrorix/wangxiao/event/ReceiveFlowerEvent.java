package com.jalrorix.wangxiao.event;

/**
 * 触发 自己收到鲜花后的播放动画
 */
public class ReceiveFlowerEvent {
}
