/*
 * Runs upload work one item at a time. onStartCommand writes new work into the LocalCache data
 * namespace, and resume reads it back: a TripParamsSerializable goes through requestToken and
 * saveStory, after which onSaved replaces it in the cache with the photo list; a photo list goes
 * straight to uploadImages. Photos upload serially on one worker thread, then onImagesDone runs on
 * the main thread, keeps any failed photos in the cache, and finish clears running and starts the
 * next waiting Intent or stops the service. The running flag, the cached data and the preference
 * state are shared by every step.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.TripParams;
import com.oblarel.bean.TripParamsSerializable;
import com.oblarel.bean.UploadSpotParams;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.Logger;
import com.oblarel.utility.UploadManagerSpot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a story in the background and uploads its photos.
 * Started with "uploadtype": 0 saves a new story ("data" items with the POI first, "trip");
 * 2 uploads the photos of a story already saved ("imagemap", a list of UploadSpotParams);
 * 1 resumes whatever is left in the local cache. Work not done is kept in the local cache, and
 * its state in SpotOfflineCachePreference, so it can be retried later. A story or photos handed in
 * while an upload runs wait until it ends. Screens bind to follow the progress through
 * IUploadService.
 */
public class UploadSpotService extends Service {

    /**
     * Values of the "uploadtype" extra; a null Intent or a missing extra counts as TYPE_RESUME.
     */
    private static final int TYPE_SAVE = 0;
    private static final int TYPE_RESUME = 1;
    private static final int TYPE_IMAGES = 2;

    /**
     * Request codes handed to NetTripManager with the token and save calls.
     */
    private static final int REQUEST_TOKEN = 1;
    private static final int REQUEST_SAVE = 2;

    /** onUploadFail reason: the story could not be saved. */
    private static final int ERROR_SAVE = 1;

    /**
     * RemoteCallbackList unregisters a screen's callback when its process dies, so broadcast
     * reaches registered screens that are still alive.
     */
    private final RemoteCallbackList<IUploadServiceCallback> callbacks =
            new RemoteCallbackList<IUploadServiceCallback>();
    /**
     * One thread, so photos go one at a time and batches never overlap; shutdownNow in onDestroy
     * interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so onImagesDone, finish's next onStartCommand and the binder's
     * requests run on the main thread, where work is handed in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SpotOfflineCachePreference preference;
    private LocalCache cache;
    private NetTripManager tripManager;
    /**
     * True from resume until finish; while it is set, new save or photo work waits and resume
     * returns at once.
     */
    private boolean running;
    /** Work started while another upload runs, which still uses the cache; taken up when it ends. */
    private final ArrayList<Intent> waiting = new ArrayList<Intent>();
    /**
     * Volatile because binder threads read these in getShareUrl and getFailedFiles while other
     * threads write them.
     */
    private volatile String shareUrl;
    private volatile String targetUrl;
    private volatile String targetTitle;

