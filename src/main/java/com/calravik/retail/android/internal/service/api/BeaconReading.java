/*
 * Holds the immutable major and minor numbers of one beacon; it is the element type of
 * ServerClient's result list.
 */
package com.calravik.retail.android.internal.service.api;

/**
 * A beacon seen near the device.
 */
public final class BeaconReading {
    private final int major;
    private final int minor;

    public BeaconReading(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
