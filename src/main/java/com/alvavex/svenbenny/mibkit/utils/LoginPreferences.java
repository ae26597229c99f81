/*
 * Wraps a private preferences file holding a session token and its key, three boolean flags and a
 * cached device id. Every setter commits at once. The string getters return null when the key is
 * absent, so callers can tell an unset value from a stored empty one, while the flags read false
 * when unset.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class LoginPreferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    /**
     * Each instance opens the same named file, so separate instances see each other's committed
     * values.
     */
    public LoginPreferences(Context context) {
        prefs = context.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    public void setSessionToken(String sessionToken) {
        editor.putString("sessionToken", sessionToken);
        editor.commit();
    }

    public String getSessionToken() {
        if (prefs.contains("sessionToken")) {
            return prefs.getString("sessionToken", "");
        }
        return null;
    }

    public void clearSessionToken() {
        // Commits only when the key exists, so clearing an unset token writes nothing.
        if (prefs.contains("sessionToken")) {
            editor.remove("sessionToken");
            editor.commit();
        }
    }

    public void setSessionTokenKey(String sessionTokenKey) {
        editor.putString("sessionTokenKey", sessionTokenKey);
        editor.commit();
    }

    public String getSessionTokenKey() {
        if (prefs.contains("sessionTokenKey")) {
            return prefs.getString("sessionTokenKey", "");
        }
        return null;
    }

    public void clearSessionTokenKey() {
        if (prefs.contains("sessionTokenKey")) {
            editor.remove("sessionTokenKey");
            editor.commit();
        }
    }

    public void setExitLogin(boolean exitLogin) {
        editor.putBoolean("exitLogin", exitLogin);
        editor.commit();
    }

    /**
     * Reports false both when the flag was never set and when it was set to false.
     */
    public boolean isExitLogin() {
        if (prefs.contains("exitLogin")) {
            return prefs.getBoolean("exitLogin", false);
        }
        return false;
    }

    public void setRevokeIssues(boolean revokeIssues) {
        editor.putBoolean("revokeIssues", revokeIssues);
        editor.commit();
    }

    public boolean isRevokeIssues() {
        if (prefs.contains("revokeIssues")) {
            return prefs.getBoolean("revokeIssues", false);
        }
        return false;
    }

    public void setCancelDownloadingIssue(boolean cancelDownloadingIssue) {
        editor.putBoolean("cancelDownloadingIssue", cancelDownloadingIssue);
        editor.commit();
    }

    public boolean isCancelDownloadingIssue() {
        if (prefs.contains("cancelDownloadingIssue")) {
            return prefs.getBoolean("cancelDownloadingIssue", false);
        }
        return false;
    }

    /**
     * The device id is read from the file if present. Otherwise deviceId stays null, so the
     * platform ANDROID_ID is fetched, stored and returned, and later calls get the cached copy.
     */
    public String getDeviceId() {
        String deviceId = null;
        if (prefs.contains("deviceId")) {
            deviceId = prefs.getString("deviceId", "");
        }
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            editor.putString("deviceId", deviceId);
            editor.commit();
        }
        return deviceId;
    }
}
