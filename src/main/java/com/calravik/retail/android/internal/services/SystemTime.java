/*
 * Answers the Clock interface from the device: the wall-clock calendar and date, and milliseconds
 * since boot.
 */
package com.calravik.retail.android.internal.services;

import android.os.SystemClock;

import com.calravik.retail.android.internal.service.Clock;

import java.util.Calendar;
import java.util.Date;

/**
 * The device's clock.
 */
public final class SystemTime implements Clock {

    @Override
    public Calendar now() {
        return Calendar.getInstance();
    }

    @Override
    public Date currentDate() {
        return new Date();
    }

    @Override
    public long elapsedRealtime() {
        // Counts from boot including deep sleep, so setting the wall clock doesn't change it.
        return SystemClock.elapsedRealtime();
    }
}
