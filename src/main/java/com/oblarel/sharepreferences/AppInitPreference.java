/*
 * Keeps two app-start flags, reward and print-trip, as booleans in the "appInit" store through the
 * inherited PreferencesWriter readers and writers; getInstance creates one instance lazily, taking
 * the class lock only while none exists yet.
 */
package com.oblarel.sharepreferences;

public class AppInitPreference extends PreferencesWriter {

    public static AppInitPreference instance;

    public static AppInitPreference getInstance() {
        if (instance == null) {
            synchronized (AppInitPreference.class) {
                if (instance == null) {
                    instance = new AppInitPreference();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "appInit";
    }

    @Override
    protected void onVersionChanged(int aVersionCode) {

    }

    public void setReward(final boolean reward) {
        writeBoolean("keyReward", reward);
    }

    public boolean getReward() {
        return readBoolean("keyReward", false);
    }

    public void setPrintTrip(boolean isPrintTrip) {
        writeBoolean("keyPrintTrip", isPrintTrip);
    }

    public boolean getPrintTrip() {
        return readBoolean("keyPrintTrip", false);
    }
}
