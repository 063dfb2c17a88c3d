/*
 * Runs the app's launch screen, which prepares local data, shows an optional server-configured
 * splash image and then opens the next screen. onCreate calls initSplash, which reads the splash
 * settings cached by the previous launch and requests fresh ones to store for the next launch. It
 * also starts a plain thread that copies city data, loads feature flags and reports the install
 * channel, and an InintTask that prepares databases and storage. When InintTask finishes on the UI
 * thread, it either warns about low space, closes the app when external storage is missing, or
 * calls showSplash. showSplash schedules the image and the call to openNextScreen; the
 * splashClicked field keeps a tapped splash and that scheduled call from both navigating.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.oblarel.R;
import com.oblarel.database.MarsDatabase;
import com.oblarel.database.TimeZoneDatabase;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.EmptyListener;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.service.MakePhotoService;
import com.oblarel.sharepreferences.AppInitPreference;
import com.oblarel.sharepreferences.GuideVideoPreference;
import com.oblarel.utility.ChannelUtils;
import com.oblarel.utility.DeviceUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.StorageUtil;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private SimpleDraweeView splashView;
    private Handler handler;
    /**
     * Milliseconds the splash image stays visible; it is added to the fixed 1500 ms delay in
     * showSplash.
     */
    private int splashTime;
    /**
     * Image URL cached from the previous launch's response; an empty value means no splash image
     * is shown.
     */
    private String splashUrl;
    private String splashGotoUrl;
    /**
     * Set to true after a splash tap has already navigated, so the delayed call to openNextScreen
     * from showSplash returns without starting a second screen.
     */
    private boolean splashClicked;
    private Activity activity;
    /**
     * Defaults to true when the preference is absent, and is stored as false once the directory
     * has been removed, so the deletion in InintTask happens at most once.
     */
    private boolean amapFilePending;

    public MainActivity() {
        this.handler = new Handler();
        this.splashClicked = false;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Focus point (0.5, 1.0) keeps the placeholder horizontally centred and anchored to its
        // bottom edge when it is cropped.
        PointF pointF = new PointF((float) 0.5, (float) 1.0);
        ((SimpleDraweeView) findViewById(R.id.sd_main_default)).getHierarchy().setPlaceholderImageFocusPoint(pointF);
        initSplash();
        SharedPreferences applicationSharedPreferences = getSharedPreferences("application", MODE_PRIVATE);
        amapFilePending = applicationSharedPreferences.getBoolean("amap_file", true);
        activity = this;
        (new Thread() {
            @Override
            public void run() {
                StorageUtil.copyCityDataToSdcard(MainActivity.this);
                loadFeatureFlags();
                reportChannel();
            }
        }).start();

        new InintTask().execute();
    }

    private void reportChannel() {
        String channel = ChannelUtils.getChannel(getApplicationContext());
        String deviceId = DeviceUtils.getDeviceId(this);
        if (deviceId != null && !deviceId.isEmpty()) {
            // Only an MD5 hash of the device id is sent, and nothing is sent when the id is null
            // or empty.
            new NetUtilityManager(this).addDeviceId(Utility.md5(deviceId), channel, 0, new EmptyListener());
            return;
        }
        return;
    }

    private void openNextScreen() {
        if (splashClicked) {
            return;
        } else {
            GuideVideoPreference instance = GuideVideoPreference.getInstance();
            // On first launch the guide video is opened and the flag is saved, so every later
            // launch goes straight to OblaRelActivity.
            if (!instance.getPlayStatus()) {
                Intent intent = new Intent(this, GuideVideoActivity.class);
                startActivity(intent);
                instance.setPlayStatus(true);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, OblaRelActivity.class);
                startActivity(intent);
            }
            return;
        }
    }

    private void initSplash() {
        this.splashView = (SimpleDraweeView) this.findViewById(R.id.splash_screen);
        this.splashView.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A tap does nothing when no target URL is cached. Otherwise, the next screen is
                // started before the link target, so the target appears above it and pressing back
                // leads to the normal screen.
                if (!TextUtils.isEmpty(splashGotoUrl)) {
                    if (splashGotoUrl.startsWith("breadtravel://")) {
                        openNextScreen();
                        // The flag is set only after openNextScreen has run, so this call
                        // navigates and the later scheduled one is skipped.
                        splashClicked = true;
                        Utility.openUrl(splashGotoUrl, activity);
                    } else {
                        openNextScreen();
                        splashClicked = true;
                        WebViewActivity.start(MainActivity.this, splashGotoUrl, true);
                    }
                    finish();
                    return;
                }
            }
        });
        // These cached values come from the previous launch's response and are the ones showSplash
        // uses for this launch.
        SharedPreferences sharedPreferences = this.getSharedPreferences("application", MODE_PRIVATE);
        this.splashUrl = sharedPreferences.getString("splash_screen_url", "");
        this.splashTime = sharedPreferences.getInt("splash_screen_time", 1500);
        this.splashGotoUrl = sharedPreferences.getString("splash_screent_goto_url", "");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        NetUtilityManager netUtilityManager = new NetUtilityManager(this);
        // The screen size is sent as height x width, for example "1920x1080".
        netUtilityManager.getSplashScreen(String.valueOf(metrics.heightPixels) + "x" + metrics.widthPixels, 0, new HttpTask.EventListener() {
            @Override
            public void onReturnValues(String result, int requestCode, int errorCode) {
                // Any status other than 200 leaves the cached splash settings unchanged.
                if (errorCode != 200) {
                    return;
                }
                String photo = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    photo = jsonObject.optString("photo");
                    // This overwrites the splashTime field. If the response arrives before
                    // showSplash runs, the new duration already applies to this launch, while
                    // splashUrl still holds the cached image.
                    splashTime = jsonObject.optInt("time");
                    splashGotoUrl = jsonObject.optString("url");

                    SharedPreferences.Editor editor = getSharedPreferences("application", MODE_PRIVATE).edit();
                    editor.putString("splash_screen_url", photo);
                    editor.putInt("splash_screen_time", splashTime);
                    editor.putString("splash_screent_goto_url", splashGotoUrl);
                    editor.apply();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // photo is still null when parsing threw, and empty when the response has no
                // "photo" key; in both cases nothing is preloaded.
                if (photo == null || photo.isEmpty()) {
                    return;
                }
                final String imageUrl = photo;

                // Preload the splash image so it is cached for the next launch
                splashView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both callbacks are empty, because the fetch is made only so that the
                        // image is already cached for the next launch.
                        FrescoManager.load(imageUrl).fetchBitmap(MainActivity.this, new ImageResponseListener() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {

                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] result, int requestCode, int errorCode) {
            }

            @Override
            public void onStart(int errorCode) {
            }
        });
    }

    /**
     * With no cached image, the next screen opens after 1500 ms. Otherwise, the image appears at
     * 1500 ms and navigation happens at 1500 + splashTime; with the default splashTime of 1500,
     * that is at 1.5 s and 3 s.
     */
    public void showSplash() {
        if (splashUrl.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                    finish();
                }
            }, 1500);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSplashImage();
                }
            }, 1500);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                    finish();
                }
            }, 1500 + splashTime);
        }


    }

    /**
     * The view becomes visible and fades in only once the final image is set, so after a failed
     * load the default layout stays on screen until navigation.
     */
    private void showSplashImage() {
        FrescoManager.load(splashUrl)
                .controllerListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                        splashView.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.splash_screen_fade_in);
                        splashView.startAnimation(animation);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }
                })
                .into(splashView);

    }

    private void loadFeatureFlags() {
        NetUtilityManager netUtilityManager = new NetUtilityManager(getApplicationContext());
        // The flags are written only when the response has status 0 and contains a data.features
        // object. optBoolean stores false for any flag key that is absent, and parse errors are
        // ignored.
        netUtilityManager.init(10010, new HttpTask.EventListener() {
            @Override
            public void onReturnValues(String result, int requestCode, int errorCode) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        if (jObj.optInt("status") == 0) {
                            JSONObject jObjData = jObj.optJSONObject("data");
                            JSONObject jObjFeatures = jObjData == null ? null : jObjData.optJSONObject("features");
                            if (jObjFeatures == null) {
                                return;
                            }
                            AppInitPreference.getInstance().setReward(jObjFeatures.optBoolean("reward"));
                            AppInitPreference.getInstance().setPrintTrip(jObjFeatures.optBoolean("print_trip"));
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onReturnBytes(byte[] result, int requestCode, int errorCode) {
            }

            @Override
            public void onStart(int errorCode) {
            }
        });
    }

    /**
     * Left empty so the back key does nothing while the launch screen is preparing and navigating.
     */
    public void onBackPressed() {
    }

    private class InintTask extends AsyncTask<Void, Void, Void> {

        /**
         * Records in the background step whether external storage is mounted, so that
         * onPostExecute can choose its branch on the UI thread.
         */
        private boolean storageReady = false;

        protected Void doInBackground(Void... arg0) {
            this.storageReady = PathUtility.isExternalStorageMounted();

            File file = new File(MarsDatabase.databasePath);
            Logger.debug("debug", "file.getTotalSpace = " + file.getTotalSpace());
            // The bundled database is copied only when the file does not exist yet.
            if (!file.exists()
                    && file.getTotalSpace() < 1000000) {
                file.delete();
                Logger.debug("debug", "file is error");
                try {
                    MarsDatabase.copyBigDataBase(activity);
                    Logger.e("write end");
                } catch (Exception ex) {
                    Logger.e("write failed");
                    // A partly written copy is removed, so the exists check fails again next
                    // launch and the copy is retried.
                    file.delete();
                    ex.printStackTrace();
                }
            }

            File timeZoneFile = new File(TimeZoneDatabase.databasePath);
            Logger.debug("debug", "file.getTotalSpace = " + timeZoneFile.getTotalSpace());
            if (!timeZoneFile.exists()
                    && timeZoneFile.getTotalSpace() < 1000000) {
                timeZoneFile.delete();
                Logger.debug("debug", "file is error");
                try {
                    TimeZoneDatabase.copyBigDataBase(activity);
                    Logger.e("write end");
                } catch (Exception ex) {
                    Logger.e("write failed");
                    timeZoneFile.delete();
                    ex.printStackTrace();
                }
            }

            File amapDir = PathUtility.getAmapDir();
            // The directory is removed only when the one-time flag is still pending, storage is
            // mounted and the directory exists. commit writes synchronously, which is acceptable
            // here because this runs on the background thread.
            if (amapFilePending && storageReady && amapDir.exists()) {
                PathUtility.deleteRecursive(amapDir);
                SharedPreferences applicationSharedPreferences = getSharedPreferences("application", MODE_PRIVATE);
                applicationSharedPreferences.edit().putBoolean("amap_file", false).commit();
                amapFilePending = false;
            }

            //start photoservice
            Intent mIntentService = new Intent();
            mIntentService.setClass(getApplicationContext(), MakePhotoService.class);
            // The photo service is started on every launch, after the database and directory work
            // has finished.
            startService(mIntentService);

            return null;
        }

        protected void onPostExecute(Void result) {
            if (storageReady) {
                long availbe = Utility.getAvailableSpace(Environment.getExternalStorageDirectory().getPath());
                // The threshold is 10 MiB, that is 10,485,760 bytes of free external space.
                long MIN = 1024 * 1024 * 10;
                Logger.debug("debug", "MIN = " + MIN);
                // With too little space, a dialog is shown instead of the splash, and confirming
                // it closes the activity without opening any other screen.
                if (availbe < MIN) {
                    Logger.debug("debug", "availbe is true");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle);
                    final android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(R.string.tv_prompt);
                    alertDialog.setMessage(getString(R.string.tv_spare_space_is_insufficient));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            finish();
                        }
                    });

                    // Skips showing the dialog if the activity is already finishing, so it is not
                    // attached to a closing window.
                    if (!isFinishing()) {
                        Utility.showDialogWithOblaRelStyle(alertDialog);
                    }
                } else {
                    showSplash();
                }
            } else {
                // Without mounted external storage, the app shows a toast and closes without
                // opening any other screen.
                Utility.showToast(getApplicationContext(), R.string.toast_no_sdcard);
                finish();
            }
            super.onPostExecute(result);
        }

    }
}
