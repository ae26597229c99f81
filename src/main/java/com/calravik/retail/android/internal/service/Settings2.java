/*
 * Reads and writes the SDK's persisted settings with one getter and setter per key. Nearly every
 * getter returns an Optional, so a caller has to handle an unset value itself. getProperties is
 * the exception and returns a plain Map. Some setters take a primitive and need a separate clear
 * method to remove the value; others take an Optional and can set an absent value directly.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Map;

/**
 * The SDK's stored settings. The matching reads: the public key as token, the last match timestamp (the last
 * time a notification or geotrigger was sent), the cooldown period (or its override) as app-level cooldown,
 * and the suspend interval, the seconds after the last match in which no location is requested.
 */
public interface Settings2 {
    Optional<Integer> getAccentColor();
    void setAccentColor(int value);
    Optional<String> getAdvertiserId();
    void setAdvertiserId(String value);
    Optional<Boolean> getAdvertiserOptOut();
    void setAdvertiserOptOut(boolean value);
    void clearAppInfo();
    Optional<String> getAppName();
    void setAppName(String value);
    Optional<String> getAppVersion();
    void setAppVersion(String value);
    Optional<Long> getBeaconNotificationVersion();
    /**
     * This setter takes an Optional, so the value can be set to absent as well as replaced. The
     * same holds for the beacon UUID, cooldown override, store-events and suspend interval
     * setters.
     */
    void setBeaconNotificationVersion(Optional<Long> value);
    void clearBeaconNotificationVersion();
    Optional<String> getBeaconUuid();
    void setBeaconUuid(Optional<String> value);
    Optional<Integer> getCooldownPeriod();
    /**
     * Even with a default, the result is still an Optional, so callers must handle an empty result
     * here too.
     */
    Optional<Integer> getCooldownPeriodOrDefault();
    void setCooldownPeriod(int value);
    void setCooldownPeriodOverride(Optional<Integer> value);
    Optional<Boolean> getCustomGeotriggerHandler();
    void setCustomGeotriggerHandler(boolean value);
    Optional<Boolean> getCustomNotificationHandler();
    void setCustomNotificationHandler(boolean value);
    Optional<String> getDeviceId();
    void setDeviceId(String value);
    Optional<String> getFramework();
    void setFramework(String value);
    Optional<String> getFrameworkVersion();
    void setFrameworkVersion(String value);
    Optional<String> getGcmToken();
    void setGcmToken(String value);
    Optional<String> getHardwareManufacturer();
    void setHardwareManufacturer(String value);
    Optional<String> getHardwareModel();
    void setHardwareModel(String value);
    Optional<Long> getLastMatchTimestamp();
    void setLastMatchTimestamp(long value);
    /**
     * Timestamp setters take a primitive long and cannot express absence, so each timestamp, and
     * the minimum update interval, has its own clear method.
     */
    void clearLastMatchTimestamp();
    Optional<Boolean> getLocationServicesEnabled();
    void setLocationServicesEnabled(boolean value);
    Optional<Long> getLocationTimestamp();
    void setLocationTimestamp(long value);
    void clearLocationTimestamp();
    Optional<Boolean> getNotificationFilter();
    void setNotificationFilter(boolean value);
    Optional<Integer> getNotificationsDistanceTrigger();
    void setNotificationsDistanceTrigger(int value);
    Optional<Boolean> getNotificationsForceUpdate();
    void setNotificationsForceUpdate(boolean value);
    Optional<GeoPoint> getNotificationsLocation();
    void setNotificationsLocation(GeoPoint value);
    Optional<Integer> getNotificationsMinimumUpdateInterval();
    void setNotificationsMinimumUpdateInterval(int value);
    void clearNotificationsMinimumUpdateInterval();
    Optional<Long> getNotificationsTimestamp();
    void setNotificationsTimestamp(long value);
    void clearNotificationsTimestamp();
    Optional<String> getPlatform();
    void setPlatform(String value);
    Optional<String> getPlatformVersion();
    void setPlatformVersion(String value);
    Optional<String> getPlotVersion();
    void setPlotVersion(String value);
    /**
     * Returned as a plain Map rather than an Optional; ServerSync sends it as uploadedProperties
     * on both of its server calls.
     */
    Map<String, String> getProperties();
    void clearProperties();
    void setProperty(String key, String value);
    Optional<String> getPublicKey();
    void setPublicKey(String value);
    Optional<Boolean> getServiceEnabled();
    void setServiceEnabled(boolean value);
    Optional<Integer> getSmallIcon();
    void setSmallIcon(int value);
    Optional<Boolean> getStoreEvents();
    void setStoreEvents(Optional<Boolean> value);
    Optional<Integer> getSuspendInterval();
    void setSuspendInterval(Optional<Integer> value);
    /**
     * Read-only here: neither the receiver-level nor the receipt-level cooldown has a setter in
     * this interface.
     */
    Optional<Integer> getReceiverLevelCooldown();
    Optional<Integer> getReceiptLevelCooldown();
}
