/*
 * Carries one flag saying whether the system player is used.
 */
package com.jalrorix.wangxiao.event;

public class ChangePlayerEvent {
    public boolean useSystemPlayer;

    public ChangePlayerEvent(boolean useSystemPlayer) {
        this.useSystemPlayer = useSystemPlayer;
    }
}
