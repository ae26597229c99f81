/*
 * Holds one mutable int shared across the process through a lazily created singleton; it starts at
 * 0 and changes only through setValue.
 */
package com.alvavex.svenbenny.mibkit.utils;

public class IntValueStore {

    private static IntValueStore instance;
    private int value = 0;

    private IntValueStore() {}

    public static IntValueStore getInstance() {
        if (instance == null) {
            instance = new IntValueStore();
        }

        return instance;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
