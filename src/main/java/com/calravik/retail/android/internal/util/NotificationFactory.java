package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.DwellingNotification;
import com.calravik.retail.android.internal.service.Settings2;

import java.util.UUID;

/**
 * Makes the notification of a matched rule, with a new match id and the icon and accent color of the settings.
 */
public final class NotificationFactory {
    private final Settings2 settings;

    public NotificationFactory(Settings2 settings) {
        this.settings = settings;
    }

    /** The cooldowns are not carried by the notification: the matching applies the rule's own. */
    public FilterableNotification create(DwellingNotification rule, String userId, int receiverLevelCooldown, int receiptLevelCooldown) {
        return new FilterableNotification(rule.getId(), userId + "-" + UUID.randomUUID(), rule.getMessage(), rule.getData(),
                rule.isExitTrigger() ? "exit" : "enter", null,
                settings.getSmallIcon().orElse(0), settings.getAccentColor().orElse(0));
    }

    /** Whether a notification coming back from the filter lacks the ids the matching needs. */
    public boolean isInvalid(FilterableNotification notification) {
        return notification.getId() == null || notification.getMatchId() == null;
    }
}
