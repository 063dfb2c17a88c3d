/*
 * Downloads a package file over HTTP on a worker thread, writes it to the file that
 * PathUtility.getApkFile gives, shows progress in a status-bar notification, and opens the system
 * package viewer when the file is complete. onStartCommand checks connectivity and, only when no
 * download is running, takes the URL from the intent, shows the notification and starts the
 * thread. The worker reports each step through postState, which stores the state and byte counts
 * and hands a snapshot to a short-lived HttpThread. That thread posts an HttpRunnable to the
 * Handler, which updates or replaces the notification, opens the file on completion and informs an
 * optional observer. showNotification must run before any progress or error update reaches the
 * notification.
 */
package com.oblarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    // 1 idle, 3 connecting, 5 downloading, 6 downloaded, 7 download thread finished,
    // -1 server error, -2 network error
    private volatile int downloadState;
    private ConnectivityManager connectivityManager;
    private Notification notification = null;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    /**
     * Total length last passed to postState, written from the worker thread; -1 when the server
     * sent no length.
     */
    private long totalBytes;
    /**
     * Bytes received as of the last postState call.
     */
    private long progressBytes;
    /**
     * When true, progress is posted every 1% of the length; left false here, so it is posted about
     * every 1/33 of it.
     */
    private boolean percentProgress = false;
    /**
     * Optional listener told of every dispatched state after the service handles it; null means no
     * callback.
     */
    private HttpObserver httpObserver = null;
    /**
     * The same name is used to write the download and to open it afterwards.
     */
    private String apkFileName = "oblarel.apk";
    /**
     * Replaced only when a start command arrives while the service is idle.
     */
    private String downloadUrl = null;
    /**
     * Read by saveStream between reads, set by cancelDownload and cleared by every start command.
     */
    private boolean cancelled = false;
    /**
     * Created with the service, so posted runnables run on the service's main thread, where the
     * notification and activity calls are made.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting idle lets the first start command begin a download.
        downloadState = 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, starts nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // States 7, 1, -1 and -2 count as idle; during 3, 5 or 6 a repeated command keeps the
        // current URL and starts no second thread.
        boolean downloadIdle = downloadState == 7
                || downloadState == 1
                || downloadState == -1
                || downloadState == -2;
        if (downloadIdle) {
            downloadUrl = intent.getStringExtra("download_url");
        }

        // Cleared even when the command arrives during a running download.
        cancelled = false;
        // check network accessible.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no connected network the service shows a toast and stops, and the state stays as it
        // was.
        if (info == null || !info.isConnected()) {
            Utility.showToast(this, R.string.toast_error_network);
            stopSelf();
        } else if (downloadIdle) {
            // The busy state is set here, before the thread starts, so a second command arriving
            // at once sees the download as running.
            downloadState = 3;
            showNotification();
            startDownload();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void startDownload() {
        // After downloadApk returns, whatever the outcome, state 7 is posted so a later command
        // can start a new download.
        Thread mThread = new Thread() {
            @Override
            public void run() {
                downloadApk();
                postState(7, 0, 0);
            }
        };
        mThread.start();
    }

    /**
     * One new thread per call, whose only work is posting to handler; the snapshot taken in its
     * constructor keeps later calls from changing what a queued update shows.
     */
    private void postState(int tmpState, long tmpCurrent, long tmpTotal) {
        this.downloadState = tmpState;
        this.progressBytes = tmpCurrent;
        this.totalBytes = tmpTotal;
        HttpThread httpThread = new HttpThread(downloadState, this.progressBytes, this.totalBytes, this.apkFileName);
        httpThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the percentage on the existing content view, capped at 100; 250,000 of 1,000,000 bytes
     * gives 25, and an unknown or zero total gives 0. Setting defaults to 0 keeps repeated updates
     * from playing the default sound or vibration.
     */
    public void updateProgress(long tmpCurrent, long tmpTotal) {
        RemoteViews contentView = notification.contentView;
        int percent;
        if (tmpTotal > 0) {
            // The product is computed in long, so large byte counts do not wrap as they would in
            // int.
            percent = (int) ((100 * tmpCurrent) / tmpTotal);

            if (percent > 100) {
                percent = 100;
            }
        } else {
            percent = 0;
        }
        contentView.setProgressBar(R.id.pbSync, 100,
                percent, false);
        notification.defaults = 0;
        notification.tickerText = getText(R.string.notifi_app_downloading);
        notificationManager.notify(R.string.notifi_app_downloading,
                notification);
    }

    /**
     * Does nothing if the file is absent; otherwise views it with the package-archive MIME type in
     * a new task, which a service needs to start an activity, then stops the service.
     */
    public void openFile(String name) {
        File file = PathUtility.getApkFile(name);
        file.getPath();
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
            stopSelf();
        }
    }

    /**
     * Builds a fresh notification with the custom layout and a bar at 0. Every update and cancel
     * uses the id R.string.notifi_app_downloading, so they all act on this one entry.
     */
    public void showNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new Notification();
        remoteViews = new RemoteViews(getPackageName(), R.layout.syncing_notification);
        remoteViews.setTextViewText(R.id.tvSyncing, getText(R.string.notifi_app_downloading));
        notification.contentView = remoteViews;
        notification.tickerText = getText(R.string.notifi_app_downloading);
        notification.icon = R.drawable.notification_icon;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView.setProgressBar(R.id.pbSync, 100, 0, false);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notificationManager.notify(R.string.notifi_app_downloading, notification);
    }

    /**
     * Uses a 10-second connect and read timeout. A non-200 response posts -1 and any exception
     * posts -2; otherwise saveStream posts the later states.
     */
    private void downloadApk() {
        try {
            URL mUrl = new URL(downloadUrl);
            HttpURLConnection mConn = (HttpURLConnection) mUrl.openConnection();
            mConn.setConnectTimeout(10000);
            mConn.setReadTimeout(10000);
            this.postState(3, 0, 0);
            mConn.connect();
            if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // -1 stands for unknown length when the header is missing or empty.
                long totalLength = -1;
                String contentLength = mConn.getHeaderField("Content-length");
                if (contentLength != null && contentLength.length() > 0) {
                    // The header is parsed as an int, so a value beyond int range throws and ends
                    // in state -2.
                    totalLength = Integer.valueOf(Integer.parseInt(contentLength));
                }
                this.postState(5, 0, 0);
                InputStream inStream = mConn.getInputStream();
                File ftemp = PathUtility.getApkFile(apkFileName);
                // A file left from an earlier download is deleted before the new one is written.
                if (ftemp.exists()) {
                    ftemp.delete();
                    Logger.e("file is exists");
                }
                this.saveStream(inStream, apkFileName, totalLength);
                inStream.close();

            } else {
                this.postState(-1, 0, 0);
            }
            mConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            this.postState(-2, 0, 0);
        }
    }

    /**
     * @param fileName    下载文件名
     * @param totalLength 文件长度
     */
    private void saveStream(InputStream inStream, String fileName, long totalLength) {
        FileOutputStream fileOutput = null;
        byte[] buf = new byte[1024];
        int readCount = 0;
        long receivedBytes;
        long nextNotificationPoint;

        try {
            File file = PathUtility.getApkFile(fileName);
            fileOutput = new FileOutputStream(file);
            if (this.percentProgress) {
                nextNotificationPoint = totalLength / 100;
            } else {
                nextNotificationPoint = totalLength / 33;
            }

            receivedBytes = 0;
            this.postState(5, 0, totalLength);
            while (true) {
                readCount = inStream.read(buf, 0, 1024);
                if (readCount == -1)
                    break;
                // A cancel is seen only after a read; that chunk is not written, no final state is
                // posted, and the partial file stays on disk.
                if (cancelled)
                    return;
                fileOutput.write(buf, 0, readCount);
                receivedBytes += readCount;
                if (receivedBytes >= nextNotificationPoint) {
                    this.postState(5, receivedBytes,
                            totalLength);
                    nextNotificationPoint += (this.percentProgress) ? (totalLength / 100) : (totalLength / 33);
                }
            }
            // State 6 makes the handler remove the progress notification and open the file.
            this.postState(6, receivedBytes,
                    totalLength);
            fileOutput.close();
            inStream.close();
        } catch (Exception e) {
            // Any read or write failure is reported as a network error.
            this.postState(-2, 0, 0);
        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes the progress notification and sets the flag; the worker notices it only at its next
     * read.
     */
    public void cancelDownload() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.notifi_app_downloading);
        cancelled = true;
    }

    /**
     * Swaps in a content view with the error text on the same notification id, relying on the
     * notification and manager that showNotification set.
     */
    public void showError() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.syncing_notification);
        remoteViews.setTextViewText(R.id.tvSyncing, getText(R.string.notifi_downloading_error));
        notification.contentView = remoteViews;
        notificationManager.notify(R.string.notifi_app_downloading, notification);
    }

    /**
     * Called on the handler thread after the service has handled the state itself.
     */
    interface HttpObserver {

        /**
         * Called when the download state changes.
         *
         * @param state   the state.
         * @param current bytes current processed.
         * @param total   bytes to process.
         * @param path    the downloaded file name.
         */
        void onStateChanged(int state, long current, long total, String path);

    }

    /**
     * Carries one state snapshot from the worker thread to the handler.
     */
    class HttpThread extends Thread {

        public int state;
        public long current;
        public long total;
        public String path;

        public HttpThread(int tmpState, long tmpCurrent, long tmpTotal,
                          String tmpPath) {
            this.state = tmpState;
            this.current = tmpCurrent;
            this.total = tmpTotal;
            this.path = tmpPath;
        }

        @Override
        public void run() {
            HttpRunnable httpRunnable = new HttpRunnable(this.state,
                    this.current, this.total, this.path);
            handler.post(httpRunnable);
        }
    }

    /**
     * Runs on the handler thread and acts by state: 6 removes the notification and opens the file
     * named by path, 5 updates progress, and -1 or -2 show the error. States 3 and 7 only reach
     * the observer. An exception here posts -2, which comes back through this same runnable.
     */
    class HttpRunnable implements Runnable {

        public int state;
        public long current;
        public long total;
        public String path;

        public HttpRunnable(int tmpState, long tmpCurrent, long tmpTotal,
                            String url) {
            this.state = tmpState;
            this.current = tmpCurrent;
            this.total = tmpTotal;
            this.path = url;
        }

        @Override
        public void run() {
            try {
                if (6 == this.state) {
                    cancelDownload();
                    openFile(this.path);
                } else if (5 == this.state) {
                    updateProgress(this.current, this.total);
                } else if (-1 == this.state
                        || -2 == this.state) {
                    showError();
                }
                if (httpObserver != null) {
                    httpObserver.onStateChanged(
                            this.state, this.current,
                            this.total, this.path);
                }
            } catch (Exception e) {
                postState(-2, 0, 0);
                e.printStackTrace();
            }
        }
    }
}
