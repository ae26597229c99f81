/*
 * RxJava callback that passes each emitted value, cast to Long, to
 * FavoritesService.notifyFavoriteAdded along with the bundle captured at creation.
 */
package com.alvavex.svenbenny.applib.services;

import android.os.Bundle;

final class BookmarkAddedAction implements rx.functions.Action1 {
	private final FavoritesService service;
	private final Bundle bundle;

	private BookmarkAddedAction(FavoritesService the_service, Bundle the_bundle) {
		this.service = the_service;
		this.bundle = the_bundle;
	}

	public static rx.functions.Action1 create(FavoritesService the_service, Bundle the_bundle) {
		return new BookmarkAddedAction(the_service, the_bundle);
	}

	@Override
    public void call(Object o) {
        // An emission that is not a Long throws ClassCastException here.
        this.service.notifyFavoriteAdded(this.bundle, (Long) o);
    }
}
