package com.oblarel.sharepreferences;

import java.util.Comparator;

public class SceneStoreComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareSaveTime((SceneStore) obj1, (SceneStore) obj2);
    }

    /**
     * Orders by save time, descending: a later save time sorts first.
     */
    public int compareSaveTime(SceneStore obj1, SceneStore obj2) {
        if (obj1.getSaveTime() < obj2.getSaveTime()) {
            return 1;
        }
        if (obj1.getSaveTime() > obj2.getSaveTime()) {
            return -1;
        }
        return 0;
    }

}
