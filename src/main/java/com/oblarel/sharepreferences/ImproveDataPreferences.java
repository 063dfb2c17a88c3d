/*
 * Stores a single first-entry flag in the "improve_data" store behind a lazily created singleton,
 * with nothing reset on version change.
 */
package com.oblarel.sharepreferences;

public class ImproveDataPreferences extends PreferencesWriter {
    private static ImproveDataPreferences instance;

    public static ImproveDataPreferences getInstance() {
        if (instance == null) {
            synchronized (ImproveDataPreferences.class) {
                if (instance == null) {
                    instance = new ImproveDataPreferences();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "improve_data";
    }

    @Override
    protected void onVersionChanged(int version) {

    }

    //进入是否是第一次
    public void setFirstIntoFlag(boolean value) {
        this.writeBoolean("first_into", value);
    }

    public boolean getFirstIntoFlag() {
        // Defaults to true, so it reports a first entry until setFirstIntoFlag(false) has been
        // written.
        return readBoolean("first_into", true);
    }
}
