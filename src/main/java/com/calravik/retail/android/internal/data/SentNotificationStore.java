package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The notifications and geotriggers sent, by match id, with when they were sent, handled and opened.
 */
public interface SentNotificationStore {
    void addSentNotification(FilterableNotification notification, long time);

    void addSentGeotrigger(Geotrigger geotrigger, long time);

    void setHandled(String matchId, long time);

    void setOpened(String matchId, long time);

    Optional<SentNotification> find(String matchId);

    void clear();
}
