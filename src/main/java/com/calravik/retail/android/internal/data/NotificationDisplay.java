package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationDisplay {
    /** Shows the notification; a tap opens its landing page or app link when those flags are set. */
    void display(FilterableNotification notification, boolean landingPage, boolean applink);

    /**
     * Withdraws all shown notifications at once; there is no per-notification cancel.
     */
    void cancelAll();
}
