/*
 * Stand-in for the Crashlytics crash reporter: the user name that reports would carry is accepted
 * and dropped, since no reports are sent.
 */
package com.crashlytics.android;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void setUserName(String name) {
    }
}
