/*
 * Shows every message through one shared Toast, created from the first context passed in and then
 * reused, so a new message replaces the old one instead of stacking. Each call sets the text and
 * resets the duration to short, then VdsAgent.showToast displays it.
 */
package com.oblarel.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;

public class ToastUtils {

    private static Toast toast;
    private static int sdkVersion = Build.VERSION.SDK_INT;

    public static void showToast(Context context, int resouceText) {
        showToastResource(context, resouceText);
        if (toast instanceof Toast) {
            VdsAgent.showToast(toast);
        } else {
            toast.show();
        }
    }

    public static void showToast(Context context, String text) {
        setToastText(context, text);
        if (toast instanceof Toast) {
            VdsAgent.showToast(toast);
        } else {
            toast.show();
        }
    }

    public static void showLongToast(Context context, String text) {
        setToastText(context, text);
        // The duration is set on the shared toast; setToastText resets it to short for later
        // showToast calls.
        toast.setDuration(Toast.LENGTH_LONG);
        if (toast instanceof Toast) {
            VdsAgent.showToast(toast);
        } else {
            toast.show();
        }
    }

    private static void showToastResource(Context context, int resource) {
        // The resource id is resolved through the passed context, so that context must be non-null
        // on this path.
        String text = (context.getResources()).getString(resource);
        setToastText(context, text);
    }

    @SuppressLint("ShowToast")
    private static void setToastText(Context context, String message) {
        // The context is used only to create the toast the first time; later calls keep the toast
        // built from that first context.
        if (toast == null && context != null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        // On API 10 and lower, the shared toast is cancelled before it is shown again.
        if (sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            toast.cancel();
        }
    }
}
