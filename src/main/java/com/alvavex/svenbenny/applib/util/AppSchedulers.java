/*
 * Gives callers the RxAndroid main-thread scheduler from one place.
 */
package com.alvavex.svenbenny.applib.util;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public class AppSchedulers {

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
