/*
 * Supplies an identifier of the device the SDK runs on, as a string.
 */
package com.calravik.retail.android.internal.service;

public interface DeviceState {
    String getDeviceId();
}
