/*
 * Shared stateless RxJava function that maps an Integer to true only when it is above zero, so 0
 * gives false and 1 true.
 */
package com.alvavex.svenbenny.applib.services;

import rx.functions.Func1;

final class PositiveIntMapper implements Func1 {
	private static final Func1 instance = new PositiveIntMapper();

	private PositiveIntMapper() {}

	public static Func1 getInstance() {
		return instance;
	}

	@Override
    public Object call(Object o) {
        return ((Integer) o).intValue() > 0;
    }
}
