/*
 * Every method checks one shared static flag, false until setEnabled turns it on, and forwards to
 * the platform log. The forms without a tag argument use the fixed tag.
 */
package com.oblarel.utility;

import android.util.Log;

/**
 * Log wrapper: messages are written only while logging is enabled, which the application turns
 * on for debuggable builds.
 */
public class Logger {

    private static final String TAG = "OblaRel";

    private static boolean enabled = false;

    public static boolean isDebug() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null".
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logMessage(String msg) {
        debug(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        error(TAG, msg);
    }

    public static void e(Throwable t) {
        if (enabled) {
            // The throwable itself is passed along so its stack trace is logged, and a null
            // message prints as "null".
            Log.e(TAG, String.valueOf(t.getMessage()), t);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
