/*
 * A callback without arguments or result, called when some work has finished.
 */
package com.calravik.retail.android.internal.util;

public interface Completion {
    void complete();
}
