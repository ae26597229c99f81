package com.alvavex.svenbenny.serviceplus;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: on the device Retrofit sees the Dalvik VM and hands enqueued calls' callbacks to the main thread;
 * on the JVM it runs them on OkHttp's thread. This gives the JVM platform the device's main-thread executor.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        // Posting to the main looper means Retrofit callbacks run only when a test idles that
        // looper, so a test sees them in the same order as on the device.
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Executor() {
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        };
    }
}
