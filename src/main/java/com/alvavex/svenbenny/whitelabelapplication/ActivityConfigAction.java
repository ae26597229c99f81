/*
 * Adapts a WhiteLabelActivity and an AppConfig into an RxJava Action1. Each call casts the
 * received value to Boolean and passes it, with the stored config, to the activity's
 * initAnalytics.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import rx.functions.Action1;

final class ActivityConfigAction implements Action1 {
    private final WhiteLabelActivity activity;
    private final AppConfig config;

    private ActivityConfigAction(WhiteLabelActivity activity, AppConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public static Action1 create(WhiteLabelActivity whiteLabelActivity, AppConfig config) {
        return new ActivityConfigAction(whiteLabelActivity, config);
    }

    @Override
    public void call(Object t) {
        activity.initAnalytics(config, (Boolean) t);
    }
}
