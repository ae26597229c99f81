/*
 * Checks the stored notification rules through an Sdk object. Geofence rules saved with their time
 * spans, cooldowns and segmentation rules come back whole. loadNotifications filters them by
 * current time span, segmentation history and the offered flag. The file also checks
 * nearestDistance over saved geofences, and that saving a beacon rule twice replaces its related
 * rows rather than duplicating them. Time moves by changing sdk.time, and span() builds conditions
 * in whole days relative to it.
 */
package com.calravik.retail.android.internal;

import static com.calravik.retail.android.internal.Sdk.geofence;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.model.NotificationCondition;
import com.calravik.retail.android.internal.model.NotificationRule;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private Sdk sdk;

    @Before
    public void setUp() {
        sdk = new Sdk();
    }

    /**
     * A null toDays gives a span with no end.
     */
    private NotificationCondition span(long fromDays, Long toDays) {
        Optional<Date> end = toDays == null ? Optionals.<Date>empty() : new Present<>(new Date(sdk.time + toDays * DAY));
        return new NotificationCondition(new Present<>(new Date(sdk.time + fromDays * DAY)), end);
    }

    /**
     * Every rule built here shares one 60-second cooldown, the same trigger flags, dwelling 5 and
     * one segmentation rule "s"; only the id and time span vary.
     */
    private GeofenceRule rule(String id, NotificationCondition span) {
        return new GeofenceRule(id, new Coordinates(52, 4), "msg", asList(span), "data", 100, true, 5,
                asList(new Cooldown("g", 60)), false, true, false, asList("s"),
                asList(new NotificationRule("s", 2, SegmentationOperator.LESS_THAN, 3600)));
    }

    @Test
    public void geofenceRulesLoadWithTheirRelationsWithinTimespanSegmentationAndUnlessOffered() {
        // "now" runs from a day ago to a day ahead, while "later" starts in two days, so only
        // "now" is current.
        sdk.geofences.saveAll(asList(rule("now", span(-1, 1L)), rule("later", span(2, null))));
        GeofenceRule loaded = sdk.geofences.loadNotifications(false).iterator().next();
        assertEquals(1, sdk.geofences.loadNotifications(false).size());
        assertEquals("now", loaded.getId());
        // Dividing both sides by 1000 compares to the second, so the check holds even if the
        // stored time keeps only whole seconds.
        assertEquals((sdk.time + DAY) / 1000, loaded.getTimeSpans().get(0).getEnd().get().getTime() / 1000);
        assertEquals(60, loaded.getCooldowns().get(0).getDurationSeconds());
        assertTrue(loaded.isGeotrigger() && loaded.isExitTrigger() && loaded.getDwellingMinutes() == 5);

        sdk.history.recordSegmentationHistory(loaded.getInvalidatedRules()); // its segmentation ids
        sdk.time += 1000;
        assertEquals(1, sdk.geofences.loadNotifications(false).size()); // seen once: fewer than 2
        sdk.history.recordSegmentationHistory(loaded.getInvalidatedRules());
        // A second record makes 2, which is no longer fewer than 2 within the hour, so the rule is
        // held back.
        assertTrue(sdk.geofences.loadNotifications(false).isEmpty());
        sdk.time += 3600000; // out of the hour
        assertEquals(1, sdk.geofences.loadNotifications(false).size());

        // Once marked offered, the rule is left out unless the caller passes true to ask for
        // offered rules.
        sdk.geofences.setOffered("now", true);
        assertTrue(sdk.geofences.loadNotifications(false).isEmpty());
        assertEquals(1, sdk.geofences.loadNotifications(true).size());
        sdk.time += 2 * DAY;
        // Two days later, "now" has ended and "later" has started.
        assertEquals("later", sdk.geofences.loadNotifications(true).iterator().next().getId());
    }

    @Test
    public void nearestDistanceIsToTheNearestBorderFromOutsideOrFromInsideAnEnteredExitRule() {
        // Centres at 1000, 400 and 2000 m north, each with a 100 m range; from 0 m the nearest
        // border is b's, at 400 − 100 = 300 m.
        sdk.geofences.saveAll(asList(geofence("a", 1000, 100, false, 0), geofence("b", 400, 100, false, 0),
                geofence("c", 2000, 100, false, 0)));
        for (int i = 0; i < 8; i++) { // the rules come back in any order
            // The third argument allows 2 m of error.
            assertEquals(300, sdk.geofences.nearestDistance(Sdk.location(0, 10)).get(), 2);
        }
        sdk.geofences.saveAll(asList(geofence("x", 100, 150, true, 0)));
        sdk.history.replaceEnteredIds(singleton("x"));
        // x is centred 100 m north with a 150 m range and is an exit rule; once recorded as
        // entered, the distance runs from inside to its border, 150 − 100 = 50 m, which is nearer
        // than b's 300.
        assertEquals(50, sdk.geofences.nearestDistance(Sdk.location(0, 10)).get(), 2);
    }

    @Test
    public void beaconRuleRelationsAreReplacedWhenSavedAgain() {
        BeaconRule rule = new BeaconRule("b", 1, Optionals.<Integer>empty(), "msg", asList(span(-1, 1L)), "", false, 0,
                asList(new Cooldown("g", 30)), false, false, false, asList("s"),
                asList(new NotificationRule("s", 1, SegmentationOperator.EQUAL, 60)));
        // The history methods take an open database, which is closed in finally even when an
        // assertion fails.
        SQLiteDatabase db = sdk.db.openDatabase();
        try {
            sdk.history.saveBeaconRule(rule, db);
            // Saving the same rule twice must leave one time span, one cooldown group and one
            // segmentation rule, not two of each.
            sdk.history.saveBeaconRule(rule, db);
            assertEquals(1, sdk.history.getTimeSpans("b", db).size());
            assertEquals(30, sdk.history.getCooldownGroups("b", db).get(0).getDurationSeconds());
            // The stored span runs from a day ago to a day ahead, so the current time falls within
            // it; a span from day 1 to day 2 does not.
            assertTrue(sdk.history.isInAnyTimeSpan(sdk.history.getTimeSpans("b", db)));
            assertEquals(false, sdk.history.isInAnyTimeSpan(asList(span(1, 2L))));
            assertEquals(1, sdk.history.getSegmentationRules("b", db).size());
        } finally {
            db.close();
        }
    }
}
