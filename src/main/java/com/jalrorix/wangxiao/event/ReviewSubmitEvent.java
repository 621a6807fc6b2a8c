package com.jalrorix.wangxiao.event;

/**
 * 触发 提交答题结果
 */

public class ReviewSubmitEvent {
}
