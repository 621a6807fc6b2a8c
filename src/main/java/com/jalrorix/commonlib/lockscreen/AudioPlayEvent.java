/*
 * Immutable message that carries one player command and its argument. The player side reads cmd to
 * choose what to do. The CMD_ values are not consecutive, so compare cmd against the constants and
 * never use it as an index.
 */
package com.jalrorix.commonlib.lockscreen;

/**
 * EventBus command to the audio player from the notification and lock-screen controls
 * (AudioPlayReceiver): cmd is one of the CMD_ values, arg its argument.
 */
public class AudioPlayEvent {

    public static final int CMD_PREVIOUS = 0;
    public static final int CMD_NEXT = 1;
    public static final int CMD_PLAY_PAUSE = 4;
    public static final int CMD_CLEAR = 11;

    public final int cmd;
    public final int arg;

    public AudioPlayEvent(int cmd, int arg) {
        this.cmd = cmd;
        this.arg = arg;
    }

    @Override
    public String toString() {
        return "AudioPlayEvent{cmd=" + cmd + ", arg=" + arg + '}';
    }
}
