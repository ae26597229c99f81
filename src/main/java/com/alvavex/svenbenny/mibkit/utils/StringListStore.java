/*
 * Keeps one process-wide list of strings behind a lazily created singleton. getItems hands out the
 * live list, so changes made through it show up in the store.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;

public class StringListStore {

    private ArrayList<String> items = null;

    private static StringListStore instance;

    private StringListStore() {
        items = new ArrayList<>();
    }

    public static StringListStore getInstance() {
        if (instance == null) {
            instance = new StringListStore();
        }

        return instance;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void addItem(String item) {
        items.add(item);
    }
}
