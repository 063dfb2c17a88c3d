package com.oblarel.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.oblarel.CrashApplication;

/**
 * Base of the app's preference stores: one preference file per subclass, opened on first use.
 * Each file records the app version code it was written by; on opening, onVersionChanged gets
 * that stored code (-1 for a new file) so the subclass can drop stale values.
 */
public abstract class PreferencesWriter {

    private static final String KEY_VERSION = "preferences_version_code";

    private SharedPreferences preferences;

    protected abstract String getPreferenceName();

    protected abstract void onVersionChanged(int aVersionCode);

    private synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = CrashApplication.getContext()
                    .getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
            onVersionChanged(preferences.getInt(KEY_VERSION, -1));
        }
        return preferences;
    }

    public void saveVersion(int versionCode) {
        writeInt(KEY_VERSION, versionCode);
    }

    public boolean hasKey(String key) {
        return getPreferences().contains(key);
    }

    public void clearAll() {
        getPreferences().edit().clear().apply();
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public int readInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public void writeInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public long readLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public void writeLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public String readString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void writeString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Reads a value stored as JSON, as an object of the same class as defaultValue, or
     * defaultValue when nothing is stored.
     */
    protected Object readValue(String key, Object defaultValue) {
        String json = readString(key, null);
        if (json == null) {
            return defaultValue;
        }
        if (defaultValue == null) {
            return JSON.parse(json);
        }
        return JSON.parseObject(json, defaultValue.getClass());
    }

    protected String serializeToJson(Object value) {
        return JSON.toJSONString(value);
    }
}
