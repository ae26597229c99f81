package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.model.GeoPoint;

/**
 * Handles a location check's result before matching; the callback tells whether the location status changed.
 */
public interface LocationWaiter {
    interface Callback {
        void onComplete(boolean statusTransition);
    }

    void processMissingLocation(Callback callback);

    void processLocation(GeoPoint point, Callback callback);
}