    /**
     * start and cancel both resume cached work and retry abandons it, each posted to the main
     * thread because calls from other processes arrive on binder threads.
     */
    private final IUploadService.Stub binder = new IUploadService.Stub() {
        @Override
        public void registerCallback(IUploadServiceCallback callback) {
            // Proxy sends a null binder for a null callback; that case is ignored rather than
            // registered.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IUploadServiceCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void start() {
            resumeOnMain();
        }

        @Override
        public void cancel() {
            resumeOnMain();
        }

        @Override
        public void retry() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    abandon();
                }
            });
        }

        @Override
        public String getShareUrl() {
            return shareUrl;
        }

        @Override
        public String[] getFailedFiles() {
            // null only while both are unset; onSaved stores optString results, which are ""
            // rather than null, so a target of {"url":"u"} gives {"u", ""}.
            if (targetUrl == null && targetTitle == null) {
                return null;
            }
            return new String[]{targetUrl, targetTitle};
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        preference = SpotOfflineCachePreference.getInstance(this);
        cache = LocalCache.getInstance(this);
        tripManager = new NetTripManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = intent == null ? TYPE_RESUME : intent.getIntExtra("uploadtype", TYPE_RESUME);
        // While running, save and photo work is queued whole; a resume falls through to resume,
        // which returns because running is set.
        if (running && type != TYPE_RESUME) {
            waiting.add(intent);
            return START_NOT_STICKY;
        }
        if (type == TYPE_SAVE) {
            ArrayList<ISpotPreviewItem> items = intent.getParcelableArrayListExtra("data");
            NetTrip trip = intent.getParcelableExtra("trip");
            // The new story takes the place of whatever the data namespace held, and the offline
            // flag marks the cache as holding work.
            cache.put(cache.getDataNamespace(), buildParams(items, trip));
            preference.setOfflineTripFlag(true);
        } else if (type == TYPE_IMAGES) {
            Serializable images = intent.getSerializableExtra("imagemap");
            // Anything other than a List is ignored and the run resumes whatever is cached;
            // elements are filtered later by toParamsList.
            if (images instanceof List) {
                cache.put(cache.getDataNamespace(), new ArrayList<Object>((List<?>) images));
                preference.setOfflineTripFlag(true);
            }
        }
        resume();
        // With START_NOT_STICKY the system does not restart the service by itself after killing
        // it; cached work waits for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running photo batch and unregisters every callback before the service goes
        // away.
        worker.shutdownNow();
        callbacks.kill();
        super.onDestroy();
    }

    private void resumeOnMain() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resume();
            }
        });
    }

    /**
     * Continues the cached work: the story save, or the photos of a saved story.
     */
    private void resume() {
        if (running) {
            return;
        }
        // Neither a story nor a photo list means nothing to do, so finish either stops or takes
        // the next waiting Intent.
        Object data = cache.get(cache.getDataNamespace());
        if (!(data instanceof TripParamsSerializable) && !(data instanceof List)) {
            finish();
            return;
        }
        running = true;
        // Marked running and the abort flag set before any request goes out; finish and abandon
        // set the flag back to false.
        preference.setUploadState(SpotOfflineCachePreference.STATE_RUNNING);
        preference.setAbort(true);
        broadcastStart();
        // A new story starts with no share address; a photo-only run keeps the one saved before.
        if (data instanceof TripParamsSerializable) {
            shareUrl = null;
            preference.setSpotShareUrl("");
        }
        // The token is fetched on every run, for a story save and a photo list alike.
        requestToken(data);
    }

    /**
     * Gives the cached work up and stops.
     */
    private void abandon() {
        // Both namespaces are cleared and the offline flag dropped, so a later resume finds
        // nothing and finishes at once.
        cache.clear(cache.getDataNamespace());
        cache.clear(cache.getImageNamespace());
        preference.setOfflineTripFlag(false);
        preference.setAbort(false);
        preference.setUploadState(SpotOfflineCachePreference.STATE_NONE);
        stopSelf();
    }

    private void finish() {
        running = false;
        preference.setAbort(false);
        // Only the first waiting Intent is taken; the rest stay queued until that run finishes in
        // turn.
        if (waiting.isEmpty()) {
            stopSelf();
            return;
        }
        // The next work starts on the main thread, where work is handed in.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 0 is passed for flags and startId, neither of which onStartCommand reads.
                onStartCommand(waiting.remove(0), 0, 0);
            }
        });
    }

    private void requestToken(final Object data) {
        tripManager.getQiniuUploadToken(new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onReturnValues(String values, int requestCode, int statusCode) {
                // An empty or unparseable answer leaves token as "" and enabled false.
                String token = "";
                boolean enabled = false;
                if (!TextUtils.isEmpty(values)) {
                    try {
                        JSONObject object = new JSONObject(values);
                        token = object.optString("token");
                        enabled = object.optBoolean("enabled");
                    } catch (JSONException e) {
                        Logger.e(e);
                    }
                }
                // The token is used only when enabled is true: {"token":"abc","enabled":false}
                // passes null, which makes uploadImage send each photo to the server directly.
                if (data instanceof TripParamsSerializable) {
                    saveStory((TripParamsSerializable) data, enabled ? token : null);
                } else {
                    uploadImages(toParamsList((List<?>) data), enabled ? token : null);
                }
            }

            @Override
            public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {
            }
        }, REQUEST_TOKEN);
    }

    private void saveStory(final TripParamsSerializable params, final String token) {
        // The trip is rebuilt from the JSON string buildParams stored, since the cache holds it as
        // text.
        NetTrip trip = JSON.parseObject(params.tripJson, NetTrip.class);
        // coverPhotoKey is the key of the first photo needing upload, or "" when none needs it.
        tripManager.saveTripParams(new TripParams(trip, params.spotList), REQUEST_SAVE,
                new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestCode) {
                    }

                    @Override
                    public void onReturnValues(String values, int requestCode, int statusCode) {
                        JSONObject data = null;
                        if (!TextUtils.isEmpty(values)) {
                            try {
                                JSONObject object = new JSONObject(values);
                                // Success needs status 0 and a data object; a missing status reads
                                // as -1, and a JSON error leaves data null, which also counts as
                                // failure.
                                if (object.optInt("status", -1) == 0) {
                                    data = object.optJSONObject("data");
                                }
                            } catch (JSONException e) {
                                Logger.e(e);
                            }
                        }
                        if (data == null) {
                            onSaveFailed();
                        } else {
                            onSaved(params, data, token);
                        }
                    }

                    @Override
                    public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {
                    }
                }, params.coverPhotoKey);
    }

    private void onSaveFailed() {
        // The cache keeps the TripParamsSerializable and the offline flag stays true, so a later
        // resume tries the whole save again.
        preference.setUploadState(SpotOfflineCachePreference.STATE_SAVE_FAILED);
        broadcastFail(ERROR_SAVE);
        finish();
    }

    /**
     * The story is saved: its share address is known, and its photos get their server ids from
     * the answer's photo map.
     */
    private void onSaved(TripParamsSerializable params, JSONObject data, String token) {
        // optString gives "" when share_url is absent.
        shareUrl = data.optString("share_url");
        JSONObject target = data.optJSONObject("target");
        // Without a target, the page and title from an earlier save are kept as they were.
        if (target != null) {
            targetUrl = target.optString("url");
            targetTitle = target.optString("title");
        }
        preference.setSpotShareUrl(shareUrl);
        preference.setTargetUrl(targetUrl == null ? "" : targetUrl);
        preference.setTargetTitle(targetTitle == null ? "" : targetTitle);
        broadcastSaved();

        JSONObject photoMap = data.optJSONObject("photo_map");
        ArrayList<UploadSpotParams> images = new ArrayList<UploadSpotParams>();
        for (UploadSpotParams image : params.images) {
            // Each photo's id is the JSON text of the array under its upload key: photo_map
            // {"k1":[12,13]} gives "[12,13]" for key k1, and a missing key gives "".
            JSONArray ids = photoMap == null ? null : photoMap.optJSONArray(image.getQiNiuKey());
            image.setPhotoId(ids == null ? "" : ids.toString());
            images.add(image);
        }
        // From here the cache holds the photo list, so a later resume uploads the photos rather
        // than saving the story a second time.
        cache.put(cache.getDataNamespace(), images);
        uploadImages(images, token);
    }

    /**
     * Uploads the photos one after another on the worker thread, then reports and keeps only the
     * ones that failed.
     */
    private void uploadImages(final List<UploadSpotParams> images, final String token) {
        final int total = images.size();
        // Counters reset for this batch: total is the list size, and success counts up as photos
        // finish.
        preference.setSpotImageTotal(total);
        preference.setSpotImageSuccessTotal(0);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<UploadSpotParams> failed = new ArrayList<UploadSpotParams>();
                int success = 0;
                for (UploadSpotParams image : images) {
                    if (uploadImage(image, token)) {
                        success++;
                    } else {
                        failed.add(image);
                    }
                    // Progress goes out after every photo, failed ones too, and counts successes
                    // only: with 3 photos where the second fails, screens see (1,3), (1,3), (2,3).
                    preference.setSpotImageSuccessTotal(success);
                    broadcastProgress(success, total);
                }
                final int succeeded = success;
                // The outcome goes back to the main thread so the cache and running are updated
                // there, not on the worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onImagesDone(failed, succeeded, total);
                    }
                });
            }
        });
    }

    private void onImagesDone(ArrayList<UploadSpotParams> failed, int success, int total) {
        // All done, an empty batch included: both namespaces are cleared and the offline flag
        // dropped. Otherwise only the failed photos, with their photo ids, stay cached for a later
        // resume.
        if (failed.isEmpty()) {
            cache.clear(cache.getDataNamespace());
            cache.clear(cache.getImageNamespace());
            preference.setOfflineTripFlag(false);
        } else {
            cache.put(cache.getDataNamespace(), failed);
        }
        // STATE_FINISHED is set whether or not some photos failed; the segment event carries the
        // counts that tell the two apart.
        preference.setUploadState(SpotOfflineCachePreference.STATE_FINISHED);
        broadcastSegment(success, total);
        finish();
    }

    /**
     * Uploads one photo and registers it with the server under its photo id. With a storage token
     * the compressed photo goes to the storage service first; without one the photo is sent to the
     * server directly.
     */
    private boolean uploadImage(UploadSpotParams image, String token) {
        String path = image.getPhotoPaths();
        // A missing path or file counts as a failure, so the photo stays in the failed list.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        if (token == null) {
            // Without a token the original file goes to the server with its photo id; a non-null
            // result means success.
            return ImageUtility.uploadPhotoGetUrl(new File(path), this, image.getPhotoId()) != null;
        }
        // Compressed to fit within 1600 by 1600; an empty result falls back to the original file.
        String compressed = ImageUtility.compressImageToFile(path, FileUtil.getCompressedPath(path),
                this, 1600, 1600);
        if (TextUtils.isEmpty(compressed)) {
            compressed = path;
        }
        if (!UploadManagerSpot.getInstance().upload(compressed, image.getQiNiuKey(), token).isOK()) {
            return false;
        }
        // inJustDecodeBounds reads only the image size, which is sent with the upload key and
        // photo id to register the photo; status 0 is success.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed, options);
        return ImageUtility.uploadPhotoGetStatus(image.getQiNiuKey(), this, image.getPhotoId(),
                options.outWidth, options.outHeight) == 0;
    }

    private static List<UploadSpotParams> toParamsList(List<?> data) {
        List<UploadSpotParams> images = new ArrayList<UploadSpotParams>();
        for (Object item : data) {
            // Elements of any other type are dropped; an empty result makes a batch of zero, which
            // onImagesDone treats as all done.
            if (item instanceof UploadSpotParams) {
                images.add((UploadSpotParams) item);
            }
        }
        return images;
    }

    /**
     * The cached form of a new story: one spot built from the items (POI, description, photos)
     * and the photos still to upload, keyed by their upload keys.
     */
    private static TripParamsSerializable buildParams(List<ISpotPreviewItem> items, NetTrip trip) {
        TripParamsSerializable params = new TripParamsSerializable();
        params.tripJson = JSON.toJSONString(trip);
        // Stays "" until the first photo that needs upload sets it.
        params.coverPhotoKey = "";
        JSONObject spot = new JSONObject();
        JSONArray details = new JSONArray();
        try {
            for (ISpotPreviewItem item : items) {
                if (item instanceof SpotPreviewPoi) {
                    SpotPreviewPoi poi = (SpotPreviewPoi) item;
                    spot.put("date_tour", ISODateUtils.format(poi.getSpotTime()));
                    spot.put("is_hiding_location", poi.isHidingLocation() ? "1" : "0");
                    spot.put("location_alias", poi.getLocationAlias());
                    // poi_id 0 is sent as "", and lat and lng go in only when both are non-zero.
                    spot.put("poi_id", poi.getPoiId() == 0 ? "" : String.valueOf(poi.getPoiId()));
                    spot.put("poi_verified", poi.isVerified() ? "1" : "0");
                    if (poi.getLat() != 0 && poi.getLng() != 0) {
                        spot.put("lat", poi.getLat());
                        spot.put("lng", poi.getLng());
                    }
                } else if (item instanceof SpotPreviewDescription) {
                    spot.put("text", ((SpotPreviewDescription) item).getDescription());
                } else if (item instanceof SpotPreviewImage) {
                    SpotPreviewImage image = (SpotPreviewImage) item;
                    // Only a local image without a detail id is uploaded; others keep their detail
                    // id and send an empty photo_key.
                    boolean upload = image.isLocalImage() && TextUtils.isEmpty(image.getDetailId());
                    JSONObject detail = new JSONObject();
                    detail.put("type", "1");
                    detail.put("text", image.getImgDescription());
                    detail.put("photo_key", upload ? image.getQiNiuKey() : "");
                    detail.put("photo_date_created", ISODateUtils.format(image.getCreatedTime()));
                    // Each photo coordinate is sent only when it is non-zero, independently of the
                    // other.
                    if (image.getLatitude() != 0) {
                        detail.put("lat", image.getLatitude());
                    }
                    if (image.getLongitude() != 0) {
                        detail.put("lng", image.getLongitude());
                    }
                    detail.put("id", TextUtils.isEmpty(image.getDetailId()) ? "" : image.getDetailId());
                    details.put(detail);
                    if (upload) {
                        UploadSpotParams param = new UploadSpotParams();
                        param.setFilePath(image.getSurcePath());
                        param.setQiNiuKey(image.getQiNiuKey());
                        params.images.add(param);
                        if (TextUtils.isEmpty(params.coverPhotoKey)) {
                            params.coverPhotoKey = image.getQiNiuKey();
                        }
                    }
                }
            }
            spot.put("detail_list", details);
        } catch (JSONException e) {
            Logger.e(e);
        }
        // spotList is always a JSON array holding this one spot.
        params.spotList = new JSONArray().put(spot).toString();
        return params;
    }

    // ---- callbacks to bound screens ----

    private interface Event {
        void sendTo(IUploadServiceCallback callback) throws RemoteException;
    }

    /**
     * Sends event to every bound screen. Synchronized, as the worker thread reports progress
     * while the main thread may report other events.
     */
    private synchronized void broadcast(Event event) {
        // beginBroadcast must be matched by finishBroadcast, which is reached even when a screen
        // throws, since each RemoteException is caught and logged and the other screens still get
        // the event.
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                event.sendTo(callbacks.getBroadcastItem(i));
            } catch (RemoteException e) {
                Logger.e(e);
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastStart() {
        broadcast(new Event() {
            @Override
            public void sendTo(IUploadServiceCallback callback) throws RemoteException {
                callback.onUploadStart();
            }
        });
    }

    private void broadcastSaved() {
        broadcast(new Event() {
            @Override
            public void sendTo(IUploadServiceCallback callback) throws RemoteException {
                // Each screen gets the share address twice: alone, then with the linked page and
                // title.
                callback.onShareUrl(shareUrl);
                callback.onFileUploadedWithUrl(shareUrl, targetUrl, targetTitle);
            }
        });
    }

    private void broadcastFail(final int errorId) {
        broadcast(new Event() {
            @Override
            public void sendTo(IUploadServiceCallback callback) throws RemoteException {
                callback.onUploadFail(errorId);
            }
        });
    }

    private void broadcastProgress(final int success, final int total) {
        broadcast(new Event() {
            @Override
            public void sendTo(IUploadServiceCallback callback) throws RemoteException {
                callback.onProgress(success, total);
            }
        });
    }

    private void broadcastSegment(final int success, final int total) {
        broadcast(new Event() {
            @Override
            public void sendTo(IUploadServiceCallback callback) throws RemoteException {
                callback.onSegmentProgress(success, total);
            }
        });
    }
}
