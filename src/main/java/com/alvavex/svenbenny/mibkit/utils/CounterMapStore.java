package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;

public class CounterMapStore {

    private static CounterMapStore instance;
    private HashMap<String, Integer> counts = null;
    private int counter = 0;

    // constructor is closed so we can make sure to have only one instance
    private CounterMapStore() {
        // make sure counts map is initialized
        counts = new HashMap<>();
    }

    public static CounterMapStore getInstance() {
        if (instance == null) {
            instance = new CounterMapStore();
        }

        return instance;
    }

    public HashMap<String, Integer> getCounts() {
        return counts;
    }

    public void putCount(String counterId, int value) {
        counts.put(counterId, value);
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
