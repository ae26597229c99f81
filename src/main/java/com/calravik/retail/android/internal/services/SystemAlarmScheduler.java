/*
 * Adapts AlarmManager to the scheduler interface. Delays are given in seconds and measured from
 * the injected clock's elapsed realtime, so wall-clock changes do not move the alarms.
 * ELAPSED_REALTIME_WAKEUP wakes the device when the alarm fires.
 */
package com.calravik.retail.android.internal.services;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.service.AlarmOperations;
import com.calravik.retail.android.internal.service.Clock;

public final class SystemAlarmScheduler
        implements AlarmOperations {
private final AlarmManager alarmManager;
private final Clock clock;

public SystemAlarmScheduler(AlarmManager alarmManager,
Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
        }

@Override
public final void scheduleOnce(long seconds,
        PendingIntent pendingIntent) {
        long t = this.clock.elapsedRealtime();
        // Seconds become milliseconds past now; for example, 30 seconds at elapsed time 100000
        // fires at 130000.
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        t + 1000L * seconds, pendingIntent);
        }

@Override
public final void cancel(PendingIntent pendingIntent) {
        this.alarmManager.cancel(pendingIntent);
        }

@Override
public final void scheduleRepeating(long seconds,
        PendingIntent pendingIntent) {
        long t = this.clock.elapsedRealtime();
        // The first alarm comes one interval from now and then repeats at that interval. Being
        // inexact, the system may shift the alarms to batch them.
        this.alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, t + seconds * 1000L,
                seconds * 1000L, pendingIntent);
                }
        }
