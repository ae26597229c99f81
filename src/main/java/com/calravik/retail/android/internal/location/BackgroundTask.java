/*
 * Work that a TaskQueue runs off the main thread, one task at a time.
 */
package com.calravik.retail.android.internal.location;

public interface BackgroundTask {
    void execute();
}
