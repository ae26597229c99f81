package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.TriggerHistory;
import com.calravik.retail.android.internal.data.ViewedStore;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What was sent, opened and triggered, kept while the service runs: the notifications and geotriggers sent,
 * by match id; the notifications opened since they were last sent; the last trigger of each cooldown group.
 */
public final class MemoryHistory implements SentNotificationStore, ViewedStore, TriggerHistory {
    private final Map<String, Sent> sent = new HashMap<String, Sent>();
    private final Set<String> viewed = new HashSet<String>();
    private final Map<String, Long> triggers = new HashMap<String, Long>();

    private static final class Sent {
        final String id;
        final String data;
        final long dateSent;
        long dateHandled;
        long dateOpened;

        Sent(String id, String data, long dateSent) {
            this.id = id;
            this.data = data;
            this.dateSent = dateSent;
        }
    }

    @Override
    public synchronized void addSentNotification(FilterableNotification notification, long time) {
        sent.put(notification.getMatchId(), new Sent(notification.getId(), notification.getData(), time));
        viewed.remove(notification.getId());
    }

    @Override
    public synchronized void addSentGeotrigger(Geotrigger geotrigger, long time) {
        sent.put(geotrigger.getMatchId(), new Sent(geotrigger.getId(), geotrigger.getData(), time));
    }

    @Override
    public synchronized void setHandled(String matchId, long time) {
        if (sent.containsKey(matchId)) {
            sent.get(matchId).dateHandled = time;
        }
    }

    @Override
    public synchronized void setOpened(String matchId, long time) {
        if (sent.containsKey(matchId)) {
            sent.get(matchId).dateOpened = time;
        }
    }

    @Override
    public synchronized Optional<SentNotification> find(String matchId) {
        Sent s = sent.get(matchId);
        if (s == null) {
            return Optionals.empty();
        }
        return new Present<SentNotification>(new SentNotification(s.id, matchId, s.data, s.dateSent, s.dateHandled, s.dateOpened));
    }

    @Override
    public synchronized void clear() {
        sent.clear();
        viewed.clear();
    }

    @Override
    public synchronized boolean wasViewed(String notificationId, Date now) {
        return viewed.contains(notificationId);
    }

    @Override
    public synchronized void markViewed(String notificationId, Date now) {
        viewed.add(notificationId);
    }

    @Override
    public synchronized Optional<Long> getLastTrigger(String cooldownId) {
        Long time = triggers.get(cooldownId);
        return time == null ? Optionals.<Long>empty() : new Present<Long>(time);
    }

    @Override
    public synchronized void record(String cooldownId, long time) {
        triggers.put(cooldownId, time);
    }
}
