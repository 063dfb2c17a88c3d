/*
 * Downloads the photos of a trip's tracks to local files in the background and makes thumbnails,
 * so that the trip can be shown from disk. Each start intent for the trip action looks up the
 * trip's tracks with photos of source type 3. Photos already saved under their hashed file name
 * are reused; the rest are queued on the HTTP center with their list index. TripEventListener
 * saves each returned photo, points its track at the local path and counts it. Progress is
 * broadcast as each photo finishes, and once the count reaches the total the tracks are stored and
 * 100 is sent.
 */
package com.oblarel.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResumableTripService extends IntentService {

    private HttpCommCenter httpCenter;
    private CurrentTripCenter tripCenter;
    /**
     * Photos finished in the current batch, both reused and downloaded; it is compared with
     * totalCount to detect completion.
     */
    private int downloadedCount;
    private int totalCount;

    /**
     * Same order as the url list, so a download index picks both the url and the track it belongs
     * to.
     */
    private List<Track> tracks;
    private Handler handler;

    /**
     * Static so isDownloading can read it without an instance; it blocks a second batch from
     * starting while one is running.
     */
    private static boolean downloading;
    private Trip currentTrip;

    /**
     * Source type given to a track once its photo is a local file.
     */
    private final int localSourceType = 1;
    private String imageExtension = ".jpg";

    public ResumableTripService() {
        super("ResumableTripService");
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        httpCenter = new HttpCommCenter(getApplicationContext());
        tripCenter = CurrentTripCenter.getInstance(this);
        handler = new Handler();
        downloading = false;
        Logger.e("ResumableTripService onCreate downlaoding: " + downloading);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e("ResumableTripService onStartCommand downlaoding: " + downloading);
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
        	Logger.debug("debug", "intent != null!!");
            final String action = intent.getAction();
            // A missing trip_id gives 0.
            final long tripId = intent.getLongExtra("trip_id", 0);

            if (action.equals("com.oblarel.service.resumable_trip")) {
                List<Track> foundTracks = tripCenter
                        .getTracksWithPhotoBySourceType((int) tripId, 3);

                List<String> urls = new ArrayList<String>();
                for (Track track : foundTracks) {
                    urls.add(track.photo);
                }

                // A batch starts only when there is at least one photo and no batch is running;
                // otherwise the else branch reports 100 at once.
                if (urls != null && urls.size() > 0 && !downloading) {
                    downloading = true;
                    tracks = foundTracks;
                    File photoDir = PathUtility.getTrackPhotoDir((int) tripId);
                    currentTrip = tripCenter.getCurrentTrip();

                    TripEventListener eventListener = this.new TripEventListener();
                    eventListener.photoDir = photoDir;
                    eventListener.tripId = tripId;
                    eventListener.urls = urls;

                    // The per-batch counters are reset here, before any task is queued, because
                    // the listener's callbacks increment downloadedCount.
                    downloadedCount = 0;
                    totalCount = urls.size();
                    eventListener.expectedCount = downloadedCount + urls.size();
                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);

                        // The local name is the MD5 of the url plus .jpg, so a photo saved by an
                        // earlier run is found again and not downloaded twice.
                        File f = new File(photoDir, Utility.md5(url)
                                + imageExtension);
                        if (!f.exists()) {
                            // The index i travels with the task and comes back in onReturnBytes,
                            // where it selects the url and the track.
                            httpCenter.addTaskWithoutExtra(url, eventListener, i);
                        } else {
                            downloadedCount++;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses two bytes per pixel instead of four, which halves
                            // decode memory; thumbnails need no alpha.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap image = BitmapFactory.decodeFile(f.getPath(),
                                    options);

                            tracks.get(i).photo = f.getPath();
                            tracks.get(i).sourceType = localSourceType;

                            File thumbDirFile = PathUtility
                                    .getTrackPhotoThumbnailDir((int) tripId);
                            File thumbFile = new File(thumbDirFile,
                                    Utility.md5(url) + imageExtension);

                            if (image != null) {
                                // The first decode only supplies the dimensions; the second decode
                                // uses the sample size to get close to 250 by 250 for the
                                // thumbnail.
                                options.inSampleSize = ImageUtility
                                        .calculateSampleSize(image.getHeight(),
                                                image.getWidth(), 250, 250);
                                Bitmap scaleImage = BitmapFactory.decodeFile(
                                        f.getPath(), options);
                                try {
                                    // createNewFile returns false when the thumbnail already
                                    // exists, so an existing thumbnail is kept as it is.
                                    if (thumbFile.createNewFile()) {
                                        FileOutputStream fos = new FileOutputStream(thumbFile);
                                        scaleImage.compress(Bitmap.CompressFormat.JPEG,
                                                100, fos);

                                        fos.flush();
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // unreadable local file: download it again
                                downloadedCount--;
                                httpCenter.addTaskWithoutExtra(url, eventListener, i);
                            }

                            // Completion can happen here when every photo was already on disk and
                            // no download was queued.
                            if (downloadedCount == totalCount) {
                                stopSelf();

                                tripCenter.updateTracks(tracks);
                                sendProgress(tripId, 100);
                                downloading = false;
                            } else {
                                // 2 to 100 scale: with 3 of 10 done, 3 * 98 / 10 = 29 in integer
                                // division, plus 2 gives 31.
                                int progress = downloadedCount * 98
                                        / totalCount + 2;
                                sendProgress(tripId, progress);
                            }
                        }
                    }
                } else {
                    // Also reached when a batch is already running; the flag is cleared and the
                    // service stops.
                    sendProgress(tripId, 100);
                    downloading = false;
                    stopSelf();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e("ResumableTripService onDestroy: downlaoding " + downloading);
    }

    /**
     * Lets other components ask whether a batch is in progress.
     */
    public static boolean isDownloading(){
        return downloading;
    }

    /**
     * Holds the batch's directory, trip id and url list, so each callback can rebuild the file
     * name from its index alone.
     */
    public class TripEventListener implements HttpTask.EventListener {
    	File photoDir;
    	long tripId;
    	List<String> urls;
        int expectedCount;

        @Override
        public void onStart(int index) {
        }

        @Override
        public void onReturnValues(String returnValue, int index,
                                   int statusCode) {
        };

        /*
         * (non-Javadoc)
         *
         * @see
         * com.oblarel.net.HttpTask.EventListener#onReturnBytes(byte[], int,
         * int)
         */
        @Override
        public void onReturnBytes(byte[] value, final int index, int statusCode) {
            // Any status other than 200 goes to the else branch, where the photo is counted but
            // the track is left unchanged.
            if (statusCode == 200) {
                String url = urls.get(index);

                File f = new File(photoDir, Utility.md5(url) + imageExtension);
                // A leftover file with the same name is removed so the new bytes are not written
                // over stale content.
                if (f.exists()) {
                    f.delete();
                    Logger.e("file is exists");
                }
                boolean saved = false;
                try {
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(value);

                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    saved = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A half-written file is deleted so the next run's existence check does not
                // mistake it for a finished photo.
                if (!saved) {
                    f.delete();
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap image = BitmapFactory.decodeFile(f.getPath(), options);

                // Only a photo that was written without error is switched to its local path and
                // source type.
                if (saved) {
                    tracks.get(index).photo = f.getPath();
                    Logger.e("ResumableTripService file: " + f.getPath());
                    tracks.get(index).sourceType = localSourceType;
                }

                // If this photo is the trip's cover, matched by url ignoring case, the cover also
                // switches to the local path and the trip is saved.
                if (saved && url.equalsIgnoreCase(currentTrip.cover)) {
                    currentTrip.cover = f.getPath();
                    tripCenter.updateTrip(currentTrip);
                }

                File thumbDirFile = PathUtility
                        .getTrackPhotoThumbnailDir((int) tripId);
                File thumbFile = new File(thumbDirFile, Utility.md5(url)
                        + imageExtension);

                if (image != null) {
                    options.inSampleSize = ImageUtility.calculateSampleSize(image
                            .getHeight(), image.getWidth(), 250, 250);
                    Bitmap scaleImage = BitmapFactory.decodeFile(f.getPath(),
                            options);
                    try {
                        // Same rule as in onHandleIntent: an existing thumbnail is not rewritten.
                        if (thumbFile.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(thumbFile);
                            scaleImage.compress(Bitmap.CompressFormat.JPEG, 100,
                                    fos);

                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The handler was created in onCreate, so counting and completion run on that
                // thread's looper. This keeps increments from concurrent downloads in sequence.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadedCount++;
                        if (downloadedCount == totalCount) {
                            tripCenter.updateTracks(tracks);
                            stopSelf();
                            
                            sendProgress(tripId, 100);
                            downloading = false;
                        } else {
                            int progress = downloadedCount * 98 / totalCount + 2;
                            sendProgress(tripId, progress);
                        }
                    }
                });
            } else {
                // A failed download still counts towards the total so the batch can end; when it is
                // the last, the tracks are saved and completion is sent.
                downloadedCount++;
                if (downloadedCount == totalCount) {
                    tripCenter.updateTracks(tracks);
                    sendProgress(tripId, 100);
                    downloading = false;
                    stopSelf();
                }
            }
        }
    }

    /**
     * One broadcast action carries both intermediate progress and completion, which is the value
     * 100, together with the trip id.
     */
    private synchronized void sendProgress(long tripId, int progress) {
        Intent intent = new Intent();
        intent.setAction("com.oblarel.service.resumable_end");
        intent.putExtra("trip_id", tripId);
        intent.putExtra("progress_value", progress);
        sendBroadcast(intent);
    }

    public class TripTask {
    }
}
