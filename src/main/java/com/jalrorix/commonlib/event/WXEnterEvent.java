/*
 * An immutable flag: entering is true on entering the live classroom and false on leaving it.
 */
package com.jalrorix.commonlib.event;

/**
 * Posted when the live classroom is entered (true) and left (false).
 */
public class WXEnterEvent {

    public final boolean entering;

    public WXEnterEvent(boolean entering) {
        this.entering = entering;
    }
}
