package com.calravik.retail.android.internal.util;

/**
 * A value that may be missing: either {@link Present} or {@link Absent}.
 */
public abstract class Optional<T> {

    public abstract boolean isEmpty();

    public abstract T get();

    public final T orElse(T other) {
        return isEmpty() ? other : get();
    }
}
