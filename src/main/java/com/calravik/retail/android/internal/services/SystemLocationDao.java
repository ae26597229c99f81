/*
 * Finds a device location for a callback. It first tries the cached GPS and network fixes, and
 * falls back to listening for live updates until a deadline. Cached and live fixes pass the same
 * filter: anything older than the maximum age, or with an accuracy radius above the limit, is
 * rejected. When no cached fix qualifies, a LocationUpdater registers for network and passive
 * updates and schedules a timeout on a Timer. The first fix that passes the filter cancels the
 * timeout and is delivered. A fix that is only too inaccurate is kept as a fallback, and the
 * timeout later delivers it. If nothing usable arrives, the timeout delivers an empty result.
 * Delivery is gated on successfully cancelling the pending timeout task, so a fix that arrives
 * after the timeout ran is dropped.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.LocationSource;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.PermissionChecker;
import com.calravik.retail.android.internal.util.Present;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SystemLocationDao implements LocationSource {
	/**
	 * Despite its name, this is the location manager that every provider query, last-known lookup
	 * and update request goes through.
	 */
	private final LocationManager ignored;
	private final Clock clock;
	private final Context context;

	/**
	 * The deadline for live updates is 15 seconds, a fix may be up to 15000 ms away from now, and
	 * the accuracy radius may be up to 100 metres.
	 */
	private final int timeoutSeconds;
	private final int maxAgeMillis;
	private final int maxAccuracy;

	/**
	 * The constructor sets both flags to false and they are final, so staleness is always enforced
	 * and no test location is ever injected.
	 */
	private final boolean allowStale;
	private final boolean useTestLocation;

	public SystemLocationDao(LocationManager locationManager, Clock clock,
							 Context context) {
		this.ignored = locationManager;
		this.clock = clock;
		this.context = context;
		this.allowStale = false;
		this.useTestLocation = false;
		this.maxAccuracy = 100;
		this.maxAgeMillis = 15 * 1000;
		this.timeoutSeconds = 15;
	}

	/**
	 * Returns the more accurate of the two locations, ignoring locations that are
	 * stale (older than the maximum age) or less accurate than the maximum accuracy.
	 * Returns null if neither location is suitable.
	 */
	
	private Location pickBest(Location a, Location b) {
		Object[] param = new Object[1];

		param[0] = b;
		if (b != null && (this.isStale(b) || this.isInaccurate(b))) {
			b = null;
		}

		param[0] = a;
		if (a != null && (this.isStale(a) || this.isInaccurate(a))) {
			a = null;
		}

		Location r = null;

		// If one side was rejected or absent, the other is returned as is, which is null when both
		// were rejected.
		if (a == null || b == null) {
			if (a != null) {
				r = a;
			} else {
				r = b;
			}
		} else {
			// A smaller accuracy radius is better. For example, a at 30 m and b at 50 m gives a.
			// On a tie, b wins.
			if (a.getAccuracy() < b.getAccuracy()) {
				r = a;
			} else {
				r = b;
			}
		}

		return r;
	}

	private boolean isStale(Location loc) {
		Calendar oldest = clock.now();
		// The absolute difference also treats timestamps too far in the future as stale. For
		// example, a fix 20 s old gives 20000 > 15000, so it is stale.
		long diff = Math.abs(loc.getTime() - oldest.getTimeInMillis());
		boolean result = diff > this.maxAgeMillis;
		// Location is stale if diff > MAX_AGE && allowStale = false
		return result && !this.allowStale;
	}

	private boolean isInaccurate(Location loc) {
		// The check is strict, so a radius of exactly 100 m still passes, while 120 m does not.
		return loc.getAccuracy() > this.maxAccuracy;
	}

	@Override
	public final void requestLocation(final LocationCallback callback) {
		// Without location permission the callback receives an empty result right away, and
		// nothing is registered.
		if (!PermissionChecker.hasLocationPermission(this.context)) {
			Log2.log(this.context, "Plot/SystemLocationDao",
					"No permission granted for using location services.");
			callback.onResult(Optionals.empty());
			return;
		}

        // Only providers that are currently enabled are listed, so a disabled GPS contributes no
        // cached fix.
        List<String> providers = this.ignored.getProviders(true);

        Object[] param = new Object[1];
        param[0] = providers.size();

        Location location1, location2;
        location1 = null;
        location2 = null;

        if (providers.contains("gps")) {
            location1 = this.ignored.getLastKnownLocation("gps");
        }

        if (providers.contains("network")) {
            location2 = this.ignored.getLastKnownLocation("network");
        }

        Location bestLocation = pickBest(location1, location2);

        if (bestLocation != null) {
            param[0] = bestLocation.toString();
            callback.onResult(new Present<Location>(bestLocation));
        } else {
            // The updater's constructor registers it with the manager and schedules its timeout.
            // Those references keep it alive, so the new object does not need to be stored.
            new LocationUpdater(this.ignored, callback);
        }
	}

	@Override
	public final boolean isEnabled() {
		// A provider counts only with permission granted. Any exception while checking is logged
		// and reported as disabled.
		try {
			if (PermissionChecker.hasLocationPermission(this.context)) {
                return (this.ignored.isProviderEnabled("network") || this.ignored.isProviderEnabled("gps"));
			} else {
				return false;
			}
		} catch (Exception e) {
			Log2.logError(this.context, "Plot/SystemLocationDao",
					"Failed to determine whether state is enabled", e);
		}
		return false;
	}

    /**
     * Listens for live fixes on behalf of one callback. The listener registration, the Timer and
     * the current timeout task share the deadline, and each piece is torn down when a result is
     * delivered.
     */
    private class LocationUpdater implements LocationListener {

        private final LocationManager locationManager;
        private final Timer timer;
        private final Date deadline;
        private final LocationSource.LocationCallback callback;
        private TimerTask timeoutTask;
        private Location bestLocation;

        /**
         * Requests location updates from the specified manager and invokes the
         * specified callback once a location has been determined or the timeout
         * has passed.
         *
         * @param manager  the Android-specific LocationManager to use
         * @param callback the callback that is to be invoked once a location has been found,
         *                 or a timeout has occurred
         */
        public LocationUpdater(LocationManager manager,
                               LocationCallback callback) {
            boolean enabled = false;
            this.callback = callback;
            this.locationManager = manager;

            // The deadline is fixed once, at now plus timeoutSeconds. Every rescheduled timeout
            // reuses it, so better fallbacks never extend the wait.
            Calendar c = SystemLocationDao.this.clock.now();
            c.add(Calendar.SECOND, SystemLocationDao.this.timeoutSeconds);
            this.deadline = c.getTime();

            this.timer = new Timer();

            // Until a fallback fix arrives, the timeout delivers an empty result.
            this.timeoutTask = new TimeoutTask(Optionals.<Location>empty());
            // timeoutTask will be cancelled manually as soon as a location is found.

            this.timer.schedule(this.timeoutTask, this.deadline);

            this.bestLocation = null;

            if (manager.isProviderEnabled("network")) {
                // A minimum time of 0 and a distance of 0 ask for every update. GPS is not
                // requested here; only network and passive are.
                manager.requestLocationUpdates("network", 0, 0.0F, this);
                enabled = true;
            } 
        	if (manager.isProviderEnabled("passive")) {
                manager.requestLocationUpdates("passive", 0, 0.0F, this);
                enabled = true;
            }

            if (SystemLocationDao.this.useTestLocation) {
                Location testLocation = new Location("test");
                testLocation.setAccuracy(200);
                testLocation.setTime(SystemLocationDao.this.clock.now().getTimeInMillis());

                testLocation.setLatitude(52.344032287597656D);
                testLocation.setLongitude(4.916769981384277D);

                this.onLocationChanged(testLocation);
                enabled = true;
            }

            // When no provider could be registered, the empty result is delivered at once. A true
            // return from cancel confirms that the timeout had not already delivered it.
            if (!enabled && this.timeoutTask.cancel()) {
                callback.onResult(Optionals.empty());
            }
        }

        private void onNewLocation(Location location) {
            Object[] param = new Object[1];;
            param[0] = location;
            // Null and stale fixes are ignored, leaving the timeout and any fallback untouched.
            if (location != null && !SystemLocationDao.this.isStale(location)) {
                if (!SystemLocationDao.this.isInaccurate(location)) {
                    // If cancel fails, the timeout has already run and the callback has been
                    // answered, so this fix is dropped.
                    if (this.timeoutTask.cancel()) {
                        this.bestLocation = location;
                        this.stopUpdates();
                        // An accurate fix is delivered by running a TimeoutTask directly on this
                        // thread. That path also stops updates and cancels the timer.
                        new LocationUpdater.TimeoutTask(new Present<Location>(location)).run();
                    }
                } else {
                    // A fix that is too inaccurate is only worth keeping if it beats the current
                    // fallback. For example, after a 300 m fix, a 150 m fix replaces it and a 400
                    // m fix is ignored.
                    if (this.bestLocation == null ||
                            this.bestLocation.getAccuracy() > location.getAccuracy()) {
                        if (this.timeoutTask.cancel()) {
                            if (this.bestLocation == null
                                    || this.bestLocation.getAccuracy() > location
                                    .getAccuracy()) {
                                this.bestLocation = location;
                            }

                            // The timeout is replaced by one carrying the improved fallback. Its
                            // result is fixed at creation, so this swap is what makes the timeout
                            // report the newest fallback.
                            this.timeoutTask = new LocationUpdater.TimeoutTask(
                                    new Present<Location>(
                                            this.bestLocation));
                            // The same absolute deadline is used. If that moment has already
                            // passed, Timer runs the task immediately.
                            this.timer.schedule(this.timeoutTask,
                                    this.deadline);
                        }
                    }
                }
            }
        }

        public final void stopUpdates() {
            this.locationManager.removeUpdates(this);
        }

        public final void cancelTimer() {
            // Cancelling the Timer discards its scheduled tasks and ends its background thread. A
            // task that is already running still finishes.
            this.timer.cancel();
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                // Exceptions are logged here so they do not propagate into the location manager's
                // dispatch of this listener.
                this.onNewLocation(location);
            } catch (Exception e) {
                Log2.logError(SystemLocationDao.this.context,
                        "Plot/SystemLocationDao",
                        "Unexpected error after location change", e);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Carries the result to hand to the callback, either the empty result, the best fallback
         * or an accepted fix. It is run by the timer at the deadline or called directly when an
         * accurate fix arrives.
         */
        private class TimeoutTask extends TimerTask {
            private final Optional<Location> result;

            public TimeoutTask(Optional<Location> result) {
                // A null result is rejected, so callers always receive an Optional, never null.
                if (result == null) {
                    throw new NullPointerException();
                } else {
                    this.result = result;
                }
            }

            @Override
            public void run() {
                try {

                    // Updates and the timer are stopped before the callback so that no further
                    // fixes or timeouts follow the result.
                    LocationUpdater.this.stopUpdates();
                    LocationUpdater.this.cancelTimer();

                    if (!this.result.isEmpty()) {
                    	(new Object[1])[0] = this.result.get().toString();
                    }

                    // The callback runs on the timer's thread when the deadline fires, or on the
                    // thread that delivered the location when the task is run directly. Exceptions
                    // it throws are logged, not rethrown.
                    LocationUpdater.this.callback.onResult(this.result);
                } catch (Exception e) {
                    Log2.logError(SystemLocationDao.this.context,
                            "Plot/SystemLocationDao",
                            "Error in location callback", e);
                }

            }
        }
    }
}
