/*
 * Tells whether the device is charging at the moment of the call.
 */
package com.calravik.retail.android.internal.service;

public interface PowerState {
    boolean isCharging();
}
