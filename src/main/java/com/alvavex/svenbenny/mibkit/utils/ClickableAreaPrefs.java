/*
 * Stores a trigger action's name, value and read counter in one private preferences file, using
 * static accessors that share a single reader and editor. init has to run before any other method,
 * because every getter and setter uses the static fields it fills. Each write commits immediately.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ClickableAreaPrefs {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static final String tag = ClickableAreaPrefs.class.getSimpleName();

    // this class is static, so it shouldn't be instantiated
    private ClickableAreaPrefs(){}

    /**
     * Only the first call opens the file, which is named after the simple class name. Later calls
     * ignore their context, so the file and editor stay bound to the first one.
     */
    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public static void setTriggerActionName(String name) {
        editor.putString("clickable_area_trigger_action_name", name);
        editor.commit();
    }

    /**
     * Like the other getters, this returns its default when the key is absent or cleared: an empty
     * string here, and 0 for the read counter.
     */
    public static String  getTriggerActionName() {
        return prefs.getString("clickable_area_trigger_action_name", "");
    }

    public static void clearTriggerActionName() {
        editor.remove("clickable_area_trigger_action_name");
        editor.commit();
    }

    public static void setTriggerActionValue(String value) {
        editor.putString("clickable_area_trigger_action_value", value);
        editor.commit();
    }

    public static String getTriggerActionValue() {
        return prefs.getString("clickable_area_trigger_action_value", "");
    }

    public static void clearTriggerActionValue() {
        editor.remove("clickable_area_trigger_action_value");
        editor.commit();
    }

    public static void setTriggerActionRead(int value) {
        editor.putInt("clickable_area_trigger_action_read", value);
        editor.commit();
    }

    public static int getTriggerActionRead() {
        return prefs.getInt("clickable_area_trigger_action_read", 0);
    }

    public static void clearTriggerActionRead() {
        editor.remove("clickable_area_trigger_action_read");
        editor.commit();
    }

    /**
     * Removes every key in this file, including all three trigger entries.
     */
    public static void clearAll() {
        editor.clear();
        editor.commit();
    }
}
