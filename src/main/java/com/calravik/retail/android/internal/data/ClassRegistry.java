package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.util.Optional;

/**
 * The app as the SDK sees it: its services extending the SDK's hooks, and its device and platform names.
 */
public interface ClassRegistry {
    /** The one service of the app that extends baseClass; absent when there is none or more than one. */
    Optional<Class<?>> findImplementation(Class<?> baseClass);

    String getAppName();

    String getAppVersion();

    String getOsName();

    String getOsVersion();

    String getPlatform();

    String getPlatformVersion();

    String getManufacturer();

    String getModel();

    /**
     * Each has* method tells whether the app provides that hook, as findImplementation looks up
     * services.
     */
    boolean hasNotificationFilter();

    boolean hasAppIcon();

    boolean hasGeotriggerHandler();
}
