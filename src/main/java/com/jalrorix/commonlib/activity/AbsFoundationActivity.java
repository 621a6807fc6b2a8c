/*
 * Registers each activity on the default EventBus in onCreate and unregisters it in onDestroy. A
 * class without @Subscribe methods makes register throw; that exception is swallowed, so such
 * screens work unchanged.
 */
package com.jalrorix.commonlib.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Root of the app's activities: registers the activity on EventBus while it exists when the class
 * declares @Subscribe methods.
 */
public abstract class AbsFoundationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // The class has no @Subscribe method: nothing to receive.
        }
    }

    @Override
    protected void onDestroy() {
        // Runs for every activity, including those whose register call threw, before the platform
        // teardown in super.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
