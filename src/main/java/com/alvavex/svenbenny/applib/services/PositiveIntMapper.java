package com.alvavex.svenbenny.applib.services;

import rx.c.f;

final class PositiveIntMapper implements f {
	private static final f instance = new PositiveIntMapper();

	private PositiveIntMapper() {}

	public static f getInstance() {
		return instance;
	}

	@Override
    public Object call(Object o) {
        return ((Integer) o).intValue() > 0;
    }
}
