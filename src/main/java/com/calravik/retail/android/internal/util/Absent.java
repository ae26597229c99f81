package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * The missing value; there is one instance, so absent values are equal.
 */
public final class Absent<T> extends Optional<T> {
    private static final Absent<Object> INSTANCE = new Absent<Object>();

    private Absent() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Absent<T> instance() {
        return (Absent<T>) INSTANCE;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("absent");
    }
}
