/*
 * Checked exception carrying a message and a public isFinishActivity flag, false unless the
 * two-argument constructor sets it.
 */
package com.jalrorix.commonlib.exception;

public class MessageException extends Exception {
    public boolean isFinishActivity;
    public MessageException(String message) {
        super(message);
        isFinishActivity = false;
    }

    public MessageException(String message, boolean isFinishActivity) {
        super(message);
        this.isFinishActivity = isFinishActivity;
    }
}
