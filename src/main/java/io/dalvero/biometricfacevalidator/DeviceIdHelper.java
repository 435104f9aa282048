/*
 * Returns a random UUID string kept in private SharedPreferences: the first call creates and
 * stores it, and later calls read the same value back.
 */
package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdHelper {
    private static final String PREF_NAME = "your_library_prefs";
    private static final String KEY_DEVICE_ID = "unique_device_id";

    public static String getOrCreateDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes in the background, but the in-memory preferences already hold the new
            // value for later reads.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }

        return deviceId;
    }
}
