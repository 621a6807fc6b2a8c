/*
 * Pairs a speed with an int speed type. The constants define 1, 2 and 3 for poor to good, but the
 * constructor accepts any int.
 */
package com.jalrorix.wangxiao.event;

public class NetWorkSpeedEvent {
    public static final int SPEED_TYPE_POOR = 1;//网络差
    public static final int SPEED_TYPE_ORDINARY = 2;//网络一般
    public static final int SPEED_TYPE_GOOD = 3;//网络好
    public float speed;//mb/秒
    public int speedType;//网络类型
    public NetWorkSpeedEvent(float speed, int speedType) {
        this.speed = speed;
        this.speedType = speedType;
    }
}
