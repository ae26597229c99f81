/*
 * Schedules a PendingIntent once or repeatedly with a time given in seconds, or cancels it.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

public interface AlarmOperations {
    void scheduleOnce(long seconds, PendingIntent pendingIntent);

    void cancel(PendingIntent pendingIntent);

    void scheduleRepeating(long seconds, PendingIntent pendingIntent);
}
