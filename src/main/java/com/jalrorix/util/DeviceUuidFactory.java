/*
 * Reads the id once per instance from the settings file, replacing a missing or unparsable value
 * with a fresh random one.
 */
package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random device id, created on first use and kept in the settings preferences.
 */
public class DeviceUuidFactory {

    private static final String KEY_DEVICE_UUID = "device_uuid";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        // Locking on the class keeps two instances created at the same moment from each storing a
        // different new id.
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = PreferenceUtil.getSettings(context);
            String stored = prefs.getString(KEY_DEVICE_UUID, null);
            UUID value = null;
            if (stored != null) {
                try {
                    value = UUID.fromString(stored);
                } catch (IllegalArgumentException e) {
                    Logger.w("DeviceUuidFactory", "bad stored uuid: " + stored);
                }
            }
            if (value == null) {
                value = UUID.randomUUID();
                // commit writes synchronously, so the id is on disk before the constructor
                // returns.
                prefs.edit().putString(KEY_DEVICE_UUID, value.toString()).commit();
            }
            uuid = value;
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
