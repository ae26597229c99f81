package com.calravik.retail.android.internal.model.response;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The answer to storeEventsAndLoadNotifications; data is there when it succeeded.
 */
public final class NotificationsResult extends ApiResponse {
    private Optional<NotificationsResponse> data = Absent.instance();

    public Optional<NotificationsResponse> getData() {
        return data;
    }
}
