/*
 * Stores a logout switch and a logout type in a private preferences file, committing each write
 * immediately. This class only writes the switch and reads back the type, which defaults to 0 when
 * absent.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LogoutPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    public LogoutPreferences(Context context) {
        prefs = context.getSharedPreferences("logoutPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    public void setLogoutEnabled(boolean enabled) {
        editor.putBoolean("logoutEnabled", enabled);
        editor.commit();
    }

    public void setLogoutType(int logoutType) {
        editor.putInt("logoutType", logoutType);
        editor.commit();
    }

    public int getLogoutType() {
        if (prefs.contains("logoutType")) {
            return prefs.getInt("logoutType", 0);
        }
        return 0;
    }
}
