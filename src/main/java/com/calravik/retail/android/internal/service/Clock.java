package com.calravik.retail.android.internal.service;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    /** The current time as a new Calendar, free to change. */
    Calendar now();

    Date currentDate();

    /** Milliseconds since boot, the time base of the alarms. */
    long elapsedRealtime();
}
