/*
 * One shared instance over a ConcurrentHashMap, so threads can put and get without extra locking.
 */
package com.calvotro.networkhelp.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Written by the screen, read by the channels' threads.
 */
public class AppDataCache {
    private static final AppDataCache INSTANCE = new AppDataCache();
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    public static AppDataCache getInstance() {
        return INSTANCE;
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        return (String) map.get(key);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public int getInt(String key) {
        // A key that was never put makes the unboxing throw NullPointerException, and a key
        // holding a String throws ClassCastException.
        return (Integer) map.get(key);
    }
}
