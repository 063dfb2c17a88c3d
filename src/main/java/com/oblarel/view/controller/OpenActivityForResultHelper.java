/*
 * Holds a static string-keyed map of instances and per-instance integer-keyed listeners; only this
 * class can construct instances.
 */
package com.oblarel.view.controller;

import android.support.v4.util.ArrayMap;

public class OpenActivityForResultHelper {

    private static ArrayMap<String, OpenActivityForResultHelper> instances = new ArrayMap<>();
    private ArrayMap<Integer, ResultListener> resultListeners = new ArrayMap<>();

    private OpenActivityForResultHelper() {
    }

    public interface ResultListener {
    }
}
