package com.oblarel.sharepreferences;

import java.io.Serializable;

/**
 * A scene description the user typed for a hidden location, kept in the scene history.
 */
public class SceneStore implements Serializable {
    private String storeValue;
    private long saveTime;

    /**
     * The history key of this scene, which is its text.
     */
    public String getId() {
        return storeValue;
    }

    public String getStoreValue() {
        return storeValue;
    }

    public void setStoreValue(String storeValue) {
        this.storeValue = storeValue;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }
}
