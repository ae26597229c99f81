package com.alvavex.svenbenny.applib.services;

import rx.c.f;

final class NonNegativeLongMapper implements f {
	private static final f instance = new NonNegativeLongMapper();

	private NonNegativeLongMapper() {}

	public static f getInstance() {
		return instance;
	}

	@Override
    public Object call(Object o) {
        long value = ((Long) o).longValue();
        return value >= 0l;
    }
}
