package com.jalrorix.wangxiao.event;

/**
 * 触发 含有动画的课件强制全屏
 */

public class ForceFullScreenEvent {
}
