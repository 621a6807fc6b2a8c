/*
 * Marks a medal claim with the time the event was created, in epoch milliseconds.
 */
package com.jalrorix.commonlib.event;

/**
 * Posted after a medal was claimed, so screens that show medals reload them.
 */
public class MedalEvent {

    /** When the medal was claimed (System.currentTimeMillis()). */
    public final long time;

    public MedalEvent() {
        this.time = System.currentTimeMillis();
    }
}
