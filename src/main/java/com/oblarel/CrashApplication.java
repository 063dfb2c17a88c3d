package com.oblarel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;

import com.oblarel.http.FrescoManager;
import com.oblarel.utility.DeviceUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.RuntimeCheck;

/**
 * The application: keeps the process-wide context and main-thread handler, and starts what the
 * screens expect ready: logging, crash recording, the image pipeline and the WeChat API.
 */
public class CrashApplication extends Application {

    private static CrashApplication instance;

    private static Context context;

    /** Screen size and density of the device, e.g. "1080x1920/480dpi", for the user agent. */
    public static String deviceInfo = "";

    private Handler uiHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        uiHandler = new Handler(Looper.getMainLooper());
        RuntimeCheck.Init(DeviceUtils.getProcessName(this, Process.myPid()));

        Logger.setEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        deviceInfo = metrics.widthPixels + "x" + metrics.heightPixels + "/" + metrics.densityDpi
                + "dpi";
        CrashLogger.install(this);
        FrescoManager.initialize(this);
        OblaRelShare.getInstance().initWxSdk(this);
    }

    public static CrashApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Runs action on the main thread: at once when called there, otherwise posted.
     */
    public void runOnUIThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            uiHandler.post(action);
        }
    }

    /**
     * Called when the map classes of the chosen map mode could not be loaded and the AMap screen
     * was opened instead: AMap becomes the stored map mode, so later screens start with it.
     */
    public static void onClassLoadError() {
        SharedPreferences.Editor editor = context.getSharedPreferences("SwitchMapModeConfig",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("AMapMode", true);
        editor.putBoolean("GoogleMapMode", false);
        editor.apply();
    }
}
