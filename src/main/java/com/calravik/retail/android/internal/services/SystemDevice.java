/*
 * Supplies device identity and charging state. getDeviceId returns the id stored in the settings,
 * or creates a random UUID on first use and saves it. getUserId returns that same id, and
 * isCharging reads the last battery broadcast.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.data.IdentityProvider;
import com.calravik.retail.android.internal.service.DeviceState;
import com.calravik.retail.android.internal.service.PowerState;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.UUID;

/**
 * The device as the server knows it: an id made once and kept in the settings, which is the user's id as
 * well; and whether the device is charging.
 */
public final class SystemDevice implements DeviceState, IdentityProvider, PowerState {
    private final Settings2 settings;
    private final Context context;

    public SystemDevice(Settings2 settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public synchronized String getDeviceId() {
        Optional<String> deviceId = settings.getDeviceId();
        // The method is synchronized on this instance, so two concurrent first calls through it
        // cannot store two different ids.
        if (!deviceId.isEmpty()) {
            return deviceId.get();
        }
        String newId = UUID.randomUUID().toString();
        settings.setDeviceId(newId);
        return newId;
    }

    @Override
    public String getUserId() {
        return getDeviceId();
    }

    @Override
    public boolean isCharging() {
        // Registering a null receiver only returns the last sticky battery broadcast.
        // EXTRA_PLUGGED is 0 on battery, so any other value means charging, and a missing
        // broadcast means not charging.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
