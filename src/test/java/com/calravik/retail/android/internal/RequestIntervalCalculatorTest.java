/*
 * Tests how RequestIntervalCalculator chooses the seconds until the next location request, using a
 * LocationHistory whose answers come from fields and a charging flag that each assertion flips one
 * at a time. Two geofences are saved in the setup, near and far, and every position lies 1000 m
 * south of the origin. The second test moves the settings' suspend data and the trigger history to
 * show that waits are counted from sdk.time.
 */
package com.calravik.retail.android.internal;

import static com.calravik.retail.android.internal.Sdk.geofence;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.calravik.retail.android.internal.location.RequestIntervalCalculator;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.service.LocationHistory;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestIntervalCalculatorTest {
    private Sdk sdk;
    private RequestIntervalCalculator calculator;
    private boolean charging;
    private boolean enough = true;
    private boolean clustered;
    private double speed = 10;

    @Before
    public void setUp() {
        sdk = new Sdk();
        // Its answers are read from the fields at each call, so a test changes one field and asks
        // again.
        LocationHistory motion = new LocationHistory() {
            @Override public void add(Location location) { }
            @Override public boolean hasEnoughEntries() { return enough; }
            @Override public double averageSpeed() { return speed; }
            @Override public boolean isClustered() { return clustered; }
        };
        calculator = new RequestIntervalCalculator(motion, sdk.geofences, () -> charging, sdk.settings, sdk, sdk);
        // the nearest border is 900 m away from 1000 m south
        sdk.geofences.saveAll(asList(geofence("near", 0, 100, false, 0, new Cooldown("g", 400)), geofence("far", 5000, 100, false, 0)));
    }

    private double interval(float accuracy) {
        // A position 1000 m south of the origin, with the given accuracy in metres.
        return calculator.getInterval(new Present<>(Sdk.location(-1000, accuracy)));
    }

    @Test
    public void intervalIsTheTimeToTheNearestGeofenceWithinHalfAMinuteAndTenMinutes() {
        // Without a position the interval is the 600 s maximum.
        assertEquals(600, calculator.getInterval(Optionals.<Location>empty()), 0);
        assertEquals(60, interval(10), 1); // 900 m at 10 m/s, with 1.5 to spare
        speed = 2;
        assertEquals(300, interval(10), 3);
        speed = 0.1; // counted as 0.5 m/s
        assertEquals(600, interval(10), 0);
        speed = 20; // too fast to foretell
        assertEquals(600, interval(10), 0);
        speed = 10;
        assertEquals(600, interval(2500), 0); // too inaccurate
        clustered = true;
        assertEquals(600, interval(10), 0);
        clustered = false;
        enough = false;
        // Too little history gives the 30 s minimum.
        assertEquals(30, interval(10), 0);
        enough = true;
        charging = true;
        // Charging also gives the 30 s minimum.
        assertEquals(30, interval(10), 0);
    }

    @Test
    public void intervalWaitsOutTheSuspendIntervalAndCooldownsOfEveryGeofence() {
        sdk.settings.setSuspendInterval(new Present<>(300));
        // The last match was 100 s ago, so 300 − 100 = 200 s of the suspend interval remain.
        sdk.settings.setLastMatchTimestamp(sdk.time - 100000);
        assertEquals(200, interval(10), 1);
        sdk.settings.setSuspendInterval(Optionals.<Integer>empty());
        // Near's cooldown of 400 s began 100 s ago, so 300 s of it remain.
        sdk.triggers.put("g", sdk.time - 100000);
        assertEquals(60, interval(10), 1); // "far" is not in cooldown
        sdk.geofences.remove("far");
        // Now every geofence is in cooldown, so the wait is near's remaining 300 s.
        assertEquals(300, interval(10), 1);
    }
}
