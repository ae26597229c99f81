package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import rx.functions.Action1;

/**
 * An action that logs any errors that occur while loading categories.
 */
final class IssuesErrorLogger implements Action1 {
    private static final IssuesErrorLogger INSTANCE = new IssuesErrorLogger();

    private IssuesErrorLogger() {
    }

    public static Action1 getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(Object o) {
        Logger.error(IssuesFragment.TAG, "Unable to get categories", (Throwable) o);
    }
}
