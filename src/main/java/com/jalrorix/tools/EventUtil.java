/*
 * Forwards non-null events to the EventBus default instance; a null event is dropped without
 * posting.
 */
package com.jalrorix.tools;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on the default EventBus.
 */
public class EventUtil {

    private EventUtil() {
    }

    public static void postEvent(Object event) {
        if (event != null) {
            EventBus.getDefault().post(event);
        }
    }
}
