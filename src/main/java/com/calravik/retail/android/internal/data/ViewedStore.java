/*
 * Tracks opened notifications by their id; each check and each mark also takes the caller's
 * current date.
 */
package com.calravik.retail.android.internal.data;

import java.util.Date;

/**
 * Which notifications were opened.
 */
public interface ViewedStore {
    boolean wasViewed(String notificationId, Date now);

    void markViewed(String notificationId, Date now);

    void clear();
}
