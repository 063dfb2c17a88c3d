/*
 * Orders SceneStore objects by save time, newest first; both arguments are cast, so any other type
 * throws ClassCastException.
 */
package com.oblarel.sharepreferences;

import java.util.Comparator;

public class SceneStoreComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareSaveTime((SceneStore) lhs, (SceneStore) rhs);
    }

    public int compareSaveTime(SceneStore lhs, SceneStore rhs) {
        // Example: save times 100 and 200 return 1, placing the 200 entry ahead.
        if (lhs.getSaveTime() < rhs.getSaveTime()) {
            return 1;
        }
        if (lhs.getSaveTime() > rhs.getSaveTime()) {
            return -1;
        }
        return 0;
    }

}
