/*
 * Carries the view name that picks which tabbed web page should close.
 */
package com.jalrorix.commonlib.event;

/**
 * EventBus event: closes the tabbed web view whose page has this view name.
 */
public class CloseViewTabsEvent {
    public String viewName;

    public CloseViewTabsEvent(String viewName) {
        this.viewName = viewName;
    }
}
