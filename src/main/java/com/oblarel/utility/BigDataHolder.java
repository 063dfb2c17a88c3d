package com.oblarel.utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands large data from one screen to the next by key, where an intent extra would be too big.
 * Values are held weakly, so they live only while the sender still references them.
 */
public class BigDataHolder {

    private static BigDataHolder instance;

    private final Map<String, WeakReference<Object>> data = new HashMap<String, WeakReference<Object>>();

    public static synchronized BigDataHolder getInstance() {
        if (instance == null) {
            instance = new BigDataHolder();
        }
        return instance;
    }

    public synchronized void put(String key, Object value) {
        data.put(key, new WeakReference<Object>(value));
    }

    public synchronized Object get(String key) {
        WeakReference<Object> reference = data.get(key);
        return reference == null ? null : reference.get();
    }

    public synchronized void clear(String key) {
        data.remove(key);
    }
}
