package com.jalrorix.wangxiao.bean;

/**
 * One row of a result list; the meaning of result depends on the game mode.
 */
public class UserResultInfo {
    //头像
    public String headImage;
    //用户名
    public String userName;
    //耗时
    public long consumeTime;
    //这个是 人机对战   0 是输 1是平 2是赢
    //这个是 轮询作答   - 1 是还没有开始 0 是还在答题    大于零 是已经完成 数字是用了多久
    public int result;
}
