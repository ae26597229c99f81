/*
 * Fans out activity lifecycle callbacks and analytics events to a list of AnalyticsListener
 * trackers held by one shared instance. Creating that instance registers it with the default
 * greenrobot EventBus. Each posted AnalyticsEvent then reaches onEventBackgroundThread and is
 * handed to every listener's trackEvent. A listener gets only the callbacks and events that arrive
 * after it is added through addListeners, and listeners are called in the order they were added.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.greenrobot.event.EventBus;

public class AnalyticsDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * dispatcher.
     */
    private static volatile AnalyticsDispatcher instance;

    private List<AnalyticsListener> listeners = new ArrayList<AnalyticsListener>();

    public static synchronized AnalyticsDispatcher getInstance() {
        if (instance == null) {
            synchronized (AnalyticsDispatcher.class) {
                if (instance == null) {
                    instance = new AnalyticsDispatcher();
                }
            }
        }

        return instance;
    }

    private AnalyticsDispatcher() {
        // Registration happens in the only constructor, so events reach the dispatcher as soon as
        // it is first obtained.
        EventBus.getDefault().register(this);
    }

    public void addListeners(Collection<AnalyticsListener> aListeners) {
        // Appends without removing duplicates; a tracker added twice receives every callback and
        // every event twice.
        listeners.addAll(aListeners);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refuses copies so the dispatcher stays single.
        throw new CloneNotSupportedException("Class is singleton");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The size is read once, so a listener appended during this loop is not called until the
        // next callback; every other callback below loops the same way.
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onActivityDestroyed(activity);
        }
    }

    /**
     * EventBus invokes this by its name on a background thread, so each tracker's trackEvent runs
     * off the main thread.
     */
    public void onEventBackgroundThread(AnalyticsEvent aEvent){
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).trackEvent(aEvent);
        }
    }
}
