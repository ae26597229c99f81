/*
 * Holds a value that is there, possibly null, and is equal to any other Present with an equal
 * value.
 */
package com.calravik.retail.android.internal.util;

public final class Present<T> extends Optional<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Two null values count as equal, and a Present is never equal to an Absent.
        return o instanceof Present && (value == null ? ((Present<?>) o).value == null : value.equals(((Present<?>) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
