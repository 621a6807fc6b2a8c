/*
 * Carries one int orientation value, stored unchecked by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class ScreenOrientationChangedEvent {
    public int orientation;

    public ScreenOrientationChangedEvent(int orientation) {
        this.orientation = orientation;
    }
}
