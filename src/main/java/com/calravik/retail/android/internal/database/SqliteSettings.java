/*
 * Keeps SDK settings as text key/value rows in a SQLite "settings" table and free-form string
 * properties in a separate "properties" table, with both tables reached through the
 * DatabaseHelper. The constructor registers a migration that creates the tables. On an upgrade
 * from below version 5, that migration also copies the old SharedPreferences values into the
 * settings table and then clears them. Typed getters and setters turn values into text and back
 * through the private put and get helpers, and each helper opens the database and closes it in a
 * finally block. A missing key gives an empty Optional. Turning the service on or off is also
 * passed on to the ServiceStateHandler.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.core.ServiceStateHandler;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the {@link Settings2} interface that uses a plain Sqlite database for storage.
 */
public class SqliteSettings implements Settings2 {
    /**
     * Source of every SQLiteDatabase handle used here; each operation takes its own handle and
     * closes it before returning.
     */
    private final DatabaseHelper databaseProvider;
    /**
     * Told about every change made through setServiceEnabled, including the one made during the
     * legacy migration.
     */
    private final ServiceStateHandler serviceStateHandler;

    /**
     * context and legacyPreferencesName are not stored in fields; only the anonymous migration
     * captures them, and it uses them only on an upgrade from below version 5.
     */
    public SqliteSettings(DatabaseHelper databaseProvider, final ServiceStateHandler serviceStateHandler, final Context context, final String legacyPreferencesName) {
        this.databaseProvider = databaseProvider;
        this.serviceStateHandler = serviceStateHandler;

        // The migration is registered before this object performs any read or write, so the helper
        // knows about these tables from the moment the instance exists.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
               public final void create(SQLiteDatabase database) {
                   // Both tables are dropped before they are recreated, so calling create on a
                   // database that already has them discards every stored setting and property.
                   database.execSQL("DROP TABLE IF EXISTS settings;");
                   // Because key is the primary key, the replace call in putString overwrites an
                   // existing row for the same key instead of adding a second one.
                   database.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");

                   database.execSQL("DROP TABLE IF EXISTS properties;");
                   database.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);");
               }

