/*
 * Carries one int screen mode, stored unchecked by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class ScreenChangedEvent {
    public int mode;

    public ScreenChangedEvent(int mode) {
        this.mode = mode;
    }
}
