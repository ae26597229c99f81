package com.calravik.retail.android.internal.data;

import java.util.Date;
import java.util.Map;

/**
 * Keeps events until they are sent to the server.
 */
public interface EventTracker {
    /**
     * data holds the event's extra attributes as string pairs; time is given by the caller.
     */
    void track(String userId, String type, Date time, Map<String, String> data);
}
