/*
 * Stand-in for the Baidu push SDK's PushManager. No push server is reached: startWork and
 * stopWork switch the push service on and off for this app (kept in shared preferences) and
 * isPushEnabled tells which; binding results and messages reach the app only as the broadcasts
 * PushMessageReceiver handles.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static final String PREFS_NAME = "pushservice";
    private static final String KEY_ENABLED = "push_enabled";
    private static final String KEY_API_KEY = "api_key";

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_API_KEY, apiKey)
                .apply();
    }

    public static void stopWork(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, false)
                .apply();
    }

    public static boolean isPushEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false);
    }
}
