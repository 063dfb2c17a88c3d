/*
 * Turns source images into resized, rotated JPEG photos on a background worker thread, and marks
 * each finished photo ready in the trip data. At creation the service queues a Task for every
 * not-ready track of the primary and secondary trips, and later "task" intents add single tasks;
 * targetPaths keeps one pending entry per target. A MakePhotos thread drains the task list in
 * order: it decodes a subsampled bitmap, scales the longer side to at most 1600 pixels, rotates
 * it, writes it as JPEG and then broadcasts "makePhotoEnd". The running flag is read and set under
 * the service lock, so one worker drains the list, and the service stops itself once the list is
 * empty.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.oblarel.bean.Track;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakePhotoService extends Service {
    private CurrentTripCenter tripCenter;
    /**
     * Pending work in FIFO order. It is a synchronized list because onStartCommand adds to it on
     * the main thread while the worker removes from the head.
     */
    private List<Task> tasks;
    /**
     * Targets that are queued or being made, used only as a set, so every value is true. An entry
     * is removed when its task finishes or fails, so the same target can be requested again
     * afterwards.
     */
    private Map<String, Boolean> targetPaths;
    /**
     * True while a worker thread owns the queue. It is volatile so the main thread sees the
     * worker's final reset, and outside onCreate it is changed together with the queue check under
     * the service lock.
     */
    private volatile boolean running;

    /**
     * Both limits go to computeInSampleSize for decoding, and they also cap the longer side of the
     * final photo.
     */
    private final int maxWidth;
    private final int maxHeight;

    public MakePhotoService() {
        maxWidth = 1600;
        maxHeight = 1600;

        running = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e("MakePhotoService onCreate");

        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());

        // Both collections must exist before any task is queued, here or by onStartCommand, which
        // only runs after onCreate.
        targetPaths = Collections.synchronizedMap(new HashMap<String, Boolean>());
        tasks = Collections.synchronizedList(new ArrayList<Task>());
        // Tracks whose photo is not ready yet, from the primary trip and then the secondary one.
        // Each becomes a task with its source, type, target path and coordinates.
        List<Track> tracks = tripCenter.getNotReadyTracks();
        tracks.addAll(tripCenter.getNotReadyTracksOfSecondary());

        if (tracks != null) {
            int count = tracks.size();
            Logger.e("MakePhotoService track count:" + count);
            for (int i = 0; i < count; i++) {
                Track track = tracks.get(i);

                Task task = new Task();
                task.sourcePath = track.photoSource;
                task.sourceType = track.sourceType;
                task.targetPath = track.photo;
                task.latitude = track.earthLatitude;
                task.longitude = track.earthLongitude;

                tasks.add(task);
                targetPaths.put(task.targetPath, true);
            }
        }

        // With nothing to make, the service stops at once instead of starting a thread.
        if (tasks.size() > 0) {
            running = true;
            MakePhotos makePhotos = new MakePhotos();
            makePhotos.start();
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "task" intent carries targetPath, sourcePath and sourceType, and sourceType defaults
        // to -1 when it is missing. Any other action is only logged.
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) return super.onStartCommand(intent, flags, startId);

            Logger.e("MakePhotoService track action:" + action);

            if ("task".equals(action)) {
                String targetPath = intent.getStringExtra("targetPath");
                // A target that is already queued or in progress is ignored, so repeated requests
                // for the same photo produce one task.
                if (targetPaths.get(targetPath) == null) {
                    String sourcePath = intent.getStringExtra("sourcePath");
                    int sourceType = intent.getIntExtra("sourceType", -1);

                    // Tasks from intents carry no coordinates, so latitude and longitude stay at
                    // the double default of 0.0.
                    Task task = new Task();
                    task.sourcePath = sourcePath;
                    task.sourceType = sourceType;
                    task.targetPath = targetPath;

                    // The queue add and the running test share the lock the worker takes when it
                    // finds the queue empty. A task added just as the worker leaves its loop is
                    // therefore either seen by the worker's recheck or starts a new worker here.
                    synchronized (MakePhotoService.this) {
                        tasks.add(task);
                        targetPaths.put(task.targetPath, true);

                        if (!running) {
                            running = true;
                            MakePhotos makePhotos = new MakePhotos();
                            makePhotos.start();
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Worker that takes tasks from the head of the queue one at a time. Each failure path drops
     * the task's target from targetPaths and moves on with continue.
     */
    private class MakePhotos extends Thread {
        @Override
        public void run() {
            while (tasks.size() > 0) {
                Logger.e("tasks size = " + tasks.size());
                Task task = tasks.remove(0);

                long start = System.currentTimeMillis();

                Bitmap tempBitmap = null;
                Bitmap thumbBitmap = null;
                Bitmap rotatedBitmap = null;

                // Type 1: sourcePath is a content URI. The MediaStore row supplies the file path
                // and the stored orientation in degrees, which becomes the rotation.
                if (task.sourceType == 1) {
                    Uri uri = Uri.parse(task.sourcePath);
                    Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, new String[]{});
                    if (cursor != null && cursor.moveToNext()) {
                        int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();

                        Logger.debug("MakePhotoService", "path = " + path);

                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        try {
                            FileInputStream fis = new FileInputStream(path);
                            // The first pass reads only the image size, which computeInSampleSize
                            // turns into a subsampling factor from the 1600 limits. The second
                            // pass then decodes the pixels at that factor.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);

                            options.inSampleSize = ImageUtility.computeInSampleSize(options, maxWidth, maxHeight);

                            Logger.e("inSampleSize:" + options.inSampleSize);

                            options.inJustDecodeBounds = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            options.inTempStorage = new byte[16 * 1024];

                            tempBitmap = BitmapFactory.decodeFile(path, options);
                            fis.close();
                        } catch (Exception e) {
                            Logger.e("Make Photo Failure");
                        }
                        // A decode failure, whether caught above or returned as null, drops the
                        // task without writing anything.
                        if (tempBitmap == null) {
                            targetPaths.remove(task.targetPath);
                            tasks.remove(task);
                            continue;
                        }
                        float tempBitmapH = tempBitmap.getHeight();
                        float tempBitmapW = tempBitmap.getWidth();

                        Logger.debug("MakePhotoService", "tempBitmapH = " + tempBitmapH + "; tempBitmapW" + tempBitmapW);

                        // Comparing the height and width shares of their sum is the same as
                        // testing height > width, so a square image counts as landscape.
                        boolean isPortrait = ((tempBitmapH / (tempBitmapH + tempBitmapW)) > (tempBitmapW / (tempBitmapH + tempBitmapW)));
                        int outH = (int) tempBitmapH;
                        int outW = (int) tempBitmapW;

                        try {
                            // The requested size equals the bitmap's own, so the whole frame is
                            // kept. OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle tempBitmap,
                            // which is why only its saved height and width are used afterwards.
                            thumbBitmap = ThumbnailUtils.extractThumbnail(tempBitmap, outW, outH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        } catch (OutOfMemoryError e) {
                            Logger.e("MakePhotoService OutOfMemoryError");
                        }

                        if (thumbBitmap == null) {
                            targetPaths.remove(task.targetPath);
                            tasks.remove(task);
                            continue;
                        }

                        // Scales so the longer side is at most 1600. A portrait 2000 high and 1500
                        // wide gets s = 1600 / 2000 = 0.8 and comes out 1600 by 1200, while a
                        // landscape 1500 wide keeps s = 1 because only sides above the limit
                        // shrink.
                        float s = 1f;
                        if (isPortrait) {
                            if (tempBitmapH > maxHeight) {
                                s = (float) maxHeight / tempBitmapH;
                            }
                        } else {
                            if (tempBitmapW > maxWidth) {
                                s = (float) maxWidth / tempBitmapW;
                            }
                        }

                        Logger.debug("photoO", "in h = " + tempBitmapH + "; in w = " + tempBitmapW + "; out h = " + thumbBitmap.getHeight() + "; out w = " + thumbBitmap.getWidth());

                        // Rotation and scale are folded into one matrix, so createBitmap makes a
                        // single new bitmap. With a 90 or 270 degree turn the output's width and
                        // height swap.
                        matrix.postScale(s, s);
                        try {
                            rotatedBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError e) {
                            rotatedBitmap = null;
                            Logger.e("MakePhotoService OutOfMemoryError");
                        }

                        if (rotatedBitmap == null) {
                            targetPaths.remove(task.targetPath);
                            tasks.remove(task);
                            continue;
                        }

                        Logger.debug("photoO", "orientation = " + orientation);
                        Logger.debug("photoO", "rotatedBitmap h = " + rotatedBitmap.getHeight() + "; w = " + rotatedBitmap.getWidth());
                    } else {
                        if (cursor != null)
                            cursor.close();
                        targetPaths.remove(task.targetPath);
                        tasks.remove(task);
                        continue;
                    }
                }

                // Type 0: sourcePath is a file path, and the rotation comes from that file's EXIF
                // data instead of MediaStore. The decode, thumbnail and scale steps repeat those
                // of type 1.
                if (task.sourceType == 0) {
                    String path = task.sourcePath;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    try {
                        FileInputStream fis = new FileInputStream(path);
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        options.inSampleSize = ImageUtility.computeInSampleSize(options, maxWidth, maxHeight);

                        Logger.e("inSampleSize:" + options.inSampleSize);

                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[16 * 1024];

                        tempBitmap = BitmapFactory.decodeFile(path, options);
                        fis.close();
                    } catch (Exception e) {
                        Logger.e("Make Photo Failure");
                    }

                    if (tempBitmap == null) {
                        targetPaths.remove(task.targetPath);
                        tasks.remove(task);
                        continue;
                    }

                    float tempBitmapH = tempBitmap.getHeight();
                    float tempBitmapW = tempBitmap.getWidth();

                    boolean isPortrait = ((tempBitmapH / (tempBitmapH + tempBitmapW)) > (tempBitmapW / (tempBitmapH + tempBitmapW)));
                    int outH = (int) tempBitmapH;
                    int outW = (int) tempBitmapW;

                    try {
                        thumbBitmap = ThumbnailUtils.extractThumbnail(tempBitmap, outW, outH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    } catch (OutOfMemoryError e) {
                        Logger.e("MakePhotoService OutOfMemoryError");
                    }

                    if (thumbBitmap == null) {
                        targetPaths.remove(task.targetPath);
                        tasks.remove(task);
                        continue;
                    }

                    float s = 1f;
                    if (isPortrait) {
                        if (tempBitmapH > maxHeight) {
                            s = (float) maxHeight / tempBitmapH;
                        }
                    } else {
                        if (tempBitmapW > maxWidth) {
                            s = (float) maxWidth / tempBitmapW;
                        }
                    }

                    Logger.debug("photoO", "in h = " + tempBitmapH + "; in w = " + tempBitmapW + "; out h = " + thumbBitmap.getHeight() + "; out w = " + thumbBitmap.getWidth());

                    Matrix matrix = new Matrix();
                    matrix.postRotate(ImageUtility.getExifRotation(path));
                    matrix.postScale(s, s);

                    try {
                        rotatedBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight(), matrix, true);
                    } catch (OutOfMemoryError e) {
                        rotatedBitmap = null;
                        Logger.e("MakePhotoService OutOfMemoryError");
                    }

                    if (rotatedBitmap == null) {
                        targetPaths.remove(task.targetPath);
                        tasks.remove(task);
                        continue;
                    }

                    Logger.debug("photoO", "rotatedBitmap h = " + rotatedBitmap.getHeight() + "; w = " + rotatedBitmap.getWidth());
                }

                // Both source branches reach here with rotatedBitmap set, because every failure
                // inside them ends in continue.
                Logger.e("rotated h = " + rotatedBitmap.getHeight() + "; w = " + rotatedBitmap.getWidth());

                File photo = new File(task.targetPath);
                FileOutputStream output = null;
                boolean written = false;
                try {
                    output = new FileOutputStream(photo);

                    long saveBitmapTime = System.currentTimeMillis();

                    // Writes JPEG at quality 85 to the target path, replacing any file already
                    // there. written records that this main copy is complete.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    output.flush();
                    output.close();
                    written = true;

                    // File sources also get a copy under the same name in the DCIM folder. The
                    // copy is made only when createNewFile succeeds, so an existing DCIM file is
                    // never overwritten.
                    if (task.sourceType == 0) {
                        File file = PathUtility.getDcimFile(photo.getName());
                        Logger.e("file path = " + file.getPath());
                        if (file.createNewFile()) {
                            output = new FileOutputStream(file);
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                            output.flush();
                            output.close();

                            // Asks the media scanner to index the new copy so MediaStore picks it
                            // up.
                            scanMediaFile(file.getAbsolutePath());

                            ExifInterfaceImpl oldexif = new ExifInterfaceImpl(task.sourcePath);
                            ExifInterfaceImpl newexif = new ExifInterfaceImpl(file.getPath());

                            // Every tag present in the source file is copied onto the DCIM copy,
                            // and when the task has coordinates its GPS values are set over the
                            // copied ones.
                            for (String tag : oldexif.getTagNames()) {
                                if (oldexif.hasTag(tag))
                                    newexif.setAttribute(tag, oldexif.getAttribute(tag));
                            }

                            // GPS is written only when neither coordinate equals 2000. A positive
                            // latitude gives N and any other gives S; a positive longitude gives E
                            // and any other gives W.
                            if (task.latitude != 2000 && task.longitude != 2000) {
                                newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Utility.toGpsCoordinateString(task.latitude));
                                newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Utility.toGpsCoordinateString(task.longitude));
                                newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, task.latitude > 0 ? "N" : "S");
                                newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, task.longitude > 0 ? "E" : "W");
                            }
                        }
                    }
                    Logger.e("saveBitmap time is = " + (System.currentTimeMillis() - saveBitmapTime));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Both bitmaps are released on every path that reaches the save step, whether or
                // not writing succeeded.
                thumbBitmap.recycle();
                rotatedBitmap.recycle();
                System.gc();

                // A target that could not be written is dropped like a photo that could not be
                // decoded; a failed DCIM copy still leaves the photo ready.
                if (!written) {
                    targetPaths.remove(task.targetPath);
                    tasks.remove(task);
                    continue;
                }
                // Only after a successful write is the photo marked ready in the trip data and the
                // end broadcast sent.
                tripCenter.setDataReadyByPhoto(task.targetPath, true);

                Logger.e("task.targetPath = " + task.targetPath);

                Logger.e("pro bitmap = " + (System.currentTimeMillis() - start));
                // The target leaves targetPaths before the broadcast, so a listener that requests
                // it again gets a new task.
                targetPaths.remove(task.targetPath);
                tasks.remove(task);

                // Listeners get "makePhotoEnd" with a targetPath extra naming the finished photo.
                Intent intent = new Intent();
                intent.setAction("makePhotoEnd");
                intent.putExtra("targetPath", task.targetPath);
                sendBroadcast(intent);
            }

            // Under the lock, tasks queued after the loop exited get a new worker. Otherwise the
            // service stops and clears running, so the next "task" intent starts a new thread.
            synchronized (MakePhotoService.this) {
                if (tasks.size() > 0) {
                    new MakePhotos().start();
                    return;
                }
                stopSelf();
                running = false;
            }
        }
    }

    /**
     * Starts the scan without a MIME type and without a completion callback.
     */
    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * One photo job. sourceType picks the content-URI path (1) or the file path (0), and
     * targetPath is both the output file and the key in targetPaths.
     */
    private class Task {
        public String sourcePath;
        public int sourceType;
        public String targetPath;
        public double latitude;
        public double longitude;
    }
}
