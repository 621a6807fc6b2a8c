/*
 * Turns broadcast intents for previous, next, play/pause and clear into AudioPlayEvent commands
 * posted on the default EventBus. Each action string maps to one command constant. No playback is
 * done here; that is left to whatever subscribes to the event.
 */
package com.jalrorix.commonlib.audioplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrorix.commonlib.lockscreen.AudioPlayEvent;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayReceiver extends BroadcastReceiver {
    public static final String PREVIOUS= "previous";
    public static final String NEXT= "next";
    public static final String PLAY_PAUSE= "play_pause";
    public static final String CLEAR= "clear";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An action matching none of the four constants posts nothing.
        switch (action) {
            case PREVIOUS:
                // The first AudioPlayEvent argument selects the command; the second is always 0
                // here.
                EventBus.getDefault().post(new AudioPlayEvent(AudioPlayEvent.CMD_PREVIOUS, 0));
                break;
            case NEXT:
                EventBus.getDefault().post(new AudioPlayEvent(AudioPlayEvent.CMD_NEXT, 0));
                break;
            case PLAY_PAUSE:
                EventBus.getDefault().post(new AudioPlayEvent(AudioPlayEvent.CMD_PLAY_PAUSE, 0));
                break;
            case CLEAR:
                EventBus.getDefault().post(new AudioPlayEvent(AudioPlayEvent.CMD_CLEAR, 0));
                break;
        }
    }
}
