package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import rx.functions.Action1;

/**
 * An action that logs any errors that occur while attempting to filter categories.
 */
final class CategoriesErrorLogger implements Action1 {
    private static final CategoriesErrorLogger INSTANCE = new CategoriesErrorLogger();

    private CategoriesErrorLogger() {
    }

    public static Action1 getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(Object o) {
        Logger.error(IssuePreviewFragment.TAG, "Unable to get categories", (Throwable) o);
    }
}
