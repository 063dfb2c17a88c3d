/*
 * Downloads one offline route map into a per-map cache directory in three parts: the summary with
 * its images, the map file, and the POI data with its cover images. start either launches all
 * three at once or, for a map whose status is 3, first fetches fresh route info and downloads only
 * the parts whose last-modified time is newer. Each part ends by calling checkCompletion once, and
 * the third call finishes the task and tells the listener. All parts feed one shared counter,
 * process, through updateProcess, using fixed weights for summary, POI data and images and real
 * byte counts for the map file; this drives throttled listener callbacks and a notification
 * updated on the handler's thread.
 */
package com.oblarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.oblarel.R;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetDestinationV2;
import com.oblarel.net.bean.NetRecommendDestination;
import com.oblarel.net.bean.NetRouteMap;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    /**
     * Request codes tell responses apart when one listener serves several requests; image requests
     * instead use their list index as the code.
     */
    private final int poiRequestCode = 10001;
    private final int summaryRequestCode = 10002;
    private final int infoRequestCode = 10003;
    /**
     * Set by stop and by checkCompletion; it ends the map stream loop and suppresses further
     * progress reports.
     */
    private boolean stopped = false;
    /**
     * Counts finished parts (summary, map file, POI); the task completes when it reaches 3.
     */
    private int finishCount;
    private Context context;
    private NotificationManager notificationManager;
    private Notification notification = null;
    private RemoteViews notificationView;
    private Handler handler;
    private DownloadTaskListener listener;
    /**
     * Progress added since the last report; reports fire only once this passes 100000.
     */
    private long unreportedBytes = 0;

    /**
     * Combined progress in byte-like units: real bytes for the map file plus fixed weights for the
     * other parts, starting from a baseline of 300000.
     */
    private long process;
    /**
     * savedProcess is the progress stored from an earlier run; listener and notification reports
     * are held back until process passes it.
     */
    private long totalSize, savedProcess;
    /**
     * Used as the cache directory name, the database key and, cast to int, the notification id.
     */
    private long netId;
    private File cacheDir;
    /**
     * The URL whose md5 names the local map file that onReturnStream appends to; on the status 3
     * path it is replaced with the new map URL.
     */
    private String mapUrl;

    /**
     * Positions in these lists match the request codes of the image downloads, so a response's
     * code locates its URL.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private List<String> poiImageUrls = new ArrayList<String>();

    private HttpCommCenter httpCenter;

    private OffLineDBManager dbManager;

    private NetDestinationManager destinationManager;

    private NetRouteMap routeMap;
    /**
     * Fresh route info parsed on the status 3 path; it replaces routeMap once all three parts are
     * done.
     */
    private NetRouteMap newRouteMap;

    public DownloadTask(Context context, NetRouteMap map, DownloadTaskListener listener) throws MalformedURLException {
        this.mapUrl = map.map_url;
        routeMap = map;
        this.listener = listener;
        this.context = context;

        httpCenter = new HttpCommCenter(context);

        destinationManager = new NetDestinationManager(context.getApplicationContext());

        netId = map.netId;

        cacheDir = PathUtility.getOffMapDir(netId + "");

        dbManager = new OffLineDBManager(context.getApplicationContext());

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A Handler created without arguments is bound to the constructing thread's Looper, so
        // every notification change posted below runs on that thread in posting order.
        handler = new Handler();
    }

    public void start() {
        // Status 3 takes the refresh path, where sizes and the set of parts to download come from
        // the server's route info rather than from routeMap.
        if (routeMap.status == 3) {
            fetchRouteInfo();
        } else {
            totalSize = routeMap.size;
            savedProcess = routeMap.downloadProcess;
            // Fixed starting weight; the refresh path resets to the same 300000 and adds it to the
            // total.
            process = 300000L;
            dbManager.updateMapStatus(netId, 2);
            // Posted before any progress update, so the notification object exists when
            // updateNotification runs on the same handler.
            showNotification();
            // The three parts start together and may finish in any order; checkCompletion only
            // counts them.
            downLoadSummary(routeMap.route_map_summary);
            downLoadMapFile(routeMap.map_url);
            downLoadRouteMapPoi(routeMap.route_map_poi);
        }
    }

    public void fetchRouteInfo() {
        destinationManager.getRouteMapInfo(netId + "", infoRequestCode, summaryListener);
    }

    public void downLoadSummary(String summary) {
        if (summary == null || summary.isEmpty()) {
            // No cached summary, so it is fetched; otherwise the stored text is fed to the same
            // listener as an HTTP 200 response.
            destinationManager.getRouteMapSummary(netId + "", summaryRequestCode, summaryListener);
        } else {
            summaryListener.onReturnValues(summary, summaryRequestCode, 200);
        }

    }

    public void downLoadRouteMapPoi(String poiUrl) {
        if (poiUrl == null || poiUrl.isEmpty()) {
            destinationManager.downloadRouteMap(netId + "", poiRequestCode, poiListener);
        } else {
            poiListener.onReturnValues(poiUrl, poiRequestCode, 200);
        }

    }

    /**
     * Resumable: the local file is named by the md5 of the URL, and its current length is counted
     * as progress and passed along with the request.
     */
    public void downLoadMapFile(String map_url) {
        if (map_url != null) {
            File localFile = new File(cacheDir, Utility.md5(map_url));
            // A file at least size_map_file long counts as complete, so no request is made and the
            // part finishes at once.
            if (localFile.exists() && localFile.length() >= routeMap.size_map_file) {
                updateProcess(routeMap.size_map_file);
                checkCompletion();
            } else {
                updateProcess(localFile.length());
                // The stream response arrives at poiListener.onReturnStream, which appends from
                // the end of this same file.
                httpCenter.addLongIdTask(localFile.length(), map_url,
                        poiListener, 10000);
            }
        }
    }

    public void showNotification() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notification = new Notification();
                notificationView = new RemoteViews(context
                        .getPackageName(), R.layout.syncing_notification);
                notificationView.setTextViewText(
                        R.id.tvSyncing, context.getString(R.string.notifi_downloading_offline_map, routeMap.name, formatSize(savedProcess), formatSize(getTotalSize())));
                notification.contentView = notificationView;
                notification.tickerText = context
                        .getString(R.string.notifi_download_offline_map_begin);
                notification.icon = R.drawable.notification_icon;
                // FLAG_NO_CLEAR keeps the user from dismissing the notification while the download
                // runs.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.contentView.setProgressBar(R.id.pbSync, 100, 0,
                        false);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context.getApplicationContext(), 0, new Intent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;

                if (notificationManager != null)
                    notificationManager.notify((int) getNetId(),
                            notification);
            }
        });
    }

    public void updateNotification(final long netId, final long downloaded,
                                   final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (notificationManager != null) {
                    // Percentage in whole numbers, for example 1,500,000 of 6,000,000 gives 25.
                    int progressPercent = (int) (downloaded * 100 / total);
                    notification.contentView.setProgressBar(R.id.pbSync, 100,
                            progressPercent, false);
                    // Clearing defaults keeps each progress refresh from repeating sound,
                    // vibration or lights.
                    notification.defaults = 0;
                    notification.contentView.setTextViewText(
                            R.id.tvSyncing,
                            context.getString(
                                    R.string.notifi_downloading_offline_map, routeMap.name, formatSize(downloaded), formatSize(total)));
                    notificationManager.notify((int) netId,
                            notification);
                }
            }
        });
    }

    public void showSuccessNotification() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The ticker is set and shown briefly before the notification is removed.
                notification.tickerText = context.getString(R.string.notifi_map_download_success, routeMap.name);
                if (notificationManager != null) {
                    notificationManager.notify((int) netId,
                            notification);
                    notificationManager.cancel((int) netId);
                    // Nulling the manager turns any progress update posted later into a no-op,
                    // since updateNotification checks it.
                    notificationManager = null;
                }

            }
        });
    }

    public void cancelNotification() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel((int) netId);
                notificationManager = null;

            }
        });
    }

    public void stop() {
        // Set first so the map stream loop and updateProcess stop before the stop broadcast and
        // the saved progress are issued.
        stopped = true;
        cancelNotification();
        Intent intent = new Intent();
        intent.setAction("com.oblarel.service.down_stop");
        intent.putExtra("current_size", getProcess());
        intent.putExtra("type", 1);
        intent.putExtra("id", netId);
        context.sendBroadcast(intent);
        // On the refresh path no progress is written; otherwise the map is stored with status 4
        // and the current progress so it can resume.
        if (routeMap.status != 3)
            dbManager.updateMapProgress(netId, 4,
                    getProcess());
    }

    public String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        // Decimal megabytes with one digit after the point, for example 2,340,000 bytes gives
        // "2.3".
        float s = (float) size / (1000 * 1000);
        return df.format(s) + "";

    }

    /**
     * Synchronized because the map stream and the image responses can add progress from different
     * threads.
     */
    public synchronized void updateProcess(long delta) {
        process += delta;
        unreportedBytes += delta;
        // Example: with 8192-byte map chunks, the 13th chunk brings unreportedBytes to 106496,
        // triggering one report and a reset to 0; bytes that arrive while process is still at or
        // below savedProcess keep accumulating.
        if (!stopped && process > savedProcess && unreportedBytes > 100 * 1000) {
            // On the refresh path only the notification moves; the listener gets no progress
            // calls.
            if (routeMap.status != 3)
                listener.updateProcess(this);
            unreportedBytes = 0;
            updateNotification(netId, process, totalSize);
        }
    }

    // summary, map file and poi each report once; the task is done after all three
    public synchronized void checkCompletion() {
        finishCount++;
        if (finishCount == 3) {
            if (routeMap.status == 3) {
                // The freshly fetched info replaces the old map but keeps status 3 before it is
                // written to the database.
                routeMap = newRouteMap;
                routeMap.status = 3;
                dbManager.updateMap(routeMap);
            }
            // Stops any late progress reports from reaching the listener or the notification after
            // finishing.
            stopped = true;
            finish();
        }
    }

    public void finish() {
        showSuccessNotification();
        listener.finishDownload(this);
    }

    HttpTask.EventListener summaryListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String values, int requestCode, int statusCode) {
            if (statusCode == 200) {
                // Summary branch: weight 100000, then images of items in "image" mode that are
                // already cached count 200000 each and the rest are queued.
                if (requestCode == summaryRequestCode) {
                    updateProcess(100000L);
                    routeMap.route_map_summary = values;
                    // Image parsing only happens when the database write changed at least one row.
                    if (dbManager.updateMapSummary(netId,
                            values) > 0) {
                        NetRecommendDestination recommendDestination = BeanFactory
                                .parseRecommendDestination(routeMap.route_map_summary);
                        if (recommendDestination != null) {
                            for (NetRecommendDestination.Item item : recommendDestination.items) {
                                if ("image".equals(item.mode)) {
                                    int length = item.image.size();
                                    for (int i = 0; i < length; i++) {
                                        NetDestinationV2.Image image = item.image.get(i);
                                        File file = new File(cacheDir, Utility
                                                .md5(image.url));

                                        if (!file.exists()) {
                                            imageUrls.add(image.url);
                                        } else {
                                            updateProcess(200000L);
                                        }
                                    }
                                }
                            }

                            if (imageUrls.size() > 0) {
                                for (int i = 0; i < imageUrls.size(); i++) {
                                    // Each image request uses its index in imageUrls as the
                                    // request code, which onReturnBytes uses to find the URL
                                    // again.
                                    httpCenter.addTaskWithoutExtra(
                                            imageUrls.get(i), this, i);
                                }
                            } else {
                                // No images to fetch, so the summary part is done now.
                                checkCompletion();
                            }
                        }
                    }
                } else if (requestCode == infoRequestCode) {
                    newRouteMap = BeanFactory.parseRouteMap(values);

                    // reset so that the points are always downloaded again
                    routeMap.last_modified_points = 0;

                    // On this path totalSize starts from the default 0, so it becomes 300000 plus
                    // the sizes of the changed parts; for example, a changed summary of 50,000 and
                    // map file of 5,000,000 give 5,350,000 plus the points size.
                    totalSize += 300000L;
                    process = 300000L;

                    if (newRouteMap.last_modified_basic_info > routeMap.last_modified_basic_info) {
                        // Basic info only adds to the total here.
                        totalSize += newRouteMap.size_basic_info;
                    }
                    if (newRouteMap.last_modified_summary > routeMap.last_modified_summary) {
                        totalSize += newRouteMap.size_summary;
                    }
                    if (newRouteMap.last_modified_map_file > routeMap.last_modified_map_file) {
                        totalSize += newRouteMap.size_map_file;
                    }
                    if (newRouteMap.last_modified_points > routeMap.last_modified_points) {
                        totalSize += newRouteMap.size_points;
                    }
                    showNotification();

                    // Each unchanged part counts as finished right away, so three calls to
                    // checkCompletion are still made in total.
                    if (newRouteMap.last_modified_summary > routeMap.last_modified_summary) {
                        downLoadSummary(null);
                    } else {
                        checkCompletion();
                    }

                    if (newRouteMap.last_modified_map_file > routeMap.last_modified_map_file) {
                        mapUrl = newRouteMap.map_url;
                        downLoadMapFile(mapUrl);
                    } else {
                        checkCompletion();
                    }

                    if (newRouteMap.last_modified_points > routeMap.last_modified_points) {
                        downLoadRouteMapPoi(null);
                    } else {
                        checkCompletion();
                    }
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {
            if (statusCode == 200) {
                if (bytes != null) {
                    // The request code is the image's index in imageUrls.
                    String url = imageUrls.get(requestCode);
                    File file = new File(cacheDir, Utility.md5(url));
                    // Any earlier file for this URL is replaced, not appended to.
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(file);
                        try {
                            fOut.write(bytes);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        // Progress is added only when the write succeeded; on IOException the
                        // partial file is removed.
                        updateProcess(200000L);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        file.delete();
                        e.printStackTrace();
                    }
                }
                // The summary part counts as done when the response for the last index arrives,
                // whether or not its bytes were saved.
                if (requestCode == imageUrls.size() - 1) {
                    checkCompletion();
                }

            }
        }
    };

    HttpTask.EventListenerV2 poiListener = new HttpTask.EventListenerV2() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String values, int requestCode, int statusCode) {
            if (statusCode == 200) {
                // POI branch: weight 100000, then already-cached cover images count 20000 each and
                // the rest are queued.
                if (requestCode == poiRequestCode) {
                    updateProcess(100000L);
                    routeMap.route_map_poi = values;
                    dbManager.updateMapRoutePoi(netId, values);
                    poiImageUrls = BeanFactory.parseCoverUrls(values);
                    if (poiImageUrls.size() > 0) {
                        for (int i = 0; i < poiImageUrls.size(); i++) {
                            String url = poiImageUrls.get(i);
                            if (url != null && !url.isEmpty()) {
                                File file = new File(cacheDir, Utility.md5(url));
                                if (file.exists()) {
                                    // Removing shifts later entries left, so the index steps back
                                    // to recheck the position; remove(Object) drops the first
                                    // equal entry.
                                    poiImageUrls.remove(url);
                                    i--;
                                    updateProcess(20000L);
                                }
                            }
                        }
                    }

                    if (poiImageUrls.size() > 0) {
                        for (int i = 0; i < poiImageUrls.size(); i++) {
                            // Request codes are indexes into the pruned list, so onReturnBytes
                            // resolves them against the same list.
                            httpCenter.addTaskWithoutExtra(
                                    poiImageUrls.get(i), this, i);
                        }
                    } else {
                        checkCompletion();
                    }
                }

            }
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {
            if (statusCode == 200) {
                if (bytes != null) {
                    // The request code is the cover image's index in poiImageUrls.
                    String url = poiImageUrls.get(requestCode);
                    File file = new File(cacheDir, Utility.md5(url));
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(file);
                        try {
                            fOut.write(bytes);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        // Cover images weigh 20000 each, a tenth of a summary image.
                        updateProcess(20000L);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        file.delete();
                        e.printStackTrace();
                    }
                }
                // The POI part finishes when the response for the last index arrives.
                if (requestCode == poiImageUrls.size() - 1) {
                    checkCompletion();
                }

            }
        }

        // appends the map file stream to the local file, resuming at its current length
        @Override
        public void onReturnStream(InputStream in, int requestCode, int statusCode) {
            RandomAccessFile outputStream = null;
            BufferedInputStream inputStream = null;
            File localFile = new File(cacheDir, Utility.md5(mapUrl));
            try {
                outputStream = new ProgressReportingRandomAccessFile(localFile, "rw");
                byte[] buffer = new byte[8192];
                int l;
                inputStream = new BufferedInputStream(in, 8192);
                // Writing starts at the current end of the file, so bytes already on disk from an
                // earlier run are kept.
                outputStream.seek(outputStream.length());
                while (!stopped && ((l = inputStream.read(buffer, 0, buffer.length)) != -1)) {
                    outputStream.write(buffer, 0, l);
                    updateProcess(l);
                }

                // A stopped download leaves its partial file and does not count the map part as
                // finished.
                if (stopped) {
                    return;
                }
                // Read before checkCompletion, because a third completion on the refresh path
                // replaces routeMap with newRouteMap and its new URL.
                String oldMapUrl = routeMap.map_url;
                checkCompletion();

                // The old file is deleted only on the refresh path and only when the map URL
                // changed, so the cache does not keep the replaced map.
                if (newRouteMap != null && !oldMapUrl.equals(mapUrl)) {
                    File oldLocalFile = new File(cacheDir, Utility.md5(oldMapUrl));

                    if (oldLocalFile.exists()) {
                        oldLocalFile.delete();
                    }
                }

            } catch (Exception ignored) {
                // Failures during a stop are ignored; any other failure pauses the download
                // through the service.
                if (!stopped) {
                    // Paused through DownService like a user pause, so the manager frees the task
                    // and the map can be resumed.
                    Intent intent = new Intent(context, DownService.class);
                    intent.setAction("com.oblarel.service.down_pause");
                    intent.putExtra("id", netId);
                    context.startService(intent);
                }
            } finally {
                // Each stream is closed separately so a failure closing one still lets the other
                // close.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (inputStream != null) { inputStream.close(); }
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void onReturnStatus(int requestCode, int statusCode) {

        }
    };

    public long getNetId() {
        return netId;
    }

    public long getProcess() {
        return process;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Opened in "rw" mode, which creates the file if it is missing.
     */
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {

        public ProgressReportingRandomAccessFile(File file, String mode)
                throws FileNotFoundException {
            super(file, mode);
        }

        /**
         * Writes pass straight through to RandomAccessFile; the read loop in onReturnStream does
         * the progress counting.
         */
        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            super.write(bytes, off, len);
        }
    }

}
