/*
 * Uploads the current trip to the server in the background: the trip record, each of its photo or
 * video tracks, and its pending path points, and then ends the trip if it is marked ended.
 * onStartCommand checks the network and the trip's wifiSync setting, sets the shared syncing flag
 * and runs SyncRunable on a worker thread. SyncRunable sends requests whose request codes name the
 * work: 20 create, 21 update, 22 end trip, 30 path, 1000 plus index for a track add and 11000 plus
 * index for a track edit. uploadListener decodes those codes, stores server ids, broadcasts start,
 * progress and end intents, and calls onTaskFinished. onTaskFinished counts completions against
 * uploadTotal and, once they match, ends the trip, starts another round or stops the service.
 */
package com.oblarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.oblarel.R;
import com.oblarel.bean.Location;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetJourneyManager;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.okhttp.OkHttpClientManager;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.AMapTripEditActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state below (tracks, counters, syncing, syncThread) is shared between the service's own
 * callbacks and the worker thread that runs SyncRunable.
 */
public class SyncService extends Service {
    /**
     * One pass over the current trip. A trip with no server id gets only the create request; the
     * create callback then starts a fresh pass, which finds the stored id and goes on to the trip
     * update, the tracks and the path.
     */
    private class SyncRunable implements Runnable {

        @Override
        public void run() {

            Trip trip = tripCenter.getCurrentTrip();
            if (trip != null) {
                // Type 0 looks up the trip's server id; -1 means none is stored yet, which decides
                // between the two branches below.
                long tripNetId = idDbManager.getNetId(trip.id, 0);
                // Example: needUpload true with tripNetId -1 sends createTrip; needUpload false
                // goes straight to the tracks, even when tripNetId is -1.
                if (!trip.needUpload || tripNetId != -1L) {

                    Logger.e("trip is needUpload" + trip.needUpload);
                    if (trip.needUpload) {

                        // Geocoding runs on this worker thread; its region, address and city fill
                        // the trip's city, countryCode and province, in that order.
                        Location addr = AMapLocationUtility.reverseGeocode(trip.longitude, trip.latitude, SyncService.this);

                        trip.netId = tripNetId;
                        trip.city = addr.region;
                        trip.countryCode = addr.address;
                        trip.province = addr.city;

                        // Its callback, code 21, clears needUpload on success and counts one
                        // finished task either way.
                        tripManager.updateTrip(trip, 21, uploadListener);
                    }

                    // Kept in a field so uploadListener can map a request code back to a track by
                    // its index in this list.
                    tracks = tripCenter.getTripTracks();
                    int total = tracks.size();
                    Logger.e("response tracks size:" + total);
                    for (int i = 0; i < total; i++) {

                        // The stop action clears syncing; checking before each track ends the pass
                        // early, so no further requests are sent.
                        if (!syncing) {
                            return;
                        }

                        Track track = tracks.get(i);

                        // Photo tracks may first have to wait for their image. Video tracks go to
                        // the else branch: a waypoint request when the video file is already
                        // uploaded, a hand-off to UploadVideoManger when it still needs uploading,
                        // and nothing when neither flag is set.
                        if (!track.isVideo) {

                            // Only dataReady is refreshed during the wait, from a copy fetched by
                            // id; the other fields of this track stay as loaded.
                            boolean dataReady = track.dataReady;
                            int read_time = 0;
                            boolean shouldUpload = true;

                            // Waits in 2000 ms steps for the photo data. From the sixth wait on
                            // (about 12 s), each pass asks MakePhotoService to build the photo
                            // again. After the sixteenth wait (about 32 s) the track is given up
                            // and reported with statusCode -1 instead of being sent.
                            while (!dataReady) {
                                try {
                                    Thread.sleep(pollInterval);

                                    read_time++;
                                    Logger.e("read_time:" + read_time);

                                    // 等待了10秒还没有数据就执行操作

                                    if (read_time > 5) {
                                        // Asks MakePhotoService, with action task, to build the
                                        // photo at targetPath from sourcePath; this is sent again
                                        // on every later wait, up to the last.
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), MakePhotoService.class);
                                        intent.setAction("task");
                                        intent.putExtra("sourcePath", track.photoSource);
                                        intent.putExtra("sourceType", track.sourceType);
                                        intent.putExtra("targetPath", track.photo);

                                        startService(intent);

                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // onDestroy interrupts this thread; restoring the flag and
                                    // returning ends the whole pass, not just this track.
                                    Thread.currentThread().interrupt();
                                    return;
                                }

                                // If the track no longer exists, the whole pass ends here and the
                                // later tracks are not sent in this round.
                                final Track workingTrack = tripCenter.getTrackById(track.id);
                                if (workingTrack == null) {
                                    return;
                                }

                                dataReady = workingTrack.dataReady;

                                Logger.e("sync track  = " + track.toString());

                                // Checked after dataReady is refreshed, so a photo that turns
                                // ready on the sixteenth wait is still not sent: read_time is 16
                                // and the loop breaks with shouldUpload false.
                                if (read_time > 15) {
                                    shouldUpload = false;
                                    break;
                                }
                            }

                            // 数据准备好了，将tid附上
                            long trackNetId = track.netTrackId;
                            // A zero netTrackId means the track holds no cached server id, so the
                            // id table is asked with type 1; a -1 reply marks the track as new.
                            if (trackNetId == 0L) {
                                trackNetId = idDbManager.getNetId(track.id, 1);
                            }

                            // When both earth coordinates are 2000.0 and the attached netPoi has
                            // neither coordinate at 2000.0, the netPoi position is used as the
                            // mars position.
                            if (track.earthLatitude == 2000.0
                                    && track.earthLongitude == 2000.0 && track.netPoi != null
                                    && track.netPoi.lat != 2000.0 && track.netPoi.lng != 2000.0) {

                                track.marsLongitude = track.netPoi.lng;
                                track.marsLatitude = track.netPoi.lat;
                            }

                            // Geocoding happens only when neither mars coordinate is 2000.0;
                            // otherwise the city, countryCode and province fields keep their
                            // earlier values.
                            if (track.marsLongitude != 2000.0 && track.marsLatitude != 2000.0) {
                                Location addr = AMapLocationUtility.reverseGeocode(track.marsLongitude, track.marsLatitude,
                                        SyncService.this);
                                track.city = addr.region;
                                track.countryCode = addr.address;
                                track.province = addr.city;

                                tracks.get(i).city = addr.region;
                                tracks.get(i).countryCode = addr.address;
                                tracks.get(i).province = addr.city;
                            }

                            // Every track request carries the trip's server id found at the start
                            // of the pass.
                            track.netTripId = tripNetId;

                            // Marks the track as the trip cover when its photo path equals
                            // trip.cover; an empty cover matches nothing.
                            if (!"".equals(trip.cover) && trip.cover.equals(track.photo)) {
                                Logger.e("set cover-----");
                                track.cover = "1";
                            }

                            // 停止了，就不发请求了
                            if (syncing) {
                                // -1 means the server has no record of this track, so it is added;
                                // otherwise it is edited under the stored id. The code carries the
                                // index: the track at index 3 is sent as 1003 to add or 11003 to
                                // edit.
                                if (trackNetId == -1L) {
                                    Logger.e("add track track name = " + track.notes);

                                    if (shouldUpload) {
                                        Logger.e("response gaowen:" + track.cover);
                                        // The sync_service tag lets the stop action cancel this
                                        // request through OkHttpClientManager.cancelTag.
                                        trackManager.addWaypoint(track, i + SYNC_TRACK_ADD, uploadListener, "sync_service");

                                    } else {
                                        // The photo never became ready. Reporting through the
                                        // listener with statusCode -1 still counts the task and
                                        // shows the photo failure message.
                                        uploadListener.onReturnValues("", i + SYNC_TRACK_ADD, -1);
                                    }
                                } else {
                                    track.netTrackId = trackNetId;

                                    if (shouldUpload) {
                                        trackManager.editWaypoint(track, i + SYNC_TRACK_UPDATA, uploadListener, "sync_service");
                                    } else {
                                        // Same -1 report as in the add case, sent under the edit
                                        // code so the listener finds the same track.
                                        uploadListener.onReturnValues("", i + SYNC_TRACK_UPDATA, -1);
                                    }
                                }

                            }
                        } else {
                            // 视频有关

                            if (track.needUpload && !track.mVideoInfo.videoNeedUpload) {
                                track.netTripId = tripNetId;

                                // For video tracks the server id always comes from the id table,
                                // never from the track itself.
                                long trackNetId = 0L;
                                if (trackNetId == 0L) {
                                    trackNetId = idDbManager.getNetId(track.id, 1);
                                }

                                if (trackNetId == -1L) {

                                    trackManager.addWaypointWithVideo(track, track.mVideoInfo.videoId, i + SYNC_TRACK_ADD, uploadListener,
                                            "sync_service");
                                } else {
                                    track.netTrackId = trackNetId;

                                    // Uses the same code scheme as photo tracks, so the listener
                                    // handles video results in the same branches and also updates
                                    // the video status.
                                    trackManager.editWaypointWithVideo(track, track.mVideoInfo.videoId, i + SYNC_TRACK_UPDATA, uploadListener,
                                            "sync_service", false);
                                }

                            } else if (track.mVideoInfo.videoNeedUpload) {
                                track.netTripId = tripNetId;
                                // The result of this upload does not come back through
                                // uploadListener; a track_upload_count broadcast that
                                // actionReceiver picks up is counted as a finished task.
                                UploadVideoManger.getInstance(SyncService.this).addTask(track);
                            }
                        }
                    }

                    // Path points that are not yet synced go out in one request with code 30,
                    // after all tracks have been handled.
                    final List unsyncedPaths = tripCenter.getUnsyncedTracks();

                    if (unsyncedPaths != null && unsyncedPaths.size() > 0) {
                        Logger.e("begin upload path, the size is " + unsyncedPaths.size());
                        if (syncing) {
                            trackManager.uploadTrackPoints(tripNetId, unsyncedPaths, 30, uploadListener,
                                    "sync_service");
                        }
                    }
                } else {
                    // First sync of a new trip: only the create request (code 20) is sent here;
                    // the tracks wait for its callback to store the server id and start the next
                    // pass.
                    Location addr = AMapLocationUtility.reverseGeocode(trip.longitude, trip.latitude, SyncService.this);
                    trip.city = addr.region;
                    trip.countryCode = addr.address;
                    trip.province = addr.city;
                    tripManager.createTrip(trip, 20, uploadListener);
                }
            }
        }
    }

    /**
     * Receives results for every request sent by this service. Codes 20, 21, 22 and 30 are trip
     * create, update, end and path; 1000 to 10999 are track adds; any other code is read as a
     * track edit at code minus 11000.
     */
    private HttpTask.EventListenerV2 uploadListener = new HttpTask.EventListenerV2() {

        @Override
        public void onStart(int requestCode) {//开始
            // Trip requests get no start broadcast. Each start broadcast adds an entry to
            // syncingTasks, and broadcastUploadEnd removes it again.
            if (requestCode != 20 && requestCode != 21 && requestCode != 22) {
                if (requestCode == 30) {
                    Logger.e("PATH_START");
                    broadcastUploadStart(-1, -1L, UPLOAD_TYPE_PATH);
                } else if (requestCode >= SYNC_TRACK_ADD && requestCode < SYNC_TRACK_UPDATA) {
                    int index = requestCode - SYNC_TRACK_ADD;
                    if (index < tracks.size()) {
                        Track track = tracks.get(index);
                        broadcastUploadStart(track.id, track.netTrackId, UPLOAD_TYPE_TRACK);
                        Logger.e("ADD TRACK START");
                    }
                } else {
                    int index = requestCode - SYNC_TRACK_UPDATA;
                    // An index past the end of the current list is ignored, so no start broadcast
                    // is sent for it.
                    if (tracks != null && index < tracks.size()) {
                        Logger.e("updata track local is " + index);
                        Logger.e("track size = " + tracks.size());
                        Track track = tracks.get(index);
                        broadcastUploadStart(track.id, track.netTrackId, UPLOAD_TYPE_TRACK);
                        Logger.e("UPDATA TRACK START");
                    }
                }
            }
        }

        @Override
        public void onReturnStream(InputStream is, int requestCode, int statusCode) {//返回文件
        }

        @Override
        public void onReturnValues(String value, int requestCode, int statusCode) {
            Logger.e("return values requestCode = " + requestCode);

            // Every branch except trip end (22) calls onTaskFinished, because that counter moves
            // the round forward; 22 is itself sent by onTaskFinished once the count is complete.
            if (requestCode == 20) {
                Logger.e("return values trip_add");
                Trip trip = tripCenter.getCurrentTrip();
                if (statusCode == 200) {
                    Logger.e("Trip add is succeed : " + value);
                    try {
                        JSONObject object = new JSONObject(value);
                        // A reply without an id throws JSONException, which is only logged: the
                        // trip stays marked for upload and no second pass starts.
                        long tripNetUid = object.getLong("id");
                        if (trip != null) {
                            trip.needUpload = false;
                            tripCenter.updateTrip(trip);
                            // Storing the type 0 pair is what makes the next pass take the
                            // update-and-tracks branch instead of creating the trip again.
                            idDbManager.insertIdPair(trip.id, tripNetUid, 0);

                            // 上传一个转圈进度
                            broadcastUploadEnd(trip.id, -1L, -1, UPLOAD_TYPE_TRIP, true, "");

                            // The second pass runs with the same uploadCount and uploadTotal as
                            // the pass that sent the create request.
                            syncThread = new Thread(new SyncRunable());
                            syncThread.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String prompt = Utility.parsePrompt(value);

                    if (trip != null)
                        broadcastUploadEnd(trip.id, -1L, -1, UPLOAD_TYPE_TRIP, false, prompt);
                }
                // Counted whether the creation succeeded or failed.
                onTaskFinished();

            } else if (requestCode == 21) {
                Trip trip = tripCenter.getCurrentTrip();
                if (statusCode == 200) {
                    // Reads the current trip without a null check, relying on code 21 being sent
                    // only by a pass that found one.
                    trip.needUpload = false;
                    tripCenter.updateTrip(trip);
                    broadcastUploadEnd(trip.id, -1L, -1, UPLOAD_TYPE_TRIP, true, "");
                } else {
                    String prompt = Utility.parsePrompt(value);
                    broadcastUploadEnd(trip.id, -1L, -1, UPLOAD_TYPE_TRIP, false, prompt);
                }
                onTaskFinished();
                Logger.e("trip updata values = " + value);
            } else if (requestCode == 22) {
                boolean tripEndOk = false;
                NetTrip nettrip = null;

                // Success stops the trip locally. On failure ended is cleared, so the end
                // request is not sent again at the end of the next round.
                if (statusCode == 200) {
                    // On success the trip is stopped locally and the parsed NetTrip goes out to
                    // receivers with the result.
                    tripCenter.stopTrip();
                    nettrip = BeanFactory.parseTripDetail(value);
                    tripEndOk = true;
                } else {
                    Trip trip = tripCenter.getCurrentTrip();
                    trip.ended = false;
                    tripCenter.updateTrip(trip);
                }

                // Sent for both outcomes; nettrip stays null on failure.
                broadcastTripEnd(tripEndOk, nettrip);
            } else if (requestCode == 30) {
                Logger.e("path add end, return code = " + statusCode + "; values = " + value);

                if (statusCode == 200) {
                    // The path status is cleared only on a 200 reply, so failed path points stay
                    // pending for a later round.
                    tripCenter.updateTripStatus(false);
                    broadcastUploadEnd(-1, -1L, -1, UPLOAD_TYPE_PATH, true, "");
                } else {
                    String prompt = Utility.parsePrompt(value);
                    broadcastUploadEnd(-1, -1L, -1, UPLOAD_TYPE_PATH, false, prompt);
                }
                onTaskFinished();
            } else if (requestCode >= SYNC_TRACK_ADD && requestCode < SYNC_TRACK_UPDATA) {
                // A code whose index is past the list is still counted but sends no broadcast.
                if (requestCode - SYNC_TRACK_ADD < tracks.size()) {

                    Track track = tracks.get(requestCode - SYNC_TRACK_ADD);

                    if (statusCode == 200) {
                        try {
                            JSONObject object = new JSONObject(value);
                            long trackNetUid = object.getLong("id");

                            Logger.e("updata local is " + (requestCode - SYNC_TRACK_ADD));

                            // The type 1 pair maps the local track id to its new server id, so a
                            // later pass edits the track instead of adding it again.
                            idDbManager.insertIdPair(track.id, trackNetUid, 1);
                            track.needUpload = false;
                            // optDouble gives NaN when mileage_added is missing, and NaN is stored
                            // as is.
                            track.mileage_added = object.optDouble("mileage_added");
                            track.netTrackId = trackNetUid;

                            if (track.isVideo) {
                                track.mVideoInfo.videoNeedUpload = false;
                                // Video tracks get uploadStatus 4 and progress 100, the same
                                // values the edit branch sets.
                                track.mVideoInfo.uploadStatus = 4;
                                track.mVideoInfo.videoProgress = 100;
                            }
                            tripCenter.updateTrack(track);
                            // Success reports -1 as net_id here, while the failure broadcasts
                            // report the track's netTrackId.
                            broadcastUploadEnd(track.id, -1L, track.editId, UPLOAD_TYPE_TRACK, true, "");
                            Logger.e("track add values = " + value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A 200 reply that cannot be parsed is reported as a failure, with the
                            // prompt parsed from the body.
                            broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, false,
                                    Utility.parsePrompt(value));
                        }

                    } else if (statusCode == -1) {
                        // 图片处理失败了
                        broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, false,
                                getString(R.string.toast_photo_ready_failure));
                    } else {
                        Logger.e("add fileds values = " + value);
                        String prompt = Utility.parsePrompt(value);
                        broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, false, prompt);
                    }
                }
                onTaskFinished();
            } else {
                // Track edits: the index is the code minus 11000, so 11003 gives index 3.
                int index = requestCode - SYNC_TRACK_UPDATA;
                if (index < tracks.size()) {
                    Track track = tracks.get(index);
                    if (statusCode == 200) {
                        try {
                            JSONObject object = new JSONObject(value);
                            // Unlike the add branch, a body that is not JSON still counts as
                            // success here; only mileage_added is left unchanged.
                            track.mileage_added = object.optDouble("mileage_added");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.e("updata local is " + index);
                        Logger.e("track needUpload = " + track.needUpload);
                        track.needUpload = false;

                        if (track.isVideo) {
                            track.mVideoInfo.videoProgress = 100;
                            track.mVideoInfo.uploadStatus = 4;
                            track.mVideoInfo.videoNeedUpload = false;
                        }

                        tripCenter.updateTrack(track);

                        // Also updates the upload state stored for this net track under the
                        // current trip's id.
                        tripCenter.updateUploadStateByNetTrack(track, tripCenter.getCurrentTrip().id);

                        broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, true, "");
                        Logger.e("track updata values = " + value);
                    } else if (statusCode == -1) {
                        // 图片处理失败了
                        broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, false,
                                getString(R.string.toast_photo_ready_failure));
                    } else {
                        String prompt = Utility.parsePrompt(value);
                        broadcastUploadEnd(track.id, track.netTrackId, track.editId, UPLOAD_TYPE_TRACK, false, prompt);
                    }
                }
                onTaskFinished();
            }

        }

        @Override
        public void onReturnBytes(byte[] value, int requestCode, int statusCode) {

        }

        @Override
        public void onProgress(int progress, int requestCode) {

            // Progress is broadcast only for photo tracks; video progress is not passed on from
            // here.
            Track track = null;
            if (requestCode >= SYNC_TRACK_ADD && requestCode < SYNC_TRACK_UPDATA) {
                if (requestCode - SYNC_TRACK_ADD < tracks.size())
                    track = tracks.get(requestCode - SYNC_TRACK_ADD);
            } else {
                if (requestCode - SYNC_TRACK_UPDATA < tracks.size()) {
                    track = tracks.get(requestCode - SYNC_TRACK_UPDATA);
                }
            }

            if (null != track && !track.isVideo) {
                broadcastUploadProgress(track.id, progress);
            }
        }
    };

    private CurrentTripCenter tripCenter;
    private NetTrackManager trackManager;
    private NetTripManager tripManager;
    private NetIdDBManager idDbManager;
    private NetJourneyManager journeyManager;

    /**
     * Tracks of the pass in progress, indexed by the request code offset; reassigned whenever a
     * pass reaches its track loop.
     */
    private List<Track> tracks;

    /**
     * Static so isSyncing works without a service instance. Set when a round starts, cleared by
     * onTaskFinished at the total or by the stop action.
     */
    private static boolean syncing;

    /**
     * Sleep in milliseconds between checks of a photo track's dataReady flag.
     */
    private final int pollInterval = 2000;
    private final int maxRetries = 10;

    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent pendingIntent;

    /**
     * uploadCount counts finished tasks in the current round; uploadTotal is the track count taken
     * when the round started.
     */
    private int uploadCount;
    private int uploadTotal;

    private ConnectivityManager connectivityManager;

    /**
     * Worker running the latest pass; onDestroy interrupts it.
     */
    private Thread syncThread;

    private RemoteViews notificationView;

    /**
     * Entries for uploads that have had a start broadcast but no end broadcast yet, matched by id
     * and type.
     */
    private List<SyncingTask> syncingTasks;

    /**
     * Values of the type extra in upload start and end broadcasts.
     */
    private final static int UPLOAD_TYPE_TRIP = 0;
    private final static int UPLOAD_TYPE_TRACK = 1;
    private final static int UPLOAD_TYPE_PATH = 2;

    public final static String BROADCAST_UPLOAD_START = "action_upload_start";
    public final static String BROADCAST_UPLOAD_END = "action_upload_end";
    public final static String BROADCAST_SYNC_START = "action_sync_start";
    public final static String BROADCAST_SYNC_END = "action_sync_end";
    private final static String BROADCAST_UPLOAD_PROGRESS = "action_upload_progress";
    private final static String BROADCAST_SYNC_CANCEL = "action_sync_cancel";

    /**
     * A track at index i is added with code 1000 + i and edited with 11000 + i, so the two ranges
     * stay apart while the list holds fewer than 10000 tracks.
     */
    private final static int SYNC_TRACK_ADD = 1000;
    private final static int SYNC_TRACK_UPDATA = 11000;

    /**
     * One id for every notify and cancel call, so each update replaces the same notification.
     */
    public final static int SYNC_NOTIFICATION_ID = 10;

    public SyncService() {
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so these actions are handled only
     * while the service exists.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Acts only when a network is connected and the current trip has tracks. A
                // non-Wi-Fi network with wifiSync set stops the service if it is mobile; any other
                // case, Wi-Fi included, asks for a new round, which onStartCommand ignores while
                // syncing is true.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    String netWorkName = info.getTypeName();
                    int type = info.getType();

                    Trip trip = tripCenter.getCurrentTrip();
                    if (trip != null && tripCenter.getTrackCount() > 0) {
                        if (!"WIFI".equals(netWorkName) && trip.wifiSync) {
                            if (type == ConnectivityManager.TYPE_MOBILE && trip.wifiSync) {
                                stopSelf();
                            }
                        } else {
                            Intent syncIntent = new Intent();
                            syncIntent.setClass(getApplicationContext(), SyncService.class);
                            syncIntent.setAction("action_sync");
                            startService(syncIntent);
                        }
                    }
                }
            } else if ("action_stop".equals(action)) {
                // Cancels the requests tagged sync_service and clears syncing, so the worker stops
                // at its next check.
                OkHttpClientManager.getInstance().cancelTag("sync_service");

                syncing = false;
                // The notification is posted once more with the cancel ticker and the auto-cancel
                // flag, then removed.
                notification.tickerText = getText(R.string.toast_syncing_canel);
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(SYNC_NOTIFICATION_ID, notification);
                notificationManager.cancel(SYNC_NOTIFICATION_ID);

                cancelSync();
            } else if ("track_upload_count".equals(action)) {
                // Counts a task that finished outside uploadListener toward the round's total.
                onTaskFinished();
            }
        }
    };

    /**
     * Creates the network and data helpers, builds one Notification that every progress update
     * reuses, and registers the receiver. syncing is reset here, so a new instance starts idle
     * even though the flag is static.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        trackManager = new NetTrackManager(getApplicationContext());
        tripManager = new NetTripManager(getApplicationContext());
        idDbManager = new NetIdDBManager(getApplicationContext());
        journeyManager = new NetJourneyManager(getApplicationContext());
        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();

        notificationView = new RemoteViews(getPackageName(), R.layout.syncing_notification);
        notification.contentView = notificationView;
        notification.tickerText = getText(R.string.notifi_syncing);
        notification.icon = R.drawable.notification_icon;
        Intent intent = new Intent(this, AMapTripEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens AMapTripEditActivity; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;

        notification.flags = Notification.FLAG_ONGOING_EVENT;

        syncing = false;

        syncingTasks = new ArrayList<SyncingTask>();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_stop");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("track_upload_count");

        registerReceiver(actionReceiver, filter);

    }

    /**
     * The interrupt stops the worker only at its next photo wait; a pass busy in other steps keeps
     * going. Video uploads are paused and their queues cleared before the end broadcast.
     */
    @Override
    public void onDestroy() {
        if (syncThread != null) {
            syncThread.interrupt();
        }

        UploadVideoManger.getInstance(this).pauseCurrentUpload();
        UploadVideoManger.getInstance(this).clearAllQueues();

        unregisterReceiver(actionReceiver);
        super.onDestroy();

        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_SYNC_END);
        sendBroadcast(notificationIntent);

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Only action_sync starts work, and only while no round is running. Wi-Fi always allows a
     * round; other network types need a current trip with wifiSync off or the forcedPush extra
     * set. A round with zero tracks stops the service instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent goes straight to the base class and starts nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        boolean forcedPush = intent.getBooleanExtra("forcedPush", false);

        Logger.e("service is start");

        if (action != null && "action_sync".equals(action)) {
            Logger.e("syncing is " + syncing);

            if (!syncing) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // With no connected network the service stops instead of waiting.
                if (info == null || !info.isConnected()) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                int type = info.getType();
                Trip trip = tripCenter.getCurrentTrip();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    // This total is what onTaskFinished compares the finished count against.
                    uploadTotal = tripCenter.getTrackCount();

                    if (uploadTotal > 0) {
                        syncing = true;
                        uploadCount = 0;

                        broadcastSyncStart();

                        notificationView.setProgressBar(R.id.pbSync, uploadTotal, 0, false);
                        notification.tickerText = getText(R.string.notifi_syncing);
                        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);

                        syncThread = new Thread(new SyncRunable());
                        syncThread.start();

                    } else {
                        stopSelf();
                    }
                } else {
                    // When neither condition holds, nothing is started and the service is not
                    // stopped here.
                    if (trip != null && (!trip.wifiSync || forcedPush)) {
                        uploadTotal = tripCenter.getTrackCount();
                        if (uploadTotal > 0) {
                            syncing = true;
                            uploadCount = 0;

                            broadcastSyncStart();

                            notificationView.setProgressBar(R.id.pbSync, uploadTotal, 0, false);
                            notification.tickerText = getText(R.string.notifi_syncing);
                            notificationManager.notify(SYNC_NOTIFICATION_ID, notification);

                            syncThread = new Thread(new SyncRunable());
                            syncThread.start();

                        } else {
                            stopSelf();
                        }
                    }
                }

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // 更新上传进度
    private void updateNotification() {
        // Skipped once syncing is false, so a late result does not post the notification again
        // after it was cancelled.
        if (syncing) {
            notificationView.setProgressBar(R.id.pbSync, uploadTotal, uploadCount, false);
            notification.contentView = notificationView;
            notification.icon = R.drawable.notification_icon;
            notification.contentIntent = pendingIntent;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(SYNC_NOTIFICATION_ID, notification);

            Logger.e("updateNotification !!! need = " + uploadTotal + "; uploadcount = " + uploadCount);
        }
    }

    /**
     * net_id and edit_id are attached only for tracks; every end broadcast also removes the
     * matching syncingTasks entries.
     */
    private void broadcastUploadEnd(int id, long netId, int editId, int type, boolean result, String value) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_UPLOAD_END);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("result", result);
        intent.putExtra("value", value);

        if (type == UPLOAD_TYPE_TRACK) {
            intent.putExtra("net_id", netId);
            intent.putExtra("edit_id", editId);
        }

        removeSyncingTask(id, type);

        sendBroadcast(intent);
    }

    /**
     * net_id is always attached, even for the path start, where it is -1.
     */
    private void broadcastUploadStart(int id, long netId, int type) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_UPLOAD_START);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("net_id", netId);

        addSyncingTask(id, type);

        sendBroadcast(intent);
    }

    private void broadcastUploadProgress(int id, int value) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_UPLOAD_PROGRESS);
        intent.putExtra("id", id);
        intent.putExtra("value", value);

        sendBroadcast(intent);
    }

    // 开始sync执行操作
    private void broadcastSyncStart() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SYNC_START);
        sendBroadcast(intent);
    }

    // sync结束后提示
    private void stopSync() {
        // Stops the service and then tells receivers the round is over; onDestroy sends the same
        // action once more.
        this.stopSelf();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SYNC_END);
        sendBroadcast(intent);
    }

    /**
     * Removes trip_name from the application preferences before broadcasting, whatever the result.
     */
    private void broadcastTripEnd(boolean result, NetTrip nettrip) {
        Intent intent = new Intent();
        intent.setAction("action_trip_end");
        intent.putExtra("netTrip", (Parcelable) nettrip);
        intent.putExtra("result", result);

        SharedPreferences.Editor editor = getSharedPreferences("application", Context.MODE_PRIVATE).edit();
        editor.remove("trip_name");
        editor.commit();

        sendBroadcast(intent);
    }

    // 取消sync
    private void cancelSync() {

        // 发送一条提示已经取消的消息
        Intent intent = new Intent();
        // Tells receivers the sync was cancelled, then stops the service, whose onDestroy still
        // sends BROADCAST_SYNC_END.
        intent.setAction(BROADCAST_SYNC_CANCEL);
        sendBroadcast(intent);
        this.stopSelf();
    }

    // 是否正在执行sync
    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * One entry per started upload, matched by both id and type when it is removed.
     */
    public class SyncingTask {
        public int id;
        public int type;
    }

    private void addSyncingTask(int id, int type) {
        SyncingTask task = new SyncingTask();
        task.id = id;
        task.type = type;

        syncingTasks.add(task);
    }

    /**
     * Removes every entry with the same id and type, so duplicate starts are all cleared by one
     * end.
     */
    private void removeSyncingTask(int id, int type) {
        Iterator<SyncingTask> it = syncingTasks.iterator();
        while (it.hasNext()) {
            SyncingTask task = it.next();
            if (task.id == id && task.type == type) {
                it.remove();
            }
        }
    }

    // task完成
    private void onTaskFinished() {
        // Runs once per finished request and once per track_upload_count broadcast, and the round
        // ends only when the count equals uploadTotal exactly. Example: with uploadTotal 3, the
        // third call clears syncing, cancels the notification, then sends the trip end if
        // trip.ended is set, starts another round if tracks remain and a network is up, or stops
        // the service.
        uploadCount++;
        updateNotification();
        if (uploadCount == uploadTotal) {
            syncing = false;
            Logger.e("remove notifacation");
            notificationManager.cancel(SYNC_NOTIFICATION_ID);

            Trip trip = tripCenter.getCurrentTrip();

            if (trip != null && trip.ended) {
                NetTripManager manager = new NetTripManager(getApplicationContext());
                NetIdDBManager netIdManager = new NetIdDBManager(getApplicationContext());

                if (trip != null) {
                    // The end time is the moment the last count arrived; the server id comes from
                    // the id table with type 0.
                    trip.endTime = System.currentTimeMillis();
                    trip.netId = netIdManager.getNetId(trip.id, 0);

                    manager.endTrip(trip, 22, uploadListener);
                }

            } else {
                // Because syncing is already false, the new action_sync is accepted and starts the
                // next round.
                if (tripCenter.getTrackCountOfCurrentTrip() > 0 && Utility.isNetworkConnected(this)) {
                    Intent intent = new Intent();
                    intent.setAction("action_sync");
                    intent.setClass(this, SyncService.class);
                    startService(intent);
                } else {
                    stopSync();
                }
            }
        }
    }
}
