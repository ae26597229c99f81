/*
 * A single shared RxJava Action1 with no state that casts each received value to Throwable and
 * hands it to a static method of WhiteLabelActivity.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

final class ErrorReportAction implements Action1 {
    private static final ErrorReportAction INSTANCE = new ErrorReportAction();

    private ErrorReportAction() {
    }

    public static Action1 getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(Object o) {
        WhiteLabelActivity.access$4900((Throwable) o);
    }
}
