package com.oblarel.gallery;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells worker threads whether they may go on reading the gallery. A screen allows its worker
 * before starting it and cancels it when the screen goes away.
 */
public class BitmapManager {

    private static BitmapManager instance;

    private final Map<Thread, Boolean> allowed = new WeakHashMap<Thread, Boolean>();

    public static synchronized BitmapManager getInstance() {
        if (instance == null) {
            instance = new BitmapManager();
        }
        return instance;
    }

    public synchronized void allowThreadDecoding(Thread thread) {
        allowed.put(thread, Boolean.TRUE);
    }

    public synchronized void cancelThreadDecoding(Thread thread) {
        allowed.put(thread, Boolean.FALSE);
    }

    /**
     * False only for a thread that has been cancelled; threads never registered may decode.
     */
    public synchronized boolean canThreadDecoding(Thread thread) {
        Boolean state = allowed.get(thread);
        return state == null || state;
    }
}
