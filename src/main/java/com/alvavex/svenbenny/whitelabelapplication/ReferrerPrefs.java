/*
 * Keeps a single referrer name in a private preferences file named after the class, through static
 * fields shared by the whole process.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerPrefs {

    private ReferrerPrefs() {

    }

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static final String tag = ReferrerPrefs.class.getSimpleName();

    /**
     * init must run before any other method, since they use prefs and editor directly; only the
     * first call's context is used.
     */
    public static void init(Context context) {
        if(prefs == null) {
            prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }


    /**
     * commit writes synchronously before returning.
     */
    public static void setReferrerName(String referrerName) {
        editor.putString("referrer_name", referrerName);
        editor.commit();
    }

    public static String getReferrerName() {
        return prefs.getString("referrer_name", "");
    }

    public static void removeReferrerName () {
        editor.remove("referrer_name");
        editor.commit();
    }

    public static void clearAll () {
        editor.clear();
        editor.commit();
    }
}
