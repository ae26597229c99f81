package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.DwellingNotification;

import java.util.UUID;

/**
 * Makes the geotrigger of a matched rule, with a new match id; its name is the rule's message.
 */
public final class GeotriggerFactory {

    public Geotrigger create(DwellingNotification rule, String userId) {
        return new Geotrigger(rule.getId(), userId + "-" + UUID.randomUUID(), rule.getMessage(), rule.getData(),
                rule.isExitTrigger() ? "exit" : "enter");
    }

    /** Whether a geotrigger coming back from the handler lacks the ids the matching needs. */
    public boolean isInvalid(Geotrigger geotrigger) {
        return geotrigger.getId() == null || geotrigger.getMatchId() == null;
    }
}
