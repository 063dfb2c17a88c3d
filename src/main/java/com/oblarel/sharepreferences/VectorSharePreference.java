/*
 * Tracks a vector exception flag in the "vector_preference" store together with the app version
 * code at which it was last written, and clears the flag after an upgrade.
 * setAdvanceVectorException writes the flag and stamps the current version; checkVectorException
 * compares that stamp with the installed version before reading the flag.
 */
package com.oblarel.sharepreferences;

import com.oblarel.CrashApplication;
import com.oblarel.utility.PackageUtils;

public class VectorSharePreference {
    public PreferencesWriter getPreferences() {
        return preferences;
    }

    private PreferencesWriter preferences = new PreferencesWriter() {
        @Override
        protected String getPreferenceName() {
            return "vector_preference";
        }

        @Override
        protected void onVersionChanged(int aVersionCode) {

        }
    };

    private VectorSharePreference() {
    }

    private static VectorSharePreference instance;

    public static VectorSharePreference getInstance() {
        if (instance == null) {
            instance = new VectorSharePreference();
        }
        return instance;
    }

    public static boolean checkVectorException() {
        // Example: stamp 10 with 11 installed resets the flag to false and moves the stamp to 11;
        // with no stamp stored the flag is returned unchanged.
        if (VectorSharePreference.getInstance().getPreferences().hasKey("app_last_version")
                && getCurrentVersion() > getLastVersion()
                ) {
            setAdvanceVectorException(false);
        }
        return VectorSharePreference.getInstance().getPreferences().readBoolean("is_vector_excpetion", false);
    }

    public static void setAdvanceVectorException(boolean isException) {
        VectorSharePreference.getInstance().getPreferences().writeBoolean("is_vector_excpetion", isException);
        saveLastVersion();
    }

    public static int getLastVersion(){
        // -1 means no version has been stamped yet.
        return VectorSharePreference.getInstance().getPreferences().readInt("app_last_version", -1);
    }

    public static void saveLastVersion(){
        int code = getCurrentVersion();
        VectorSharePreference.getInstance().getPreferences().writeInt("app_last_version", code);
    }

    private static int getCurrentVersion(){
        return PackageUtils.getVersionCode(CrashApplication.getContext());
    }
}
