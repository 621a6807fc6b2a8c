/*
 * An immutable carrier of one page message: three fields set once by the constructor and read by
 * whichever subscriber matches viewName.
 */
package com.jalrorix.commonlib.event;

/**
 * A message for a page (named by viewName; "" for whichever page listens): message is the JSON
 * text of the message, messageName its name (e.g. "eq_test_result").
 */
public class MessageEvent {

    public final String viewName;
    public final String message;
    public final String messageName;

    public MessageEvent(String viewName, String message, String messageName) {
        this.viewName = viewName;
        this.message = message;
        this.messageName = messageName;
    }
}
