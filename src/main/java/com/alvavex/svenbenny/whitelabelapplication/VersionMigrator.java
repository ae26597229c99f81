/*
 * Runs upgrade work at startup by comparing an app version stored in private SharedPreferences
 * with the version this build writes. A first launch, or any stored version below 5.4.0, schedules
 * a ResetDownloadMarkersTask on the my_issues folder in external downloads. The stored value is
 * then set to 7.1.3, so later launches return early.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class VersionMigrator {

    private final static String VERSION_PREFERENCES_KEY = "svenbenny_update_prefs";
    private final static String APP_VERSION_KEY = "svenbenny_version";
    private final static String INITIAL_VERSION = "0.0.0";
    private final static String WHITE_LABEL_VERSION = "7.1.3";
    private final static Version CURRENT_VERSION = new Version(5, 4, 0);

    static void runVersionMigration(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(VERSION_PREFERENCES_KEY, Context.MODE_PRIVATE);

        // if the stored version is the current one there is nothing to do.
        // if nothing is stored yet, initialize prefs and migrate.
        String versionString = prefs.getString(APP_VERSION_KEY, null);
        if (versionString == null) {
            // On first run the new version is written at once and 0.0.0 is assumed, which is below
            // 5.4.0 and so triggers the reset.
            prefs.edit().putString(APP_VERSION_KEY, WHITE_LABEL_VERSION).apply();
            versionString = INITIAL_VERSION;
        } else if (versionString.equals(WHITE_LABEL_VERSION)) {
            return;
        }

        Version installedVersion = new Version(versionString);
        // A stored 5.3.9 compares as -1 against 5.4.0 at the minor part, so markers are reset; a
        // stored 6.0.0 compares as 1, and only the version is rewritten.
        if (installedVersion.compareVersion(CURRENT_VERSION) < 0) {
            File downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDirectory == null) {
                // Without external storage the method returns before writing the version, so a
                // later launch repeats the check; on first run the version was already stored
                // above.
                return;
            }
            ResetDownloadMarkersTask downloadMarkersTask = new ResetDownloadMarkersTask(downloadDirectory.getAbsolutePath() + File.separator + "my_issues");
            downloadMarkersTask.execute();
        }
        // in any case - store the new version
        prefs.edit().putString(APP_VERSION_KEY, WHITE_LABEL_VERSION).apply();
    }

    static class Version implements Comparable {
        public int major;
        public int minor;
        public int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Expects at least three dot-separated integers. Fewer parts or non-numeric text throws,
         * and any parts after the third are ignored.
         */
        public Version(String versionString) {
            String[] versionParts = versionString.split("\\.");
            this.major = Integer.valueOf(versionParts[0]);
            this.minor = Integer.valueOf(versionParts[1]);
            this.patch = Integer.valueOf(versionParts[2]);
        }

        public int compareVersion(Version other) {
            if (this.major != other.major) {
                return this.major < other.major ? -1 : 1;
            } else if (this.minor != other.minor) {
                return this.minor < other.minor ? -1 : 1;
            } else if (this.patch != other.patch) {
                return this.patch < other.patch ? -1 : 1;
            } else {
                return 0;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compareTo(Object o) {
            Version otherVersion = (Version) o;
            return this.compareVersion(otherVersion);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Version version = (Version) o;

            return this.patch == version.patch && this.major == version.major && this.minor == version.minor;
        }
    }

}
