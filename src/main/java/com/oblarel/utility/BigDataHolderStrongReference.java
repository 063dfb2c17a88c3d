/*
 * A lazily created map from key to value, shared across the process; values stay strongly
 * reachable until clear removes their key, and every call locks the single instance.
 */
package com.oblarel.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Like BigDataHolder, but keeps its values until the receiving screen clears them.
 */
public class BigDataHolderStrongReference {

    private static BigDataHolderStrongReference instance;

    private final Map<String, Object> data = new HashMap<String, Object>();

    public static synchronized BigDataHolderStrongReference getInstance() {
        if (instance == null) {
            instance = new BigDataHolderStrongReference();
        }
        return instance;
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object get(String key) {
        // Null means either no such key or a key stored with null.
        return data.get(key);
    }

    public synchronized void clear(String key) {
        data.remove(key);
    }
}
