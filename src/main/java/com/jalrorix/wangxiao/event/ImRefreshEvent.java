/*
 * Carries three independent boolean flags, forceToBottom, showNewMessage and hasAtMe, each copied
 * straight from the constructor arguments.
 */
package com.jalrorix.wangxiao.event;

public class ImRefreshEvent {
    public boolean forceToBottom;
    public boolean showNewMessage;
    public boolean hasAtMe;

    public ImRefreshEvent(boolean forceToBottom, boolean showNewMessage, boolean hasAtMe) {
        this.forceToBottom = forceToBottom;
        this.showNewMessage = showNewMessage;
        this.hasAtMe = hasAtMe;
    }
}
