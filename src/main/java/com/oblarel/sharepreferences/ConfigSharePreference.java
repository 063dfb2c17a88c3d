/*
 * Routes typed config reads and writes by process: in the main process they go straight to a
 * PreferencesWriter backed by the "config_preference" store, while any other process goes through
 * ConfigProvider's static methods instead. RuntimeCheck.isMainProcess() is asked afresh on each
 * call, and every accessor reaches the store through the singleton from getInstance. The user
 * token travels the same route as an ordinary string under userTokenKey.
 */
package com.oblarel.sharepreferences;

import com.oblarel.provider.ConfigProvider;
import com.oblarel.utility.RuntimeCheck;

public class ConfigSharePreference {
    /**
     * Public and not final, so assigning it changes the key getCookie and setCookie use for every
     * caller.
     */
    public static String userTokenKey = "user_token";

    public PreferencesWriter getPreferences() {
        return preferences;
    }

    /**
     * Anonymous subclass whose empty onVersionChanged leaves stored config untouched across app
     * upgrades.
     */
    private PreferencesWriter preferences = new PreferencesWriter() {
        @Override
        protected String getPreferenceName() {
            return "config_preference";
        }

        @Override
        protected void onVersionChanged(int version) {
        }
    };

    private ConfigSharePreference() {
    }

    private static ConfigSharePreference instance;

    public static ConfigSharePreference getInstance() {
        if (instance == null) {
            synchronized (ConfigSharePreference.class) {
                if (instance == null) {
                    instance = new ConfigSharePreference();
                }
            }
        }
        return instance;
    }


    /**
     * The same def is passed down whichever path is taken, to readInt in the main process or to
     * ConfigProvider elsewhere.
     */
    public int getInt(String key, int def) {
        return RuntimeCheck.isMainProcess() ? ConfigSharePreference.getInstance().
                getPreferences().readInt(key, def) : ConfigProvider
                .getInt(key, def);
    }

    public long getLong(String key, long def) {
        return RuntimeCheck.isMainProcess() ? ConfigSharePreference.getInstance().
                getPreferences().readLong(key, def) : ConfigProvider
                .getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return RuntimeCheck.isMainProcess() ? ConfigSharePreference.getInstance().
                getPreferences().readBoolean(key, def) : ConfigProvider
                .getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return RuntimeCheck.isMainProcess() ? ConfigSharePreference.getInstance().
                getPreferences().readString(key, def) : ConfigProvider
                .getString(key, def);
    }

    /**
     * The put methods repeat the getters' process check, so a value written outside the main
     * process goes to ConfigProvider rather than straight to the preference store.
     */
    public void putInt(String key, int value) {
        if (RuntimeCheck.isMainProcess()) {
            ConfigSharePreference.getInstance().getPreferences().writeInt(key, value);
        } else {
            ConfigProvider.putInt(key, value);
        }
    }

    public void putLong(String key, long value) {
        if (RuntimeCheck.isMainProcess()) {
            ConfigSharePreference.getInstance().getPreferences().writeLong(key, value);
        } else {
            ConfigProvider.putLong(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        if (RuntimeCheck.isMainProcess()) {
            ConfigSharePreference.getInstance().getPreferences().writeBoolean(key, value);
        } else {
            ConfigProvider.putBoolean(key, value);
        }
    }

    public void putString(String key, String value) {
        if (RuntimeCheck.isMainProcess()) {
            ConfigSharePreference.getInstance().getPreferences().writeString(key, value);
        } else {
            ConfigProvider.putString(key, value);
        }
    }

    public String getCookie() {
        // Passes "" as the default for an absent token.
        return getString(userTokenKey, "");
    }

    public void setCookie(final String value) {
        putString(userTokenKey, value);
    }
}
