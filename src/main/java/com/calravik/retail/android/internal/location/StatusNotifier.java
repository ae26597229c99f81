package com.calravik.retail.android.internal.location;

/**
 * Told when a location was acquired again, or could not be acquired.
 */
public interface StatusNotifier {
    int ACQUIRED = 1;
    int FAILED = 2;

    void notifyStatus(int status);
}
