/*
 * Wraps the "offline_route" store as a lazily created singleton: one fixed key for offline route
 * data, plus pass-through helpers that expose the inherited string, value and JSON methods to
 * callers with any key.
 */
package com.oblarel.sharepreferences;

public class OfflineRoutePreference extends PreferencesWriter {
    private static OfflineRoutePreference instance;

    public static OfflineRoutePreference getInstance() {
        if (instance == null) {
            synchronized (ChannelPreference.class) {
                if (instance == null) {
                    instance = new OfflineRoutePreference();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "offline_route";
    }

    @Override
    protected void onVersionChanged(int aVersionCode) {

    }

    public void setOfflinesKeyData(final String offlines) {
        writeString("key_offlines_key", offlines);
    }

    public String getOfflinesKeyData() {
        // Falls back to "[]" for an absent key, unlike getString below, which passes null.
        return readString("key_offlines_key", "[]");
    }


    public String getString(String key){
        return readString(key, null);
    }


    public void putString(String key, String value){
        writeString(key, value);
    }

    /**
     * Same as putString: both call writeString with the same arguments.
     */
    public void putValue(String key, String value){
        writeString(key, value);
    }

    public String toJson(Object obj){
        return serializeToJson(obj);
    }

    public Object getValue(String key, String deflt){
        return readValue(key, deflt);
    }
}
