package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * A rule that is matched against the position or the visible beacons.
 */
public interface DwellingNotification {
    String getId();

    String getMessage();

    String getData();

    /** Minutes the user has to stay before the rule is sent; 0 sends it at once. */
    int getDwellingMinutes();

    /** Whether the rule is sent on leaving rather than on entering. */
    boolean isExitTrigger();

    /** Whether the rule goes to the geotrigger handler rather than shown as notification. */
    boolean isGeotrigger();

    List<Cooldown> getCooldowns();

    /** Segmentation ids whose history is recorded when the rule is sent. */
    List<String> getInvalidatedRules();

    boolean skipsFilter();

    boolean isSuccessToastDisabled();

    boolean isFailToastDisabled();
}
