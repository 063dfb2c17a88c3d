/*
 * Android service that downloads the image files of offline trips one trip at a time, saving each
 * file in the trip's directory under the MD5 of its URL. Requests queue in the static tripTasks
 * list, and only the head trip sends HTTP requests; when its last URL is counted, the trip is
 * removed and downloadTripTask starts the new head. downloadedCount and totalCount run across
 * every trip queued since the queue was last empty, so the single notification shows overall
 * progress, and each listener's targetCount marks where its own trip ends. Responses are counted
 * on the main thread through the Handler.
 */
package com.oblarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.oblarel.R;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.okhttp.OkHttpClientManager;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownTripService extends Service {

    private HttpCommCenter httpCommCenter;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Notification notification = null;
    private OffLineDBManager offLineDBManager;
    /**
     * Items counted as done since the queue was last empty, covering finished trips as well as the
     * current head.
     */
    private int downloadedCount;
    /**
     * URL total of every trip queued since the queue was last empty; cancelTrip lowers or
     * recomputes it.
     */
    private int totalCount;
    /**
     * Created in onCreate, so runnables posted from response callbacks run on the service's main
     * thread, in order with onStartCommand.
     */
    private Handler handler;

    /**
     * Static so isTripTaskExists can be called without a service instance; index 0 is the trip
     * being downloaded and the rest wait in arrival order.
     */
    public static List<TripTask> tripTasks;

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        httpCommCenter = new HttpCommCenter(getApplicationContext());
        offLineDBManager = new OffLineDBManager(getApplicationContext());
        tripTasks = new ArrayList<TripTask>();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("debug", "service is start!!");
        if (intent != null) {
            Logger.i("debug", "intent != null!!");
            String action = intent.getAction();
            if (action == null) {
                return super.onStartCommand(intent, flags, startId);
            }

            long id = intent.getLongExtra("id", 0);
            if (action.equals("com.oblarel.service.down_cancel")) {
                cancelTrip(id);
            } else if (action.equals("com.oblarel.service.down_trip")) {

                // A trip that is already queued is ignored, so a repeated request starts no second
                // download.
                if (!isTripTaskExists(id)) {
                    List<String> urls = intent.getStringArrayListExtra("urls");
                    // A trip with nothing to download is finished at once instead of waiting in
                    // the queue behind a running trip.
                    if (urls != null && urls.isEmpty() && getTripTaskCount() > 0) {
                        finishTrip(id);
                    } else if (urls != null) {
                        File directory = PathUtility.getOffTripDir(id + "");
                        // An empty queue starts a new round, so both counters reset; otherwise
                        // this trip's URLs are added to the running total. Example: trip A with 4
                        // URLs starts at 0/4, and trip B with 3 URLs arriving after 2 downloads
                        // makes it 2/7.
                        if (tripTasks.size() == 0) {
                            downloadedCount = 0;
                            totalCount = 0;
                        }
                        totalCount += urls.size();

                        TripEventListener listener = new TripEventListener();
                        listener.directory = directory;
                        listener.tripId = id;
                        listener.urls = urls;
                        // This listener is only used when this trip is the head here; a waiting
                        // trip gets a new listener from downloadTripTask when it moves up.
                        listener.targetCount = downloadedCount + urls.size();

                        TripTask task = new TripTask();
                        task.tripId = id;
                        task.urls = urls;
                        addTripTask(task);

                        // 表示正在下载
                        offLineDBManager.updateTripDownEnd(id, 2);

                        // Only a trip that is now the sole entry starts downloading here; a trip
                        // added behind a running one waits until the head finishes.
                        if (getTripTaskCount() == 1) {
                            showNotification();
                            int urlSize = urls.size();

                            // With no other trip and an empty URL list the total is 0, so the
                            // notification is shown and closed at once and the trip is finished
                            // without any request.
                            if (totalCount == 0) {
                                finishNotification();
                                finishTrip(id);
                            }

                            for (int i = 0; i < urlSize; i++) {
                                String fileName = Utility.md5(urls.get(i));
                                File file = new File(directory, fileName);
                                // A file already on disk, an empty URL or the literal string null
                                // counts as done without a request, so the counters still reach
                                // the total.
                                if (file.exists()
                                        || TextUtils.isEmpty(urls.get(i))
                                        || "null".equalsIgnoreCase(urls.get(i))) {
                                    downloadedCount++;
                                    if (downloadedCount == totalCount) {
                                        finishNotification();
                                        finishTrip(id);
                                    } else {
                                        updateProgress(listener.tripId,
                                                downloadedCount, totalCount);

                                        if (listener.targetCount == downloadedCount
                                                && getTripTaskCount() > 0) {
                                            finishTrip(listener.tripId);
                                            TripTask nextTask = getTripTask(0);
                                            if (nextTask != null) {
                                                downloadTripTask(nextTask);
                                            }
                                        }
                                    }
                                } else {
                                    // Each missing file is requested with its index as the where
                                    // argument, which the listener uses to find the URL again; all
                                    // trip requests share the download_trip tag, so cancelTrip can
                                    // stop them together.
                                    httpCommCenter.addTaskWithExtra(
                                            urls.get(i), listener, i,
                                            "download_trip");
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the one ongoing notification for the whole queue, keyed by the notifi_downloading
     * string id that the other notification methods reuse. It also sets notificationManager again,
     * because finishNotification and cancelNotification clear it.
     */
    public void showNotification() {
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();

        remoteViews = new RemoteViews(getPackageName(), R.layout.syncing_notification);
        remoteViews.setTextViewText(R.id.tvSyncing, getString(
                R.string.notifi_downloading, downloadedCount, totalCount));

        notification.contentView = remoteViews;
        notification.tickerText = getString(R.string.notifi_download_begin,
                downloadedCount, totalCount);
        notification.icon = R.drawable.notification_icon;
        // FLAG_NO_CLEAR stops the user from dismissing the notification while downloads run.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The bar starts at 0 of 100; updateProgress then switches it to item counts.
        notification.contentView.setProgressBar(R.id.pbSync, 100, 0, false);

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(
                this.getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notificationManager.notify(R.string.notifi_downloading, notification);
    }

    /**
     * Does nothing once notificationManager is null, which means the notification was finished or
     * cancelled.
     */
    public void updateProgress(long id, int currentSize, int totalSize) {
        if (notificationManager != null) {
            notification.contentView.setProgressBar(R.id.pbSync, totalSize,
                    currentSize, false);
            // A defaults value of 0 means repeated updates play no default sound, vibration or
            // lights.
            notification.defaults = 0;
            notification.contentView.setTextViewText(R.id.tvSyncing, this
                    .getString(R.string.notifi_downloading, currentSize,
                            totalSize));
            notificationManager.notify(R.string.notifi_downloading,
                    notification);

            // 当有行程下载进度更新时，更新下载列表的显示
            int size = getTripTaskCount();
            for (int i = 0; i < size; i++) {
                TripTask task = getTripTask(i);
                if (task != null) {
                    Intent broadIntent = new Intent();
                    broadIntent.setAction("com.oblarel.service.down_update");
                    broadIntent.putExtra("id", task.tripId);
                    // Type 0 marks a trip broadcast; DownloadManager uses type 1 for map
                    // downloads.
                    broadIntent.putExtra("type", 0);
                    sendBroadcast(broadIntent);
                }
            }
        }
    }

    /**
     * Shows the success ticker, then removes the notification, clears notificationManager so later
     * progress updates are skipped, and stops the service. Callers then run finishTrip for the
     * last trip.
     */
    public void finishNotification() {
        notification.tickerText = getString(R.string.notifi_download_success);
        if (notificationManager != null) {
            notificationManager.notify(R.string.notifi_downloading,
                    notification);
            notificationManager.cancel(R.string.notifi_downloading);
            notificationManager = null;
        }
        this.stopSelf();
    }

    public void cancelNotification() {
        notificationManager.cancel(R.string.notifi_downloading);
        notificationManager = null;
        this.stopSelf();
    }

    /**
     * The list helpers and cancelTrip all lock the service, so changes to the queue do not
     * interleave.
     */
    private synchronized void addTripTask(TripTask task) {
        tripTasks.add(task);
    }

    /**
     * Removes the first entry with this id, writes status 1 for the trip to the offline database
     * and broadcasts down_end with type 0. A trip that is not in the list still gets the database
     * write and the broadcast.
     */
    private synchronized void finishTrip(long id) {
        int size = tripTasks.size();
        for (int i = 0; i < size; i++) {
            if (tripTasks.get(i).tripId == id) {
                tripTasks.remove(i);
                break;
            }
        }

        offLineDBManager.updateTripDownEnd(id, 1);
        Intent intent = new Intent();
        intent.setAction("com.oblarel.service.down_end");
        intent.putExtra("type", 0);
        intent.putExtra("id", id);
        sendBroadcast(intent);
    }

    /**
     * Works like the removal in finishTrip, without the database write or broadcast; cancelTrip
     * uses it.
     */
    private synchronized void removeTripTask(long id) {
        int size = tripTasks.size();
        for (int i = 0; i < size; i++) {
            if (tripTasks.get(i).tripId == id) {
                tripTasks.remove(i);
                break;
            }
        }
    }


    /**
     * Returns null for an index past the end, which callers use to detect an empty queue.
     */
    private synchronized TripTask getTripTask(int index) {
        if (tripTasks != null && tripTasks.size() > index)
            return tripTasks.get(index);
        return null;
    }

    private synchronized int getTripTaskCount() {
        return tripTasks.size();
    }

    /**
     * Starts the trip that has become the head. targetCount is set from the current
     * downloadedCount, so it equals the count at which this trip's own URLs are all done. Example:
     * if the previous trip ended at 4 and this one has 3 URLs, targetCount is 7.
     */
    private void downloadTripTask(TripTask task) {
        TripEventListener listener = new TripEventListener();
        File directory = PathUtility.getOffTripDir(task.tripId + "");
        listener.directory = directory;
        listener.tripId = task.tripId;
        listener.urls = task.urls;
        int urlSize = task.urls.size();
        listener.targetCount = downloadedCount + urlSize;

        for (int i = 0; i < urlSize; i++) {
            String url = task.urls.get(i);
            String fileName = Utility.md5(url);
            File file = new File(directory, fileName);

            // Here only an existing file is counted without a request.
            if (file.exists()) {
                downloadedCount++;
                if (downloadedCount == totalCount) {
                    finishNotification();
                    finishTrip(listener.tripId);
                } else {
                    updateProgress(listener.tripId, downloadedCount, totalCount);

                    // Reaching targetCount below the overall total means this trip is complete
                    // while others still wait, so it is removed and the new head starts through a
                    // recursive call.
                    if (listener.targetCount == downloadedCount
                            && getTripTaskCount() > 0) {
                        finishTrip(listener.tripId);
                        TripTask nextTask = getTripTask(0);
                        if (nextTask != null) {
                            downloadTripTask(nextTask);
                        }
                    }
                }
            } else {
                httpCommCenter.addTaskWithExtra(
                        url, listener, i,
                        "download_trip");
            }
        }
    }

    /**
     * Writes status 4 for the trip. Only when the trip is the head are its requests cancelled and
     * the next trip started. size is read once, so after a removal any index past the end gets
     * null from getTripTask and is skipped.
     */
    private synchronized void cancelTrip(long id) {
        int size = getTripTaskCount();
        for (int i = 0; i < size; i++) {
            TripTask task = getTripTask(i);
            if (task != null && task.tripId == id) {

                offLineDBManager.updateTripDownEnd(id, 4);

                if (i == 0) {
                    // Cancels every request tagged download_trip, and only the head trip has sent
                    // such requests.
                    OkHttpClientManager.getInstance().cancelTag("download_trip");
                    removeTripTask(task.tripId);
                    // size still counts the cancelled trip, so 1 means nothing is left to
                    // download.
                    if (size == 1) {
                        Logger.i("debug", "cancelNotification");
                        cancelNotification();
                    } else {

                        // downloadedCount restarts at 0, and totalCount becomes the URL count of
                        // the trips still queued.
                        downloadedCount = 0;
                        totalCount = 0;
                        for (int j = 0; j < tripTasks.size(); j++) {
                            totalCount += tripTasks.get(j).urls.size();
                        }
                        downloadTripTask(getTripTask(0));

                    }
                } else {
                    removeTripTask(task.tripId);
                    // A waiting trip has sent no requests, so taking its URLs off the total is
                    // enough and the head's progress is unchanged.
                    totalCount -= task.urls.size();
                }


                // down_stop is broadcast for every cancelled trip, whether it was the head or
                // waiting.
                Intent intent = new Intent();
                intent.setAction("com.oblarel.service.down_stop");
                intent.putExtra("type", 0);
                intent.putExtra("id", id);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Not synchronized. Returns false while tripTasks is null, which holds until the service is
     * first created.
     */
    public final static boolean isTripTaskExists(long tripId) {
        boolean flag = false;
        if (tripTasks != null) {
            int size = tripTasks.size();
            for (int i = 0; i < size; i++) {
                if (tripId == tripTasks.get(i).tripId){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * One queued trip: its id and its full URL list, in the order that the listener's where index
     * refers to.
     */
    public class TripTask {
        public long tripId;
        public List<String> urls;
    }

    /**
     * Receives the HTTP results for one trip's requests; only onReturnBytes acts on them.
     */
    public class TripEventListener implements HttpTask.EventListener {
        List<String> urls;
        File directory;
        long tripId;
        /**
         * The downloadedCount value at which all of this trip's URLs are counted.
         */
        int targetCount;

        @Override
        public void onStart(int where) {
        }

        @Override
        public void onReturnValues(String values, int where, int responseCode) {

        }

        @Override
        public void onReturnBytes(byte[] datas, int where, int responseCode) {

            // A non-200 code or a null body writes nothing, but the runnable below still counts
            // the URL, so a failed item does not stall the trip.
            if (responseCode == 200 && datas != null) {
                String url = urls.get(where);
                String fileName = Utility.md5(url);
                File file = new File(directory, fileName);
                // An existing file is deleted first so that the new body replaces it.
                if (file.exists()) {
                    file.delete();
                    Logger.e("file is exists");
                }

                try {
                    file.createNewFile();
                    FileOutputStream os = new FileOutputStream(file);
                    try {
                        os.write(datas);
                        os.flush();
                    } finally {
                        os.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // On a write error the partial file is removed, so a later run requests it
                    // again instead of treating it as present.
                    file.delete();
                    e.printStackTrace();
                }
            }
            // Counting is posted to the main-thread Handler, so counters and queue change on one
            // thread whatever thread this callback runs on.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    TripTask head = getTripTask(0);
                    // Responses for a trip that is no longer the head, such as one just cancelled,
                    // are dropped so that they do not move the counters.
                    if (head == null || head.tripId != tripId) {
                        return;
                    }
                    downloadedCount++;
                    // When the count equals the total, every queued trip is done, so the
                    // notification is closed before this trip is finished.
                    if (downloadedCount == totalCount) {
                        finishNotification();
                        finishTrip(tripId);
                    } else {
                        updateProgress(tripId, downloadedCount, totalCount);
                        if (targetCount == downloadedCount
                                && getTripTaskCount() > 0) {
                            finishTrip(tripId);
                            TripTask nextTask = getTripTask(0);
                            if (nextTask != null) {
                                downloadTripTask(nextTask);
                            }
                        }
                    }
                }
            });

        }
    }

}
