/*
 * An RxJava Action1 bound to one WhiteLabelActivity. Each received value is cast to Boolean and
 * passed to the activity's initCrashlytics, so a non-Boolean value throws ClassCastException.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

final class ActivityToggleAction implements Action1 {
    private final WhiteLabelActivity activity;

    private ActivityToggleAction(WhiteLabelActivity activity) {
        this.activity = activity;
    }

    public static Action1 create(WhiteLabelActivity whiteLabelActivity) {
        return new ActivityToggleAction(whiteLabelActivity);
    }

    @Override
    public void call(Object t) {
        activity.initCrashlytics((Boolean) t);
    }
}
