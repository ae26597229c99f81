/*
 * Exercises BasicMatchingService's rule matching with an Sdk object. Rules are saved to its
 * geofence or beacon stores. A location some metres north with a given accuracy, plus any beacon
 * readings, is fed in, and the notifications shown are collected. Time moves only by changing
 * sdk.time between calls, which drives the dwelling and cooldown checks.
 */
package com.calravik.retail.android.internal;

import static com.calravik.retail.android.internal.Sdk.geofence;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.location.BasicMatchingService;
import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.service.api.BeaconReading;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasicMatchingServiceTest {
    /**
     * The expected value when nothing is shown; it equals any empty list.
     */
    private static final List<String> NONE = Collections.emptyList();
    private Sdk sdk;
    private BasicMatchingService matching;

    @Before
    public void setUp() {
        sdk = new Sdk();
        matching = sdk.matching();
    }

    /** Matches at the place, returns "id:trigger" of the notifications shown. */
    private List<String> match(double metresNorth, float accuracy, BeaconReading... beacons) {
        // Cleared first so each call's result reflects only that call; the "id:trigger" strings
        // are sorted so order never matters.
        sdk.shown.clear();
        matching.onLocationAndBeaconsUpdate(Sdk.at(metresNorth, accuracy), asList(beacons));
        List<String> shown = new ArrayList<>();
        for (FilterableNotification n : sdk.shown) {
            shown.add(n.getId() + ":" + n.getTrigger());
        }
        Collections.sort(shown);
        return shown;
    }

    private void save(GeofenceRule... rules) {
        sdk.geofences.saveAll(asList(rules));
    }

    @Test
    public void geofenceMatchesWithinRangeWhenAccurateEnoughOncePerVisit() {
        save(geofence("a", 0, 100, false, 0), geofence("wide", 3000, 1000, false, 0));
        // 300 m north is outside a's 100 m range.
        assertEquals(NONE, match(300, 10));
        assertEquals(NONE, match(50, 500)); // 500 m accuracy is too coarse for a 100 m range
        assertEquals(asList("a:enter"), match(50, 150));
        assertEquals(NONE, match(50, 10)); // not again while inside
        assertEquals(asList("wide:enter"), match(3500, 500)); // fine for a 1000 m range; not leaving "a" either
        // Still counted inside a, because the coarse reading at 3500 m did not count as leaving
        // it.
        assertEquals(NONE, match(0, 10));
        // A precise reading 300 m out does leave a, so the next entry fires again.
        assertEquals(NONE, match(300, 10));
        assertEquals(asList("a:enter"), match(0, 10)); // again after leaving
    }

    @Test
    public void exitRuleIsSentOnLeavingTheRangeWidenedByAccuracy() {
        save(geofence("x", 0, 100, true, 0));
        assertEquals(NONE, match(50, 10));
        assertEquals(NONE, match(150, 60)); // within 100 m + 60 m
        // 300 m is beyond 100 m plus 10 m of accuracy, so the exit fires once; the repeat shows
        // nothing.
        assertEquals(asList("x:exit"), match(300, 10));
        assertEquals(NONE, match(300, 10));
    }

    @Test
    public void dwellingRuleIsSentAfterItsMinutesInsideCountedFromTheLastEntry() {
        save(geofence("d", 0, 100, false, 5));
        assertEquals(NONE, match(0, 10));
        sdk.time += 3 * 60000;
        // Leaving after 3 minutes resets the dwell count; the next entry starts it again.
        assertEquals(NONE, match(500, 10));
        sdk.time += 3 * 60000;
        assertEquals(NONE, match(0, 10));
        sdk.time += 4 * 60000;
        // 4 minutes since the re-entry is below the 5 needed, even though 10 minutes have passed
        // since the first entry.
        assertEquals(NONE, match(0, 10));
        sdk.time += 2 * 60000;
        // 6 minutes since the re-entry reaches the 5 needed, so the rule is sent.
        assertEquals(asList("d:enter"), match(0, 10));
    }

    @Test
    public void cooldownGroupHoldsBackTheOtherRulesOfTheGroup() {
        // A 600-second cooldown group shared by a and b; c belongs to no group.
        Cooldown group = new Cooldown("g", 600);
        save(geofence("a", 0, 100, false, 0, group), geofence("b", 0, 100, false, 0, group), geofence("c", 0, 100, false, 0));
        List<String> first = match(0, 10);
        // All three rules match, but only two are shown: c and one member of the group.
        assertEquals(2, first.size());
        sdk.time += 500000;
        // 500 s into the 600 s group cooldown, the other member is held back.
        assertEquals(NONE, match(0, 10));
        sdk.time += 101000;
        List<String> second = match(0, 10);
        assertEquals(1, second.size());
        // At 601 s the held-back member is sent; c and the first member already fired during this
        // visit, so the single result differs from both earlier ones.
        assertEquals(false, first.contains(second.get(0)));
    }

    @Test
    public void appCooldownSendsOneRuleAndThenNothingUntilItEnds() {
        // With an app-wide cooldown of 600 s, a match sends only one rule, then nothing until the
        // cooldown ends.
        sdk.settings.setCooldownPeriod(600);
        save(geofence("a", 0, 100, false, 0), geofence("b", 0, 100, false, 0));
        assertEquals(1, match(0, 10).size());
        // 599 s is still within the cooldown.
        sdk.time += 599000;
        assertEquals(NONE, match(0, 10));
        // At 601 s the cooldown is over, and one rule is sent again.
        sdk.time += 2000;
        assertEquals(1, match(0, 10).size());
    }

    @Test
    public void beaconRuleMatchesItsMajorAndItsMinorWhenSet() {
        // "any" has no minor, so it matches any reading with major 1; "five" needs major 2 and
        // minor 5.
        sdk.beacons.add(beacon("any", 1, Optionals.<Integer>empty()));
        sdk.beacons.add(beacon("five", 2, new Present<>(5)));
        // (2,6) has the wrong minor for "five", and (3,5) has a major neither rule uses.
        assertEquals(NONE, match(0, 10, new BeaconReading(2, 6), new BeaconReading(3, 5)));
        assertEquals(asList("any:enter", "five:enter"), match(0, 10, new BeaconReading(1, 9), new BeaconReading(2, 5)));
    }

    /**
     * Only the id, major and minor vary; every other argument is an empty list, blank string,
     * false or zero.
     */
    private static BeaconRule beacon(String id, int major, Optional<Integer> minor) {
        return new BeaconRule(id, major, minor, "msg", Collections.emptyList(), "", false, 0,
                Collections.emptyList(), false, false, false, Collections.emptyList(), Collections.emptyList());
    }
}
