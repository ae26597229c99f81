// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: it reports nothing and keeps the keys it is given.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> keys = new HashMap<String, String>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static Map<String, String> getKeys() {
        return keys;
    }
}