            @Override
            public final void upgrade(SQLiteDatabase database, int version) {
                // Worked cases: version 3 rebuilds both tables and imports the legacy preferences;
                // version 8 rebuilds only the properties table and keeps the settings rows;
                // version 12 or higher changes nothing.
                if(version < 5) {
                    create(database);

                    // Runs after create, so the settings table exists; the imported values are
                    // written through this class's put helpers, which get their handle from
                    // databaseProvider rather than using the database argument.
                    migrateLegacyPreferences(context, legacyPreferencesName);
                } else if(version < 12) {
                    // Only the properties table is dropped and recreated on this path, which
                    // empties all properties while settings rows survive.
                    database.execSQL("DROP TABLE IF EXISTS properties;");
                    database.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);");
                }
            }
        });
    }

    /**
     * Reads the raw override row; getCooldownPeriodOrDefault uses it to decide whether the stored
     * cooldown period applies.
     */
    private Optional<Integer> getCooldownPeriodOverride() {
        return getInt("PLOT_COOLDOWN_PERIOD_OVERRIDE");
    }

    /**
     * Each legacy key is copied only when contains reports it, so a preference that was never set
     * stays absent rather than being stored as the default passed to the getter.
     */
    private void migrateLegacyPreferences(Context context, String legacyPreferencesName) {
        SharedPreferences legacy = context.getSharedPreferences(legacyPreferencesName, Context.MODE_MULTI_PROCESS);

        if(legacy.contains("PLOT_DEVICE_ID")) {
            setDeviceId(legacy.getString("PLOT_DEVICE_ID", null));
        }

        if(legacy.contains("PLOT_PUBLIC_KEY")) {
            setPublicKey(legacy.getString("PLOT_PUBLIC_KEY", null));
        }

        if(legacy.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
            setNotificationsTimestamp(legacy.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
        }

        if(legacy.contains("PLOT_LOCATION_TIMESTAMP")) {
            setLocationTimestamp(legacy.getLong("PLOT_LOCATION_TIMESTAMP", 0));
        }

        if(legacy.contains("PLOT_LOCATION_SERVICES_ENABLED")) {
            setLocationServicesEnabled(legacy.getBoolean("PLOT_LOCATION_SERVICES_ENABLED", false));
        }

        if(legacy.contains("PLOT_APP_NAME")) {
            setAppName(legacy.getString("PLOT_APP_NAME", null));
        }

        if(legacy.contains("PLOT_APP_VERSION")) {
            setAppVersion(legacy.getString("PLOT_APP_VERSION", null));
        }

        if(legacy.contains("PLOT_PLATFORM")) {
            setPlatform(legacy.getString("PLOT_PLATFORM", null));
        }

        if(legacy.contains("PLOT_PLATFORM_VERSION")) {
            setPlatformVersion(legacy.getString("PLOT_PLATFORM_VERSION", null));
        }

        if(legacy.contains("PLOT_HARDWARE_MANUFACTURER")) {
            setHardwareManufacturer(legacy.getString("PLOT_HARDWARE_MANUFACTURER", null));
        }

        if(legacy.contains("PLOT_HARDWARE_MODEL")) {
            setHardwareModel(legacy.getString("PLOT_HARDWARE_MODEL", null));
        }

        if(legacy.contains("PLOT_PLOT_VERSION")) {
            setPlotVersion(legacy.getString("PLOT_PLOT_VERSION", null));
        }

        if(legacy.contains("PLOT_COOLDOWN_PERIOD")) {
            setCooldownPeriod(legacy.getInt("PLOT_COOLDOWN_PERIOD", 0));
        }

        if(legacy.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
            setLastMatchTimestamp(legacy.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
        }

        // Both values are read before the preferences are cleared, because once edit.clear() is
        // applied the lookup would fall back to the default false.
        boolean containsServiceEnabled = legacy.contains("PLOT_SERVICE_ENABLED");
        boolean serviceEnabled = legacy.getBoolean("PLOT_SERVICE_ENABLED", false);

        //remove legacy preferences
        SharedPreferences.Editor edit = legacy.edit();
        // Clears every entry in the named preferences file, not only the keys copied above.
        edit.clear();
        edit.apply();

        // the service state is stored only after the legacy preferences were cleared
         if(containsServiceEnabled) {
             // setServiceEnabled also calls serviceStateHandler, so of all the migrated values,
             // the service state is the only one passed on outside this class.
             setServiceEnabled(serviceEnabled);
         }
    }

    /**
     * All numeric put helpers store the String.valueOf text; for example 52.5 is stored as "52.5"
     * and getDouble reads it back with Double.parseDouble.
     */
    private void putDouble(String key, double value) {
        putString(key, String.valueOf(value));
    }

    private void putFloat(String key, float value) {
        putString(key, String.valueOf(value));
    }

    private void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    private void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Stored as the literal text "true" or "false"; getBoolean treats any stored text other than
     * exactly "true" as false.
     */
    private void putBoolean(String key, boolean value) {
        putString(key, value ? "true" : "false");
    }

    /**
     * Every typed put ends here; a null value is stored as SQL NULL in a row that still exists, so
     * a later getString returns a Present wrapping null instead of an empty Optional.
     */
    private void putString(String key, String value) {
        SQLiteDatabase database = databaseProvider.openDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // replace inserts or overwrites by the primary key, so repeated writes to one key
            // leave a single row; the finally block closes the database even if the write throws.
            database.replace("settings", null, values);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the text of the single row for key, or an empty Optional when no row matches; the
     * primary key means there is at most one match.
     */
    private Optional<String> getString(String key) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query(
                    "settings",
                    new String[] { "value" },
                    "key = ?",
                    new String[] { key },
                    null,
                    null,
                    null);

            // When no row matches, control passes through the finally block and reaches the empty
            // return below.
            if(cursor.moveToFirst()) {
                return new Present<String>(cursor.getString(0));
            }
        } finally {
            // The nested try/finally still closes the database when cursor.close throws; the
            // cursor stays null if the query itself failed.
            try {
                if(cursor != null) {
                    cursor.close();
                }
            } finally {
                database.close();
            }
        }

        return Optionals.<String>empty();
    }

    /**
     * The stored text must parse as a long; text written by putDouble, such as "1.5", makes
     * Long.parseLong throw NumberFormatException.
     */
    private Optional<Long> getLong(String key) {
        Optional<String> value = getString(key);

        if(value.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<Long>(Long.parseLong(value.get()));
        }
    }

    /**
     * A missing row gives an empty Optional, while a row holding any text other than "true" gives
     * Present(false).
     */
    private Optional<Boolean> getBoolean(String key) {
        Optional<String> value = getString(key);

        if(value.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<Boolean>("true".equals(value.get()));
        }
    }

    /**
     * Throws NumberFormatException for text outside the int range, for example "3000000000".
     */
    private Optional<Integer> getInt(String key) {
        Optional<String> value = getString(key);

        if(value.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<Integer>(Integer.parseInt(value.get()));
        }
    }

    private Optional<Double> getDouble(String key) {
        Optional<String> value = getString(key);

        if(value.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<Double>(Double.parseDouble(value.get()));
        }
    }

    private Optional<Float> getFloat(String key) {
        Optional<String> value = getString(key);

        if(value.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<Float>(Float.parseFloat(value.get()));
        }
    }

    /**
     * Deleting a key with no row affects nothing, so clearing an unset value is harmless; after
     * removal the matching getter returns an empty Optional.
     */
    private void remove(String key) {
        SQLiteDatabase database = databaseProvider.openDatabase();

        try {
            database.delete(
                    "settings",
                    "key = ?",
                    new String[] { key });
        } finally {
            database.close();
        }
    }

    @Override
    public final Optional<Boolean> getAdvertiserOptOut() {
        return getBoolean("PLOT_ADVERTISER_OPT_OUT");
    }

    /**
     * Builds a new map from every row of the properties table, so an empty table gives an empty
     * map; column positions are looked up by name instead of relying on query order.
     */
    @Override
    public final Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query(
                    "properties",
                    new String[] { "property", "value" },
                    null,
                    null,
                    null,
                    null,
                    null);

            while(cursor.moveToNext()) {
                properties.put(
                        cursor.getString(cursor.getColumnIndex("property")),
                        cursor.getString(cursor.getColumnIndex("value")));
            }
        } finally {
            try {
                if(cursor != null) {
                    cursor.close();
                }
            } finally {
                database.close();
            }
        }

        return properties;
    }

    @Override
    public final Optional<Integer> getSmallIcon() {
        return getInt("PLOT_SMALL_ICON");
    }

    @Override
    public final Optional<Integer> getAccentColor() {
        return getInt("PLOT_ACCENT_COLOR");
    }

    /**
     * Returns whatever setGcmToken last stored under this key, or an empty Optional if it was
     * never set.
     */
    @Override
    public final Optional<String> getGcmToken() {
        return getString("PLOT_GCM_TOKEN");
    }

    @Override
    public final Optional<Boolean> getNotificationFilter() {
        return getBoolean("PLOT_NOTIFICATION_FILTER");
    }

    @Override
    public final Optional<Boolean> getCustomNotificationHandler() {
        return getBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER");
    }

    @Override
    public final Optional<Boolean> getCustomGeotriggerHandler() {
        return getBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
    }

    /**
     * Removes the same row that setBeaconNotificationVersion deletes when given an empty Optional.
     */
    @Override
    public final void clearBeaconNotificationVersion() {
        remove("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public final void clearNotificationsTimestamp() {
        remove("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public final void clearLocationTimestamp() {
        remove("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public final void clearLastMatchTimestamp() {
        remove("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override
    public final void clearNotificationsMinimumUpdateInterval() {
        remove("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    /**
     * A null where clause deletes every row of the properties table while leaving the settings
     * table untouched.
     */
    @Override
    public final void clearProperties() {
        SQLiteDatabase database = databaseProvider.openDatabase();

        try {
            database.delete(
                    "properties",
                    null,
                    null);
        } finally {
            database.close();
        }
    }

    /**
     * Removes only the device id, app name and app version; platform, hardware and framework rows
     * stay.
     */
    @Override
    public final void clearAppInfo() {
        remove("PLOT_DEVICE_ID");
        remove("PLOT_APP_NAME");
        remove("PLOT_APP_VERSION");
    }

    @Override
    public final Optional<Boolean> getNotificationsForceUpdate() {
        return getBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE");
    }

    @Override
    public final Optional<Boolean> getServiceEnabled() {
        return getBoolean("PLOT_SERVICE_ENABLED");
    }

    @Override
    public final void setNotificationsDistanceTrigger(int value) {
        putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", value);
    }

    @Override
    public final void setNotificationsTimestamp(long value) {
        putLong("PLOT_NOTIFICATIONS_TIMESTAMP", value);
    }

    /**
     * Writes three separate rows, each in its own open and close with no transaction;
     * getNotificationsLocation gives a point only when all three rows are present.
     */
    @Override
    public final void setNotificationsLocation(GeoPoint value) {
        putDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", value.getLatitude());
        putDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", value.getLongitude());
        putFloat("PLOT_NOTIFICATIONS_LOCATION_ACCURACY", value.getAccuracy());
    }

    /**
     * An empty Optional deletes the row, so getSuspendInterval then returns an empty Optional
     * instead of a stored value.
     */
    @Override
    public final void setSuspendInterval(Optional<Integer> value) {
        if(value.isEmpty()) {
            remove("PLOT_SUSPEND_INTERVAL");
        } else {
            putInt("PLOT_SUSPEND_INTERVAL", value.get());
        }
    }

    @Override
    public final void setDeviceId(String value) {
        putString("PLOT_DEVICE_ID", value);
    }

    /**
     * An empty string deletes the property instead of storing it; a null value is not equal to "",
     * so it goes down the replace path.
     */
    @Override
    public final void setProperty(String key, String value) {
        SQLiteDatabase database = databaseProvider.openDatabase();

        try {
            if("".equals(value)) {
                database.delete(
                        "properties",
                        "property = ?",
                        new String[] { key });
            } else {
                ContentValues values = new ContentValues();
                values.put("property", key);
                values.put("value", value);

                // The property name is the primary key, so setting an existing name overwrites its
                // value.
                database.replace("properties", null, values);
            }
        } finally {
            database.close();
        }
    }

    /**
     * The value is stored before the handler is called; if putBoolean throws, the handler is never
     * told about the change.
     */
    @Override
    public final void setServiceEnabled(boolean value) {
        putBoolean("PLOT_SERVICE_ENABLED", value);
        serviceStateHandler.setServiceEnabled(value);
    }

    @Override
    public final Optional<String> getDeviceId() {
        return getString("PLOT_DEVICE_ID");
    }

    @Override
    public final void setNotificationsMinimumUpdateInterval(int value) {
        putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", value);
    }

    @Override
    public final void setLocationTimestamp(long value) {
        putLong("PLOT_LOCATION_TIMESTAMP", value);
    }

    /**
     * Like the other Optional setters, this removes the row when given empty, so "unset" and
     * "false" can be told apart by getStoreEvents.
     */
    @Override
    public final void setStoreEvents(Optional<Boolean> value) {
        if(value.isEmpty()) {
            remove("PLOT_STORE_EVENTS");
        } else {
            putBoolean("PLOT_STORE_EVENTS", value.get());
        }
    }

    @Override
    public final void setPublicKey(String value) {
        putString("PLOT_PUBLIC_KEY", value);
    }

    @Override
    public final void setLocationServicesEnabled(boolean value) {
        putBoolean("PLOT_LOCATION_SERVICES_ENABLED", value);
    }

    @Override
    public final Optional<String> getPublicKey() {
        return getString("PLOT_PUBLIC_KEY");
    }

    @Override
    public final void setCooldownPeriod(int value) {
        putInt("PLOT_COOLDOWN_PERIOD", value);
    }

    @Override
    public final void setLastMatchTimestamp(long value) {
        putLong("PLOT_LAST_MATCH_TIMESTAMP", value);
    }

    @Override
    public final void setCooldownPeriodOverride(Optional<Integer> value) {
        if(value.isEmpty()) {
            remove("PLOT_COOLDOWN_PERIOD_OVERRIDE");
        } else {
            putInt("PLOT_COOLDOWN_PERIOD_OVERRIDE", value.get());
        }
    }

    @Override
    public final void setAppName(String value) {
        putString("PLOT_APP_NAME", value);
    }

    @Override
    public final void setAdvertiserOptOut(boolean value) {
        putBoolean("PLOT_ADVERTISER_OPT_OUT", value);
    }

    @Override
    public final Optional<Long> getNotificationsTimestamp() {
        return getLong("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override
    public final void setSmallIcon(int value) {
        putInt("PLOT_SMALL_ICON", value);
    }

    /**
     * Storing Optional.empty here and calling clearBeaconNotificationVersion have the same effect.
     */
    @Override
    public final void setBeaconNotificationVersion(Optional<Long> value) {
        if(value.isEmpty()) {
            remove("PLOT_BEACON_NOTIFICATION_VERSION");
        } else {
            putLong("PLOT_BEACON_NOTIFICATION_VERSION", value.get());
        }
    }

    @Override
    public final void setAppVersion(String value) {
        putString("PLOT_APP_VERSION", value);
    }

    @Override
    public final void setNotificationFilter(boolean value) {
        putBoolean("PLOT_NOTIFICATION_FILTER", value);
    }

    /**
     * Example: with latitude "52.1", longitude "4.3" and accuracy "10.0" stored, the result is a
     * GeoPoint(52.1, 4.3, 10.0); if any one of the three rows is missing, the result is empty.
     */
    @Override
    public final Optional<GeoPoint> getNotificationsLocation() {
        Optional<Double> latitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Optional<Double> longitude = getDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");
        Optional<Float> accuracy = getFloat("PLOT_NOTIFICATIONS_LOCATION_ACCURACY");

        if(latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
            return Optionals.empty();
        } else {
            return new Present<GeoPoint>(new GeoPoint(latitude.get(), longitude.get(), accuracy.get()));
        }
    }

    @Override
    public final void setAccentColor(int value) {
        putInt("PLOT_ACCENT_COLOR", value);
    }

    @Override
    public final void setBeaconUuid(Optional<String> value) {
        if(value.isEmpty()) {
            remove("PLOT_BEACON_UUID");
        } else {
            putString("PLOT_BEACON_UUID", value.get());
        }
    }

    @Override
    public final void setPlatform(String value) {
        putString("PLOT_PLATFORM", value);
    }

    @Override
    public final void setCustomNotificationHandler(boolean value) {
        putBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER", value);
    }

    @Override
    public final Optional<Integer> getNotificationsDistanceTrigger() {
        return getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER");
    }

    @Override
    public final void setPlatformVersion(String value) {
        putString("PLOT_PLATFORM_VERSION", value);
    }

    @Override
    public final void setCustomGeotriggerHandler(boolean value) {
        putBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER", value);
    }

    @Override
    public final Optional<Integer> getSuspendInterval() {
        return getInt("PLOT_SUSPEND_INTERVAL");
    }

    @Override
    public final void setFramework(String value) {
        putString("PLOT_FRAMEWORK", value);
    }

    @Override
    public final void setNotificationsForceUpdate(boolean value) {
        putBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE", value);
    }

    @Override
    public final Optional<Boolean> getStoreEvents() {
        return getBoolean("PLOT_STORE_EVENTS");
    }

    @Override
    public final void setFrameworkVersion(String value) {
        putString("PLOT_FRAMEWORK_VERSION", value);
    }

    @Override
    public final Optional<Integer> getNotificationsMinimumUpdateInterval() {
        return getInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
    }

    @Override
    public final void setHardwareManufacturer(String value) {
        putString("PLOT_HARDWARE_MANUFACTURER", value);
    }

    @Override
    public final Optional<Long> getLocationTimestamp() {
        return getLong("PLOT_LOCATION_TIMESTAMP");
    }

    @Override
    public final void setHardwareModel(String value) {
        putString("PLOT_HARDWARE_MODEL", value);
    }

    @Override
    public final Optional<Boolean> getLocationServicesEnabled() {
        return getBoolean("PLOT_LOCATION_SERVICES_ENABLED");
    }

    @Override
    public final void setPlotVersion(String value) {
        putString("PLOT_PLOT_VERSION", value);
    }

    @Override
    public final Optional<String> getAppName() {
        return getString("PLOT_APP_NAME");
    }

    @Override
    public final void setAdvertiserId(String value) {
        putString("PLOT_ADVERTISER_ID", value);
    }

    @Override
    public final Optional<String> getAppVersion() {
        return getString("PLOT_APP_VERSION");
    }

    @Override
    public final void setGcmToken(String value) {
        putString("PLOT_GCM_TOKEN", value);
    }

    @Override
    public final Optional<String> getPlatform() {
        return getString("PLOT_PLATFORM");
    }

    @Override
    public final Optional<String> getPlatformVersion() {
        return getString("PLOT_PLATFORM_VERSION");
    }

    @Override
    public final Optional<String> getFramework() {
        return getString("PLOT_FRAMEWORK");
    }

    @Override
    public final Optional<String> getFrameworkVersion() {
        return getString("PLOT_FRAMEWORK_VERSION");
    }

    @Override
    public final Optional<String> getHardwareManufacturer() {
        return getString("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override
    public final Optional<String> getHardwareModel() {
        return getString("PLOT_HARDWARE_MODEL");
    }

    @Override
    public final Optional<String> getPlotVersion() {
        return getString("PLOT_PLOT_VERSION");
    }

    @Override
    public final Optional<Integer> getCooldownPeriod() {
        return getInt("PLOT_COOLDOWN_PERIOD");
    }

    /**
     * The override row is checked first and returned whenever it is not equal to
     * Optionals.empty(). For example, with override 30 and period 120 stored, the result is 30.
     * With no override row, the stored cooldown period is returned, which may itself be empty.
     */
    @Override
    public final Optional<Integer> getCooldownPeriodOrDefault() {
        Optional<Integer> cooldownPeriodOverride = getCooldownPeriodOverride();

        if(cooldownPeriodOverride.equals(Optionals.empty())) {
            return getCooldownPeriod();
        } else {
            return cooldownPeriodOverride;
        }
    }

    @Override
    public final Optional<Long> getLastMatchTimestamp() {
        return getLong("PLOT_LAST_MATCH_TIMESTAMP");
    }

    /**
     * Parsed with Long.parseLong, so the stored text must be what putLong wrote through
     * setBeaconNotificationVersion.
     */
    @Override
    public final Optional<Long> getBeaconNotificationVersion() {
        return getLong("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    @Override
    public final Optional<String> getBeaconUuid() {
        return getString("PLOT_BEACON_UUID");
    }

    @Override
    public final Optional<String> getAdvertiserId() {
        return getString("PLOT_ADVERTISER_ID");
    }

    /**
     * No setter in this class writes these keys; the getters read whatever row exists under each
     * key, through the same int parsing as getInt.
     */
    @Override
    public final Optional<Integer> getReceiverLevelCooldown() {
        return getInt("PLOT_RECEIVER_LEVEL_COOLDOWN");
    }

    @Override
    public final Optional<Integer> getReceiptLevelCooldown() {
        return getInt("PLOT_RECEIPT_LEVEL_COOLDOWN");
    }
}
