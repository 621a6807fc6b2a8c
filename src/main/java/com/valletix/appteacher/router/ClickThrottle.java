/*
 * Reports whether a click comes within 1000 ms of the previous call; every call resets the shared
 * static timestamp.
 */
package com.valletix.appteacher.router;

/**
 * 点击时间阈值拦截器
 * 单位：毫秒
 */
public class ClickThrottle {
    private static long lastClickTime;
    private static int clickInterval = 1000;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean isFastClick = time - lastClickTime <= clickInterval;
        lastClickTime = time;
        return isFastClick;
    }
}
