/*
 * Provides a random per-install identifier kept in app-private shared preferences, created on
 * first read and reused on every later read.
 */
package com.pellatec.vps.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceStore {
    private static final String PREFS = "device_identity";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    public DeviceStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getDeviceId() {
        String value = preferences.getString(KEY_DEVICE_ID, "");
        // An absent or empty stored value triggers a new UUID. apply() writes asynchronously, so
        // the new id is returned at once, before it reaches disk.
        if (value == null || value.length() == 0) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, value).apply();
        }
        return value;
    }
}
