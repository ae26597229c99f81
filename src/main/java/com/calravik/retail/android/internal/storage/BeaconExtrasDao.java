package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.DwellingNotification;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.model.NotificationCondition;
import com.calravik.retail.android.internal.model.NotificationRule;

import java.util.List;
import java.util.Set;

/**
 * What is stored beside the rules: their timespans, cooldown groups and segmentation, and the matching's
 * history (entered exit rules, dwelling rules, rules the user has to leave before they are sent again).
 */
public interface BeaconExtrasDao {
    /** Ids of the exit rules the user is in. */
    Set<String> getEnteredIds();

    void replaceEnteredIds(Set<String> ids);

    Set<String> getDwellingIds();

    /** Ids of the dwelling rules whose dwelling time has passed. */
    Set<String> getActiveDwellingIds();

    /** Keeps the given dwelling rules, adding new ones with their expiry, and drops the others. */
    void updateDwellingIds(Set<? extends DwellingNotification> dwellings);

    void addUserHasToLeave(String notificationId);

    Set<String> getUserHasToLeaveIds();

    /** The active rules the user has to leave first; forgets the rules no longer active. */
    Set<DwellingNotification> getPendingLeaveNotifications(Set<? extends DwellingNotification> activeBeaconNotifications);

    void recordSegmentationHistory(List<String> ids);

    boolean checkSegmentationLimits(List<NotificationRule> segmentations, SQLiteDatabase database);

    boolean isInAnyTimeSpan(List<NotificationCondition> timeSpans);

    void saveGeofenceRule(GeofenceRule geofenceRule, SQLiteDatabase database);

    void saveBeaconRule(BeaconRule beaconRule, SQLiteDatabase database);

    List<NotificationCondition> getTimeSpans(String id, SQLiteDatabase database);

    List<Cooldown> getCooldownGroups(String id, SQLiteDatabase database);

    List<String> getSegmentationIds(String id, SQLiteDatabase database);

    List<NotificationRule> getSegmentationRules(String id, SQLiteDatabase database);

    void removeNotification(String notificationId, SQLiteDatabase database);

    void removeNotifications(List<String> notificationIds, SQLiteDatabase database);

    void clearAll();
}
