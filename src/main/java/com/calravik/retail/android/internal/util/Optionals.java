/*
 * Hands out the empty Optional, which is the shared Absent instance cast to the asked type.
 */
package com.calravik.retail.android.internal.util;

public final class Optionals {

    private Optionals() {
    }

    public static <T> Optional<T> empty() {
        return Absent.instance();
    }
}
