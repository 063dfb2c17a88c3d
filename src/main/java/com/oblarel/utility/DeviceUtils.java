/*
 * Reports device facts from Build, Runtime and system services. getDeviceId caches an accepted
 * telephony id in the static deviceId field, so later calls return it without querying
 * TelephonyManager. A rejected id is cleared, so the next call queries again.
 */
package com.oblarel.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

public class DeviceUtils {

    private static String deviceId;

    /**
     * Get the model of the device
     * 
     * @return Model
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Get processor count
     * 
     * @return Processor count
     */
    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw value is stored first and validated after. On rejection the field is reset to
        // null, so a bad id is not served from the cache.
        deviceId = tm.getDeviceId();
        if (isValidDeviceId(deviceId)) {
            return deviceId;
        } else {
            deviceId = null;
            return null;
        }
    }

    private static boolean isValidDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // An accepted id has at least 15 characters, each a digit by Character.isDigit. For
        // example, 15 digits pass, 14 digits fail, and a single letter anywhere fails.
        if (deviceId.length() < 15) {
            return false;
        }
        for (int i = 0; i < deviceId.length(); i++) {
            if (!Character.isDigit(deviceId.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get manufacturer info
     * 
     * @return Manufacturer name
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // Linear search for the pid. The result is null when the list is null or no running
        // process has that pid.
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo: processInfos) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }
}
