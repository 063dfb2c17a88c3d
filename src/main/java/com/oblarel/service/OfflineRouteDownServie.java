/*
 * Downloads an offline route's resources into a local directory one URL at a time, then reports
 * success by broadcast and toast. A start intent supplies the directory, a flag, the URL list and
 * the route's text. A background thread registers the route in stored preferences, requests its
 * cover image and then walks the list. Each result is saved under the MD5 of its URL: images go
 * through Fresco as JPEG, and other content is saved as text when the server answers 200. Each
 * callback removes the head of the list and calls downloadNext again, so the list is consumed
 * strictly in order; the public static cancelled and idle flags let other classes stop the walk or
 * see whether one is under way.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.oblarel.bean.OfflineRoute;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.sharepreferences.OfflineRoutePreference;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.StorageUtil;
import com.oblarel.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OfflineRouteDownServie extends Service {
    /**
     * cancelled is reset to false by every start command and checked before each URL. idle goes
     * false on creation or a new download and returns to true only when the whole list has been
     * saved or skipped.
     */
    public static boolean cancelled = false, idle = true;
    /**
     * Set by every start command and read by the download callbacks when they run, so the
     * callbacks use the values of the latest start.
     */
    private String routePath, routeFlag;
    private NetUserManager netUserManager;
    private UserCenter userCenter;
    private String coverUrl;
    /**
     * Created in onCreate on the main thread and used to show the toast from off the download
     * thread.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        netUserManager = new NetUserManager(this);
        userCenter = UserCenter.getInstance(this);
        handler = new Handler();
        idle = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cancelled = false;
        if (intent != null) {
            routePath = intent.getStringExtra("offline_route_path");
            routeFlag = intent.getStringExtra("offline_route_flag");
            final ArrayList<String> route = intent
                    .getStringArrayListExtra("offline_route");
            final String routeText = intent
                    .getStringExtra("offline_route_cover_data");
            // A download starts only with a non-null URL list and non-empty route text. Otherwise
            // the command does nothing beyond resetting cancelled.
            if (route != null && !TextUtils.isEmpty(routeText)) {
                idle = false;
                startDownload(route, routeText);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param route    下载的路线的url表
     * @param routeText 路线描述
     */
    private void startDownload(final ArrayList<String> route, final String routeText) {

        // The three steps run in order on a new thread, but the cover and URL downloads are
        // asynchronous, so the cover fetch may still be running while the list is walked.
        new Thread(new Runnable() {

            @Override
            public void run() {
                prepareRoute(route, routeText);
                downloadCover();
                downloadNext(route);
            }
        }).start();
    }

    /**
     * @param urls 网络路径可以是网页、图片、文本
     */
    private void downloadNext(final ArrayList<String> urls) {

        // A cancel ends the walk here without the completion broadcast or stopSelf, and idle stays
        // false.
        if (cancelled) {
            return;
        }
        // 递归下载地图上所有的图片、网页、文本
        Logger.debug("test", "route size = " + urls.size());
        if (urls.size() > 0) {

            final String url = urls.get(0);
            Log.i("test", "url========================" + url);
            // Any URL containing jpg or png (in either case) or covers is fetched as a bitmap, and
            // everything else is loaded as text.
            if (url.contains("jpg") || url.contains("JPG") || url.contains("png") ||
                    url.contains("PNG") || url.contains("covers")) {
                Logger.debug("test2", "urls -------------------------------------------------" + url);
                FrescoManager.loadUrl(url).fetchBitmap(getApplicationContext(), new ImageResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The image is saved as JPEG at quality 100 whatever its original format.
                        // The fetched bitmap is recycled right after conversion, so only b is
                        // written; a bitmap of unchanged size comes back as the same object.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            Bitmap b = OblaRelShare.scaleBitmap(bitmap);
                            if (b != bitmap) {
                                bitmap.recycle();
                            }
                            // The file name is the MD5 of the URL, the same naming the text branch
                            // uses, so each URL maps to one file in routePath.
                            File file = new File(routePath + File.separator + Utility.md5(url));
                            try {
                                FileOutputStream output = new FileOutputStream(file);
                                b.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                output.flush();
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (b != null && !b.isRecycled()) {
                                    b.recycle();
                                }
                            }
                        }
                        // The head is removed on success and failure alike, so a broken image
                        // never stalls the list.
                        urls.remove(0);
                        downloadNext(urls);
                    }

                    @Override
                    public void onFailure() {
                        urls.remove(0);
                        downloadNext(urls);
                    }
                });
            } else {
                netUserManager.loadUrl(url, new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestCode) {

                    }

                    @Override
                    public void onReturnValues(String values, int requestCode, int statusCode) {
                        // Once cancelled, text responses are dropped and the walk does not
                        // continue.
                        if (cancelled) {
                            return;
                        }
                        // Only a status 200 body is written, as the bytes of the response string.
                        // Any other status skips the file but still advances the walk.
                        if (statusCode == 200) {
                            StorageUtil.writeBytesToFile(values.getBytes(), routePath + "/"
                                    + Utility.md5(url));
                        }
                        urls.remove(0);
                        downloadNext(urls);
                    }

                    @Override
                    public void onReturnBytes(byte[] value, int requestCode, int statusCode) {

                    }
                }, 0);
            }
        } else {
            // 全部下载完成
            Intent sendIntent = new Intent();
            // Listeners match on this action and the route flag, and down_status is the fixed
            // value down_success.
            sendIntent.setAction("com.oblarel.view.DownOfflineRouteBroadCast");
            sendIntent.putExtra("offline_route_flag", routeFlag);
            sendIntent.putExtra("down_status", "down_success");
            sendBroadcast(sendIntent);
            idle = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Utility.showToastText(OfflineRouteDownServie.this, "下载成功");
                }
            });
            stopSelf();
        }
    }

    /**
     * @param route     下载的网络路径
     * @param routeText 下载路线的文本信息
     */
    private void prepareRoute(ArrayList<String> route, String routeText) {

        Logger.debug("test", "text load =" + routeText);
        // The route text is parsed into an OfflineRoute, and only routes of route type are
        // registered.
        OfflineRoute offlineRoute = new OfflineRoute(routeText);
        if (offlineRoute != null && offlineRoute.isRouteType()) {
            File file = null;
            // The first URL identifies the route: its MD5 file in routePath is the existence test,
            // and the URL itself is stored as the route's path.
            if (route.size() > 0) {
                file = new File(routePath, Utility.md5(route.get(0)));
                offlineRoute.setPath(route.get(0));
            }
            if (file != null) {
                // Registration runs only when no file exists yet for the first URL. If the file is
                // present, nothing is changed.
                if (!file.exists()) {
                    offlineRoute.setStatus(1);
                    offlineRoute.addUserId(this, userCenter.getNetUserId());
                    Logger.debug("test", "user net id = " + userCenter.getNetUserId());
                    String storedKeys = null;
                    OfflineRoutePreference preferences = OfflineRoutePreference.getInstance();
                    storedKeys = preferences.getOfflinesKeyData();
                    try {
                        // The stored keys form a JSON array of MD5 hashes of image URLs. The route
                        // is added and saved only when its key is missing, and that is also the
                        // only case that sets coverUrl for downloadCover.
                        JSONArray array = new JSONArray(storedKeys);
                        if (array != null) {
                            String key = Utility.md5(offlineRoute.getImgUrl());
                            boolean isContain = false;
                            for (int i = 0; i < array.length(); i++) {
                                if (key.equals(array.opt(i))) {
                                    isContain = true;
                                }
                            }

                            if (!isContain) {
                                array.put(key);
                                OfflineRoute.saveRouteArray(this, array);
                                offlineRoute.updateRoutesVauelsSP(this);
                                Logger.debug("test", "key == " + key + "tostring = " + offlineRoute.toString());
                                coverUrl = offlineRoute.getImgUrl();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With an empty URL list, the route is looked up by the MD5 of its image URL and
                // the current user is added to it.
                OfflineRoute storedRoute = OfflineRoute.loadRoute(getApplicationContext(), Utility.md5(offlineRoute.getImgUrl()));
                storedRoute.addUserId(this, userCenter.getNetUserId());
                storedRoute.updateRoutesVauelsSP(this);
            }
        }

    }

    private void downloadCover() {
        // Nothing is fetched unless coverUrl holds a value that prepareRoute set.
        if (!TextUtils.isEmpty(coverUrl)) {
            FrescoManager.loadUrl(coverUrl).fetchBitmap(getApplicationContext(), new ImageResponseListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Bitmap b = OblaRelShare.scaleBitmap(bitmap);
                        if (b != bitmap) {
                            bitmap.recycle();
                        }
                        // The cover goes to the browse cache directory rather than routePath,
                        // again named by the MD5 of its URL.
                        File file = new File(PathUtility.getBrowseCacheDir() + File.separator + Utility.md5(coverUrl));
                        try {
                            FileOutputStream output = new FileOutputStream(file);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, output);
                            output.flush();
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (b != null && !b.isRecycled()) {
                                b.recycle();
                            }
                        }
                    }
                }

                // A failed cover fetch is ignored and does not affect the URL walk.
                @Override
                public void onFailure() {
                }
            });
        }
    }
}
