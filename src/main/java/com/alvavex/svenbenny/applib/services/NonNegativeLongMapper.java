/*
 * Shared stateless RxJava function that maps a Long to true when it is zero or greater, e.g. 0
 * gives true and -1 false.
 */
package com.alvavex.svenbenny.applib.services;

import rx.functions.Func1;

final class NonNegativeLongMapper implements Func1 {
	private static final Func1 instance = new NonNegativeLongMapper();

	private NonNegativeLongMapper() {}

	public static Func1 getInstance() {
		return instance;
	}

	@Override
    public Object call(Object o) {
        long value = ((Long) o).longValue();
        return value >= 0l;
    }
}
