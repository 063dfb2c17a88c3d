/*
 * Answers connectivity questions from the active network of the ConnectivityManager, which is
 * obtained through CrashApplication.getContext(), so callers pass no context.
 */
package com.oblarel.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblarel.CrashApplication;

public class ConnectUtils {

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CrashApplication.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever an active network exists, of any type, and is connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CrashApplication.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Unlike isNetworkConnected, this tests only the type of the active network and never
        // calls isConnected().
        return (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
