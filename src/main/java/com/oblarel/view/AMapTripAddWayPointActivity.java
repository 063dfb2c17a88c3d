/*
 * Lets the user create or edit one track of a trip: a photo or video, notes, a date and time, a
 * privacy level, an optional POI and a point on an AMap map. onCreate reads the intent mode (0
 * notes only, 1 photo or video picked at launch, 2 edit an existing track), then bindViews and
 * bindListeners wire up views, helpers and click handlers. Location comes from LocationCenter
 * broadcasts, the edited track or the location screen. Child screens report through
 * onActivityResult, FilePhotoAsyncTask decodes a picked photo, and SumbitDataAsyncTask writes the
 * track through CurrentTripCenter. Server replies go to requestListener, which posts codes to
 * WayPointHandler so the screen closes on the main thread.
 */
package com.oblarel.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.service.MakePhotoService;
import com.oblarel.service.SyncService;
import com.oblarel.service.UploadVideoManger;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.GCJ2WGS;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.SNSBind;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AMap.OnMapClickListener because all map gestures are switched off in onCreate. A tap
 * anywhere on the map therefore opens the location screen through onMapClick instead of panning or
 * zooming.
 */
public class AMapTripAddWayPointActivity extends BaseActivity implements AMap.OnMapClickListener {
    /**
     * Read in SumbitDataAsyncTask as the photo source of a non-video track whose photoSourceType
     * is 1.
     */
    private Uri pickedUri;
    /**
     * Screen mode from the "mode" extra, defaulting to 0. The code treats 0 as a notes-only track
     * typed into notesEdit, 1 as a photo or video picked as the screen opens, and editModeCode (2)
     * as editing the stored track named by the "id" extra.
     */
    private int mode;
    /**
     * Local id of the edited track from the "id" extra. It is -1 when the extra is missing, and
     * then getTrackById finds nothing and the edit fields keep their defaults.
     */
    private int trackId;
    /**
     * Thumbnail path for a picked video. It comes from the "key_video_thum" extra, or is generated
     * at 80dp when that extra is empty.
     */
    private String videoThumbPath;
    /**
     * Path of a video passed in mode 1. When it is non-empty, SumbitDataAsyncTask builds the new
     * track as a video and reads its cover, size and duration from this file.
     */
    private String pickedVideoPath;
    private ImageButton backButton;
    private ImageButton okButton;
    private EditText notesEdit;
    private TextView dateText;
    private TextView noDateText;
    private TextView timeText;
    private TextView noTimeText;
    private TextView notesText;
    private TextView poiNameText;
    private TextView titleText;
    private SimpleDraweeView photoView;
    private ImageView pinImage;
    private ImageView privacyImage;
    private ImageView deleteImage;
    private ImageView deleteTrackImage;
    private ImageView pencilImage;
    private ImageView videoFlagImage;
    private RelativeLayout photoLayout;
    private RelativeLayout addTrackLayout;
    private RelativeLayout notesHintLayout;
    private RelativeLayout noTimeLayout;
    private RelativeLayout poiInfoLayout;
    private RelativeLayout positioningLayout;
    private LinearLayout addTrackLocationLinear;
    /**
     * Only read from the intent in edit mode for tracks of sourceType 3. It is not used after
     * that.
     */
    private String bigPhotoUri;
    private final int defaultSourceType =  1;
    private final int defaultMode = 1;
    /**
     * Compared with mode throughout. Matching it switches on edit behaviour: the stored track is
     * reused, location broadcasts are ignored and save updates the track instead of adding one.
     */
    private final int editModeCode = 2;
    /**
     * Earth (GPS) coordinates of the track. A null value means no location has been chosen, and it
     * is stored as earthLatitude and earthLongitude on save.
     */
    private LatLng currentLatLng;
    /**
     * POI position converted with GCJ2WGS.toWgs. onMapClick hands it to the location screen when
     * the track has no location of its own.
     */
    private LatLng earthPoiLatLng;
    /**
     * currentLatLng converted by CoordinateConverter from GPS into the map's own system. Every
     * marker and camera move uses this value, so it must change whenever currentLatLng changes.
     */
    private LatLng marsLatLng;
    /**
     * POI position as the POI reports it. It is used directly for the POI marker when the track
     * has no location.
     */
    private LatLng poiLatLng;
    private ILocationCenter locationCenter;
    private LoadAnimationDialog loadingDialog;
    /**
     * Path of the track photo. An empty string means no photo. After FilePhotoAsyncTask runs, it
     * names a file in the trip photo folder that MakePhotoService is later asked to write.
     */
    private String photoPath = "";
    private String photoExtension = ".jpg";
    /**
     * Source file of a picked or captured photo. FilePhotoAsyncTask decodes it, and a saved track
     * records it as photoSource.
     */
    private String pickedPhotoPath = "";
    /**
     * A bare timestamp name for the next camera capture. toPhotoUri resolves it under the cache
     * folder. It is kept between attempts so a retry reuses the same file name.
     */
    private String cameraPhotoPath = "";
    private Bitmap locationIcon;
    private Bitmap poiIcon;
    private PopDialog photoPopDialog;
    private CurrentTripCenter tripCenter;
    /**
     * Zoom level used whenever the camera centres on a marker. The no-location view uses zoom 3
     * instead.
     */
    private int mapZoom = 16;
    private ProgressBar photoProgress;
    private AlertDialog deletePhotoDialog;
    private AlertDialog deleteTrackDialog;
    private LocationReceivcer locationReceiver;
    private MapView mapView;
    private NetPoi poi;
    private NetIdDBManager netIdManager;
    /**
     * JSON of the photo's EXIF tags built in FilePhotoAsyncTask, or the edited track's stored
     * exif. It is copied onto the track on save.
     */
    private String exifInfo;
    /**
     * Zone used to show and parse the date and time fields. It is the track's own zone when
     * editing, otherwise the device default.
     */
    private String timeZoneId;
    /**
     * From the "isEditTrip" extra. When set, every trip lookup uses getSecondaryTrip instead of
     * getCurrentTrip, and non-video saves wait for the photo and then upload to the server before
     * the screen closes.
     */
    private boolean editTrip;
    /**
     * Epoch millis shown in the date and time fields when the screen opens. It is the track's time
     * in edit mode, otherwise the moment of creation.
     */
    private long trackTime;
    /**
     * Snapshot of the edited track's notes, time and earth coordinates.
     * SumbitDataAsyncTask.onPostExecute compares against it to decide whether to store the POI
     * preferences again.
     */
    private Track originalTrack;
    private String tripName;
    private Trip trip;
    private AlertDialog clearPoiDialog;
    /**
     * Trip id used to choose photo folders. It is the trip's id when one exists, otherwise one
     * more than the stored "trip_id".
     */
    private int tripId;
    /**
     * Privacy of the owning trip: 0, 1 or 2, shown with the all, friend and private icons. It
     * limits which values the privacy button may pick for the track.
     */
    private int tripPrivacy;
    /**
     * Privacy value saved on the track as privacySettings, using the same 0, 1, 2 scale as
     * tripPrivacy. The privacy button cycles it within the range the trip allows.
     */
    private int trackPrivacy;
    private int privacyValue;
    private int privacyLevel;
    /**
     * Thumbnail edge in pixels for 100dp. Every Fresco load into photoView is resized to thumbSize
     * by thumbSize.
     */
    private int thumbSize;
    /**
     * Net id of the POI the edited track started with. A different POI net id on save causes the
     * POI preferences to be rewritten.
     */
    private long originalPoiNetId;
    /**
     * Set to 1 after a capture or album pick and to 0 when the photo is deleted. A value of 2
     * makes FilePhotoAsyncTask leave the date fields alone. The value also picks which analytics
     * event fires after save.
     */
    private int photoAction;
    /**
     * -2 means no photo, -1 means the edited track keeps its stored photo, 0 means a file decoded
     * by FilePhotoAsyncTask, and 1 means an album or video source from the intent. Only 0 and 1
     * make SumbitDataAsyncTask mark the track as waiting for its photo.
     */
    private int photoSourceType = -2;
    /**
     * Cleared while FilePhotoAsyncTask runs. The OK button ignores taps until it is set back.
     */
    private boolean submitEnabled = true;
    private SNSBind snsBind;
    /**
     * Set when a location comes from the edited track or the location screen. LocationReceivcer
     * then stops overwriting currentLatLng.
     */
    private boolean locationSet = false;
    /**
     * Set when the user clears the location on the location screen. It stops GPS updates and the
     * no-location prompt from bringing a location back.
     */
    private boolean locationCleared = false;
    private Track currentTrack;
    private boolean finishOnCancel = true;
    /**
     * Lets location broadcasts move the camera. It is turned off once the user edits, picks from
     * the album or chooses a location.
     */
    private boolean autoCenter = true;
    private boolean friendsOnly = false;
    /**
     * True when the screen opened straight into capture or album (mode 1). A cancelled result for
     * request 99 then closes the screen. Tapping the photo clears it.
     */
    private boolean launchedExternally = false;
    /**
     * Set for album picks. It keeps GPS updates from replacing the location and makes
     * FilePhotoAsyncTask prefer the photo's EXIF position over the live marker.
     */
    private boolean usingAlbum = false;
    private boolean videoMode;
    /**
     * From the "edit_path" extra. When present, the video popup also offers a cover choice, and it
     * is passed on to ChooseVideoCoverActivity.
     */
    private String editPath;
    /**
     * Posts results from background work and the network listener to the main thread. It holds the
     * activity only weakly.
     */
    private final WayPointHandler handler = new WayPointHandler(this);
    /**
     * Marker for the chosen POI. It is nulled before every aMap.clear so that updateLocationView
     * never moves a marker that was removed.
     */
    private Marker poiMarker;
    /**
     * Marker for the live device position added by locateCurrent. Location broadcasts move it, and
     * FilePhotoAsyncTask reads it for camera photos.
     */
    private Marker locationMarker;
    private AMap aMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_add_waypoint_activity);
        Intent intent = getIntent();
        editTrip = intent.getBooleanExtra("isEditTrip", false);
        videoMode = intent.getBooleanExtra("is_video", false);
        tripPrivacy = intent.getIntExtra("trip_privacy", 0);
        editPath = intent.getStringExtra("edit_path");
        tripPrivacy = intent.getIntExtra("trip_privacy", 0);
        mapView = (MapView) findViewById(com.oblarel.R.id.mapView);
        // MapView needs its lifecycle calls passed through, so onCreate must run here before
        // getMap. onResume, onPause and onDestroy below forward the other calls.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapsInitializer.loadWorldGridMap(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // With gestures off, the map only shows the chosen point, and the onMapClick handler set
        // in bindListeners opens the location screen.
        aMap.getUiSettings().setAllGesturesEnabled(false);
        // bindViews must run before bindListeners and before the mode branches. It fills the view
        // fields, tripCenter, snsBind and trip, which all of these read.
        bindViews();
        bindListeners();
        thumbSize = DisplayUtils.dpToPx(getApplicationContext(), 100.0F);
        mode = getModeFromIntent();
        tripName = intent.getStringExtra("trip_name");
        // Notes-only track: the photo area is hidden, notes are typed straight into notesEdit, and
        // the keyboard is forced open.
        if (mode == 0) {
            photoLayout.setVisibility(View.GONE);
            notesEdit.setVisibility(View.VISIBLE);
            notesHintLayout.setVisibility(View.GONE);
            titleText.setText(com.oblarel.R.string.tv_add_note);
            notesEdit.setHint(com.oblarel.R.string.tv_add_note);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            initPrivacyState();
        }
        if (mode == editModeCode) {
            autoCenter = false;
            deleteTrackImage.setVisibility(View.VISIBLE);
            titleText.setText(com.oblarel.R.string.tv_edit_track);
            trackId = intent.getIntExtra("id", -1);
            Logger.e("track id = " + trackId);
            // Looks the track up in CurrentTripCenter. When it is null, the whole edit setup below
            // is skipped.
            currentTrack = tripCenter.getTrackById(trackId);
            if (currentTrack != null) {
                originalTrack = new Track();
                originalTrack.notes = currentTrack.notes;
                originalTrack.time = currentTrack.time;
                originalTrack.earthLatitude = currentTrack.earthLatitude;
                originalTrack.earthLongitude = currentTrack.earthLongitude;
                trackPrivacy = currentTrack.privacySettings;
                // Chooses how to load the thumbnail. Edited-trip tracks of sourceType 3 may hold a
                // remote URL or a file. Other edited-trip and video tracks load the file as
                // stored. Current-trip photos load the path that ImageUtility.rebasePath derives
                // from the photo and trip.id, and trip is already set by bindViews.
                if (!currentTrack.photo.isEmpty()) {
                    if (editTrip && currentTrack.sourceType == 3) {
                        bigPhotoUri = intent.getStringExtra("bigPhotoUri");
                        if (currentTrack.photo.startsWith("http")) {
                            FrescoManager.loadUrl(currentTrack.photo).resize(thumbSize, thumbSize).progressive(true).into(photoView);
                        } else {
                            FrescoManager.loadFile(currentTrack.photo).resize(thumbSize, thumbSize).progressive(true).into(photoView);
                        }
                        if (currentTrack.isVideo) {
                            videoFlagImage.setVisibility(View.VISIBLE);
                        }
                    } else if (editTrip) {
                        FrescoManager.loadFile(currentTrack.photo).resize(thumbSize, thumbSize).progressive(true).into(photoView);
                        if (currentTrack.isVideo) {
                            videoFlagImage.setVisibility(View.VISIBLE);
                        }
                    } else if (videoMode) {
                        videoFlagImage.setVisibility(View.VISIBLE);
                        FrescoManager.loadFile(currentTrack.photo).resize(thumbSize, thumbSize).progressive(true).into(photoView);
                    } else {
                        FrescoManager.loadFile(ImageUtility.rebasePath(currentTrack.photo, trip.id)).resize(thumbSize, thumbSize).progressive(true).into(photoView);
                    }
                }
                photoPath = currentTrack.photo;
                // -1 tells SumbitDataAsyncTask the photo is unchanged. The track then stays
                // dataReady and MakePhotoService is not asked to rebuild it.
                photoSourceType = -1;
                if (!currentTrack.notes.isEmpty()) {
                    notesText.setText(currentTrack.notes);
                    pencilImage.setVisibility(View.GONE);
                }
                // Fetched again here because the trip's own privacy overrides the "trip_privacy"
                // extra for current-trip edits.
                if (editTrip) {
                    trip = tripCenter.getSecondaryTrip();
                } else {
                    trip = tripCenter.getCurrentTrip();
                    tripPrivacy = trip.privacy;
                }


                // Sets the icon from the track's stored privacy within the trip's limit. A public
                // trip shows the friend or private icon when the track is 1 or 2. A friends-only
                // trip shows the friend icon unless the track is private. A private trip shows a
                // disabled private icon.
                if (tripPrivacy == 0) {
                    privacyValue = currentTrack.privacySettings;
                    privacyLevel = currentTrack.privacySettings;
                    if (privacyValue == 1) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                        privacyValue = 2;
                    } else if (privacyValue == 2) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                        privacyValue = 0;
                    }
                } else if (tripPrivacy == 1) {
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                    if (currentTrack.privacySettings == 1) {
                        privacyValue = 2;
                        privacyLevel = 1;
                        friendsOnly = true;
                    } else if (currentTrack.privacySettings == 2) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                        privacyValue = 1;
                        privacyLevel = 2;
                    }
                } else if (tripPrivacy == 2) {
                    privacyValue = 0;
                    privacyLevel = 2;
                    privacyImage.setEnabled(false);
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                }
                // Sharing flags and the private state of snsBind are taken from the track being
                // edited, not from the trip.
                snsBind.setSinaBind(currentTrack.isSinaSync());
                snsBind.setTencentBind(currentTrack.isTencentSync());
                snsBind.setPrivacy(tripPrivacy == 2);
                Logger.e("track = " + currentTrack);
                Logger.e("track earthLatitude = " + currentTrack.earthLatitude);
                Logger.e("track earthLongitude = " + currentTrack.earthLongitude);
                trackTime = currentTrack.time;
                timeZoneId = currentTrack.timeZone;
                // 2000 is the value SumbitDataAsyncTask writes when a track has no location, so
                // only real coordinates are restored. locationSet stops later GPS broadcasts from
                // replacing them.
                if (currentTrack.earthLatitude != 2000 && currentTrack.earthLongitude != 2000) {
                    currentLatLng = new LatLng(currentTrack.earthLatitude, currentTrack.earthLongitude);
                    marsLatLng = new LatLng(currentTrack.marsLatitude,currentTrack.marsLongitude);
                    locationSet = true;
                    updateLocationView(false);
                }
                // A positive poi_id means the track is linked to a POI. Its net id is remembered
                // for change detection on save, and currentPoiCategory draws its marker.
                if (currentTrack.poi_id > 0) {
                    poi = currentTrack.netPoi;
                    originalPoiNetId = poi.netId;
                    findViewById(R.id.ll_no_poi).setVisibility(View.GONE);
                    poiNameText.setText(currentTrack.netPoi.name);
                    currentPoiCategory(currentTrack.netPoi);
                }else{
                    // The track has neither a POI nor a location, so the view switches to the
                    // add-location state.
                    if (currentLatLng == null){
                        updateLocationView(true);
                    }
                }
                exifInfo = currentTrack.exif;
            }
        } else {
            // New tracks take the current time and the last known device position.
            trackTime = System.currentTimeMillis();
            locateCurrent();
        }
        if (timeZoneId == null || timeZoneId.isEmpty()) {
            timeZoneId = TimeZone.getDefault().getID();
        }
        // Formats in the chosen zone with the pattern "yyyy.MM.dd HH:mm" and splits on the single
        // space. The first half fills dateText and the second fills timeText. getDateTimeText
        // later joins them back with the same pattern for parsing.
        String[] dateTime = Utility.formatDateInZone(trackTime, timeZoneId, "yyyy.MM.dd HH:mm").split(" ");
        dateText.setText(dateTime[0]);
        timeText.setText(dateTime[1]);
        moveCameraToMarker();
        // Mode 1 opens with a source already chosen. Source 0 starts the camera at once. Source 1
        // carries either an image uri or a video path in the intent.
        if (mode == 1) {
            launchedExternally = true;
            photoSourceType = getIntent().getIntExtra("source", 0);
            if (photoSourceType == 0) {
                takePhoto();
                photoAction = 1;
            }
            if (photoSourceType == 1) {
                autoCenter = false;
                usingAlbum = true;
                Uri uri = (Uri) intent.getParcelableExtra("uri");
                pickedVideoPath = intent.getStringExtra("key_video_path");
                videoThumbPath = intent.getStringExtra("key_video_thum");
                // Without a video path the uri is an image and is decoded like an album pick.
                // Otherwise the video thumbnail is shown and becomes photoPath, and a thumbnail is
                // generated only when none was passed in.
                if (TextUtils.isEmpty(pickedVideoPath)) {
                    loadPickedPhoto(uri);
                } else {
                    videoFlagImage.setVisibility(View.VISIBLE);
                    photoPath = videoThumbPath;
                    if (TextUtils.isEmpty(videoThumbPath)) {
                        photoPath = ImageUtility.saveBitmapToStorage(ImageUtility.createVideoThumbnail(pickedVideoPath,
                                DisplayUtils.dpToPx(getApplicationContext(), 80.0F), DisplayUtils.dpToPx(getApplicationContext(), 80.0F)));
                        videoThumbPath = photoPath;
                    }
                    FrescoManager.loadFile(videoThumbPath).resize(thumbSize, thumbSize).into(photoView);
                }
                photoAction = 1;
            }
            initPrivacyState();
        }
    }

    /**
     * Sets the starting privacy for new tracks from the owning trip, defaulting to 0 when there is
     * no trip. trackPrivacy takes privacyLevel, so a new track starts at the trip's level: for
     * example, a friends-only trip gives trackPrivacy 1. A public trip keeps the icon set in
     * bindViews.
     */
    private void initPrivacyState() {
        if (editTrip) {
            Trip secondaryTrip = tripCenter.getSecondaryTrip();
            if (secondaryTrip != null) {
                tripPrivacy = secondaryTrip.privacy;
            } else {
                tripPrivacy = 0;
            }
        } else {
            Trip trip = tripCenter.getCurrentTrip();
            if (trip != null) {
                tripPrivacy = trip.privacy;
            } else {
                tripPrivacy = 0;
            }
        }
        if (tripPrivacy == 0) {
            privacyValue = 1;
            privacyLevel = 0;
        } else if (tripPrivacy == 1) {
            privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
            privacyValue = 2;
            privacyLevel = 1;
            friendsOnly = true;
        } else if (tripPrivacy == 2) {
            privacyValue = 0;
            privacyLevel = 2;
            privacyImage.setEnabled(false);
            privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
        }
        trackPrivacy = privacyLevel;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The receiver is created once but registered on every resume. onPause unregisters it, so
        // registration and unregistration stay paired across the activity lifecycle.
        if (locationReceiver == null) {
            locationReceiver = new LocationReceivcer();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_location_change");
        registerReceiver(locationReceiver, filter);
        // Starts location updates. They arrive as "action_location_change" broadcasts handled by
        // LocationReceivcer, and onPause stops them.
        locationCenter.startLocating();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationCenter.stopLocating();
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
        mapView.destroyDrawingCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // snsBind receives every result first, whatever the request code.
        snsBind.onActivityResult(requestCode, resultCode, data);
        // In mode 1 the camera or album is opened straight from
        // onCreate, so cancelling that first pick (finishOnCancel still true) closes the screen.
        // Any later result clears the flag, so later cancels only dismiss the picker.
        if (resultCode == RESULT_CANCELED && (requestCode == 10 || requestCode == 12) && mode == 1 && finishOnCancel) {
            finish();
        } else {
            finishOnCancel = false;
            switch (requestCode) {
                // Camera capture. The image was written to the file behind cameraPhotoPath, so it
                // is loaded from that path and not from the returned data.
                case 10:
                    if (RESULT_OK == resultCode) {
                        if (cameraPhotoPath == null || cameraPhotoPath.isEmpty()) {
                            Utility.showToast(this, com.oblarel.R.string.toast_no_get_photo);
                        } else {
                            loadPickedPhoto(toPhotoUri(cameraPhotoPath));
                        }
                    }
                    break;
                // Location screen result. Code 1 carries a chosen earth position, which is
                // converted for the map and pins the location against later GPS updates. Codes 3
                // and 4 clear it, and 4 also drops the POI and all map markers.
                case 11:
                    if (resultCode == 1) {
                        autoCenter = false;
                        locationSet = true;
                        currentLatLng = AMapLocationUtility.fromIntent(data);
                        Logger.e("onActivityResult currentGeo " + currentLatLng);
                        marsLatLng = new CoordinateConverter().coord(currentLatLng).from(CoordinateConverter.CoordType.GPS).convert();
                        moveCameraToMarker();
                        updateLocationView(false);
                    } else if (resultCode == 3) {   //清除位置
                        currentLatLng=null;
                        addTrackLayout.setVisibility(View.VISIBLE);
                        locationCleared = true;
                        autoCenter = false;
                        pinImage.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                        // Zoomed-out view at a fixed centre, used wherever the track has no
                        // location.
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332,103.798828),3.0F));
                    } else if (resultCode == 4) {// 清除位置（包括poi）
                        currentLatLng=null;
                        addTrackLayout.setVisibility(View.VISIBLE);
                        locationCleared = true;
                        autoCenter = false;
                        pinImage.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332,103.798828),3.0F));

                        poi = null;
                        findViewById(R.id.ll_no_poi).setVisibility(View.VISIBLE);
                        if (mode == editModeCode) {
                            currentTrack.poi_id = 0;
                        }
                        // The marker reference is dropped before clear so that updateLocationView
                        // never moves a marker that is no longer on the map.
                        poiMarker=null;
                        aMap.clear();
                        logMap("clear 3");
                    }
                    break;
                case 12:
                    if (RESULT_OK == resultCode) {
                        Uri uri = data.getData();
                        loadPickedPhoto(uri);
                    }
                    break;
                // A POI chosen in ChoosePoiActivity. poi is assigned before currentPoiCategory,
                // which reads the field as well as its argument.
                case 40:
                    if (RESULT_OK == resultCode) {
                        poi = (NetPoi) data.getParcelableExtra("net_poi");
                        logMap("onActivityResult POI_CHOOSE poi = " + poi);
                        currentPoiCategory(poi);
                        Logger.e("writeToParcel NetPoi: " + poi.toString());
                        findViewById(R.id.ll_no_poi).setVisibility(View.GONE);
                        poiNameText.setText(poi.name);
                    }
                    break;
                case 50:   //trip设置dialog的回调
                    Utility.hideInput(this);
                    // The OK button was disabled before the trip-settings screen opened. It is
                    // enabled again here, and the track is submitted only when that screen reports
                    // "trip_state" true.
                    okButton.setEnabled(true);
                    // 获取trip_setting_dialog的返回结果
                    if (RESULT_OK == resultCode && data.getBooleanExtra("trip_state", false)) {
                        new SumbitDataAsyncTask().execute(getNotesText(), getDateTimeText());
                    }
                    break;
                // On success the camera path, if any, becomes pickedPhotoPath and
                // FilePhotoAsyncTask runs with no argument, so it decodes pickedPhotoPath. On
                // cancel the screen closes if it was opened straight into capture; otherwise the
                // camera name is dropped.
                case 99:
                    Logger.i("debug", "codeAviary resultCode = " + resultCode);
                    if (resultCode == RESULT_OK) {
                        if (cameraPhotoPath != null && !cameraPhotoPath.isEmpty()) {
                            pickedPhotoPath = cameraPhotoPath;
                            cameraPhotoPath = null;
                        }
                        new FilePhotoAsyncTask().execute();
                    } else {
                        if (launchedExternally) {
                            finish();
                        } else {
                            cameraPhotoPath = null;
                        }
                    }
                    break;
                // Notes returned from TextEnterActivity. The pencil hint is visible only while the
                // notes are empty.
                case 100:
                    if (resultCode == RESULT_OK) {
                        String initialValue = data.getStringExtra("message");
                        notesText.setText(initialValue);
                        if (initialValue.isEmpty()) {
                            pencilImage.setVisibility(View.VISIBLE);
                        } else {
                            pencilImage.setVisibility(View.GONE);
                        }
                    }
                    break;
                // A replacement video from ChooseAlbumActivity, accepted only with result 1011. If
                // the path differs from the stored one, the cover is swapped and the upload state
                // is reset to progress 0, status 0 and an empty video id, so the new file uploads
                // from the start.
                case 9526:
                    if (resultCode == 1011 && data != null && currentTrack.mVideoInfo != null) {
                        final String path = data.getStringExtra("return_cover_path");
                        String videoPath = data.getStringExtra("return_video_path");
                        if (!videoPath.equals(currentTrack.mVideoInfo.videoPath)){
                            photoPath = path;
                            FrescoManager.loadFile(photoPath).resize(thumbSize, thumbSize).into(photoView);
                            currentTrack.mVideoInfo.localCover=path;
                            currentTrack.mVideoInfo.videoPath = videoPath;
                            currentTrack.mVideoInfo.videoNeedUpload = true;
                            currentTrack.mVideoInfo.videoProgress = 0;
                            currentTrack.mVideoInfo.uploadStatus = 0;
                            currentTrack.mVideoInfo.videoId="";
                            // A new upload name: the formatted current time followed by the new
                            // video's file suffix.
                            currentTrack.cosName = Utility.formatFileTimestamp(System.currentTimeMillis()) + FileUtil.getFileSuffix(currentTrack.mVideoInfo.videoPath);

                        }

                    }
                    break;
                // A new cover from ChooseVideoCoverActivity. It becomes both the video's local
                // cover and photoPath.
                case 9528:
                    if (data != null) {
                        currentTrack.mVideoInfo.localCover = data.getStringExtra("return_cover_path");
                        photoPath = currentTrack.mVideoInfo.localCover;
                        FrescoManager.loadFile(photoPath).resize(thumbSize, thumbSize).into(photoView);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called after the photo is deleted. New tracks ask for the live position again. An edited
     * track with 0,0 earth coordinates shows the no-location view, and any other edited track
     * restores its stored coordinates.
     */
    private void restoreLocation() {
        if (mode != editModeCode) {
            locateCurrent();
        } else if (currentTrack.earthLatitude == 0 && currentTrack.earthLongitude == 0) {
            updateLocationView(true);
        } else {
            currentLatLng = new LatLng(currentTrack.earthLatitude, currentTrack.earthLongitude);
            marsLatLng = new LatLng(currentTrack.marsLatitude,currentTrack.marsLongitude);
            updateLocationView(false);
        }
    }

    /**
     * Binds views and creates shared helpers. It picks trip (the secondary trip when editTrip),
     * sets tripId, sets the first privacy icon and values, and sets the sharing flags on snsBind.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(com.oblarel.R.id.tvTitle);
        titleText.setText(com.oblarel.R.string.trip_add_track);
        backButton = (ImageButton) findViewById(com.oblarel.R.id.btnBack);
        okButton = (ImageButton) findViewById(com.oblarel.R.id.btnOK);
        okButton.setVisibility(View.VISIBLE);
        photoView = (SimpleDraweeView) findViewById(com.oblarel.R.id.ivPhoto);
        notesEdit = (EditText) findViewById(com.oblarel.R.id.etNotes);
        notesText = (TextView) findViewById(com.oblarel.R.id.tvNotes);
        pencilImage = (ImageView) findViewById(com.oblarel.R.id.ivPencil);
        notesHintLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlHintNotes);
        pinImage = (ImageView) findViewById(com.oblarel.R.id.ivPin);
        privacyImage = (ImageView) findViewById(com.oblarel.R.id.ivTrackPublic);
        deleteImage = (ImageView) findViewById(com.oblarel.R.id.ivDel);
        deleteTrackImage = (ImageView) findViewById(com.oblarel.R.id.ivDelTrack);
        positioningLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlPositioning);
        addTrackLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlAddTrackLocation);
        addTrackLocationLinear = (LinearLayout) findViewById(com.oblarel.R.id.llAddTrackLocation);
        dateText = (TextView) findViewById(com.oblarel.R.id.tvDate);
        timeText = (TextView) findViewById(com.oblarel.R.id.tvTime);
        noDateText = (TextView) findViewById(com.oblarel.R.id.tvNoDate);
        noTimeText = (TextView) findViewById(com.oblarel.R.id.tvNoTime);
        photoProgress = (ProgressBar) findViewById(com.oblarel.R.id.pbPhoto);
        photoLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlPhoto);
        poiInfoLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlPoiInfo);
        poiNameText = (TextView) findViewById(com.oblarel.R.id.tvPoiName);
        noTimeLayout = (RelativeLayout) findViewById(com.oblarel.R.id.rlNoTime);
        videoFlagImage = (ImageView) findViewById(com.oblarel.R.id.iv_video_flag);
        snsBind = new SNSBind(this, false);
        locationCenter = LocationCenter.getInstance(getApplicationContext());
        loadingDialog = new LoadAnimationDialog(this);
        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        locationIcon = BitmapFactory.decodeResource(getResources(), com.oblarel.R.drawable.map_blue_cycle);
        netIdManager = new NetIdDBManager(this);
        // trip must be set here because onCreate's edit branch and the listeners read it before
        // saving refreshes it.
        if (editTrip) {
            trip = tripCenter.getSecondaryTrip();
        } else {
            trip = tripCenter.getCurrentTrip();
        }

        // For an edited trip, privacy comes from the "trip_privacy" extra and trip.id is read
        // directly, so the secondary trip is expected to exist.
        if (editTrip) {
            tripId = trip.id;
            if (tripPrivacy == 0) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
                privacyImage.setSelected(true);
                privacyValue = 1;
                privacyLevel = 0;
            } else if (tripPrivacy == 1) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                privacyValue = 2;
                privacyLevel = 1;
                friendsOnly = true;
            } else if (tripPrivacy == 2) {
                privacyImage.setEnabled(false);
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                privacyValue = 0;
                privacyLevel = 2;
            }
            snsBind.setPrivacy(tripPrivacy == 2);
        } else {
            if (trip != null) {     //获取当前游记id
                tripId = trip.id;
                if (trip.privacy == 0) {
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
                    privacyValue = 1;
                    privacyLevel = 0;
                } else if (trip.privacy == 1) {
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                    privacyValue = 2;
                    privacyLevel = 1;
                    friendsOnly = true;
                } else if (trip.privacy == 2) {
                    privacyImage.setEnabled(false);
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                    privacyValue = 0;
                    privacyLevel = 2;
                }
                snsBind.setSinaBind(trip.isSinaShare);
                snsBind.setTencentBind(trip.isTencentShare);
                snsBind.setPrivacy(trip.privacy == 2);
            } else {
                // With no current trip yet, tripId is one more than the "trip_id" stored in the
                // "application" preferences. FilePhotoAsyncTask uses this id to pick its photo
                // folders.
                tripId = getSharedPreferences("application", MODE_PRIVATE).getInt("trip_id", 0) + 1;
                Logger.e("tripId: " + tripId);
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
                privacyValue = 1;
                privacyLevel = 0;
            }
        }
    }


    /**
     * Shows a POI on the map with its category icon. Unknown categories fall back to the icon
     * under key 1000. The map is cleared first, which also removes the live location marker. The
     * marker goes at the POI's own position when the track has no location, or at marsLatLng when
     * it has one.
     */
    public void currentPoiCategory(NetPoi poi) {
        pinImage.setVisibility(View.GONE);
        if (Category.getMapCategoryIcons().containsKey(poi.category)) {
            poiIcon = BitmapFactory.decodeResource(getResources(),
                    Category.getMapCategoryIcons().get(Integer.valueOf(poi.category)).intValue());
        } else {
            poiIcon = BitmapFactory.decodeResource(getResources(),
                    Category.getMapCategoryIcons().get(Integer.valueOf(1000)).intValue());
        }
        poiMarker=null;
        aMap.clear();
        logMap("clear 4");
        poiLatLng=new LatLng(poi.lat,poi.lng);
        earthPoiLatLng =GCJ2WGS.toWgs(poiLatLng.latitude, poiLatLng.longitude);
        if (currentLatLng  == null) {
            // Reads this.poi instead of the parameter, so callers must assign the field before
            // calling. Both callers do. A POI at 0,0 is treated as having no position.
            if (this.poi.lat != 0 && this.poi.lng != 0) {
                addTrackLayout.setVisibility(View.GONE);
                poiMarker = aMap.addMarker(new MarkerOptions().position(poiLatLng).icon(BitmapDescriptorFactory.fromBitmap(poiIcon)));
                logMap("map addMarker marsPoiGeoPoint = " + String.valueOf(poiLatLng));
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(poiLatLng, mapZoom));
            } else {
                addTrackLayout.setVisibility(View.VISIBLE);
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332,103.798828),3.0F));
            }
        } else {
            addTrackLayout.setVisibility(View.GONE);
            poiMarker = aMap.addMarker(new MarkerOptions().position(marsLatLng).icon(BitmapDescriptorFactory.fromBitmap(poiIcon)));
            logMap("211poiMarker marsPoiGeoPoint = " + String.valueOf(marsLatLng));
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marsLatLng, mapZoom));
        }
    }

    /**
     * Wires every click handler. It needs bindViews to have filled the view fields and aMap to be
     * ready.
     */
    private void bindListeners() {

        aMap.setOnMapClickListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AMapTripAddWayPointActivity.this.finish();
                TCAgent.onEvent(AMapTripAddWayPointActivity.this, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_back));
            }
        });
        noTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                noTimeLayout.setVisibility(View.GONE);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while a photo is being decoded. Mode 0 requires typed notes.
                // Other modes require notes or a photo; a track with only a photo or only notes
                // may be saved.
                if (submitEnabled) {
                    if (mode == 0) {
                        if (TextUtils
                                .isEmpty(VdsAgent.trackEditTextSilent(notesEdit).toString().trim())) {
                            Utility.showToast(getApplicationContext(), com.oblarel.R.string.toast_nonotes);
                            return;
                        }
                    } else {
                        if (TextUtils.isEmpty(notesText.getText().toString().trim()) && photoPath.isEmpty()) {
                            Utility.showToast(getApplicationContext(), com.oblarel.R.string.toast_nophoto_nonotes);
                            return;
                        }
                    }
                    Utility.hideInput(AMapTripAddWayPointActivity.this);
                    // Disabled for the rest of the save. The wait button, the trip-settings
                    // result, a failed save message and onPostExecute enable it again.
                    okButton.setEnabled(false);
                    // Prompts only for a new, non-album track whose location is still unknown and
                    // has not been cleared on purpose. Edits, album picks and cleared locations go
                    // straight to saveTrack.
                    if (currentLatLng  == null
                            && mode != editModeCode
                            && !usingAlbum
                            && (!locationCleared)) {
                        AlertDialog dialog = new AlertDialog.Builder(AMapTripAddWayPointActivity.this, R.style.OblaRelAlerDialogStyle).create();
                        dialog.setTitle(com.oblarel.R.string.tv_prompt);
                        dialog.setIcon(0);
                        dialog.setMessage(getString(com.oblarel.R.string.dialog_addtrack_nolocation));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(com.oblarel.R.string.dialog_btn_waitlocation),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        okButton.setEnabled(true);
                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(com.oblarel.R.string.dialog_btn_confirm),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming saves without a location. With no trip yet, a
                                        // Trip with the track's coordinates, or the 2000
                                        // no-location value on every coordinate, goes to
                                        // TripSettingDialogActivity, and its result (request 50)
                                        // submits the track.
                                        if (editTrip) {
                                            trip = tripCenter.getSecondaryTrip();
                                        } else {
                                            trip = tripCenter.getCurrentTrip();
                                        }
                                        if(trip!=null){
                                            new SumbitDataAsyncTask().execute(getNotesText(), getDateTimeText());
                                        }else{
                                            Trip current=new Trip();
                                            current.name=tripName;
                                            if (currentLatLng  != null) {
                                                double latitude = currentLatLng.latitude;
                                                double longitude = currentLatLng.longitude;
                                                current.latitude = latitude;
                                                current.longitude = longitude;
                                                if(marsLatLng != null){
                                                    current.marsLatitude = marsLatLng.latitude;
                                                    current.marsLongitude = marsLatLng.longitude;
                                                }else{
                                                    current.marsLatitude = latitude;
                                                    current.marsLongitude = longitude;
                                                }
                                            } else {
                                                current.latitude =2000;
                                                current.longitude =2000;
                                                current.marsLatitude =2000;
                                                current.marsLongitude =2000;
                                            }
                                            Intent intent = new Intent(AMapTripAddWayPointActivity.this, TripSettingDialogActivity.class);
                                            intent.putExtra("current_trip", current);
                                            startActivityForResult(intent, 50);
                                        }
                                    }
                                });
                        if (!dialog.isShowing())
                            Utility.showDialogWithOblaRelStyle(dialog);
                    } else {
                        saveTrack();
                    }
                }
            }

        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchedExternally = false;
                // The popup is built once, so its base items depend on videoMode and editPath at
                // the first tap. Items are matched by their text tags, not by position.
                if (photoPopDialog == null) {
                    String[] items;
                    if(videoMode)
                    {
                        if (TextUtils.isEmpty(editPath)) {
                            items = new String[]{getString(R.string.track_change_video)};
                        }else {
                            items = new String[]{getString(R.string.track_video_cover),
                                    getString(R.string.track_change_video)};
                        }
                    }else {
                        items = new String[]{
                                getString(R.string.btn_take_photo),
                                getString(R.string.btn_upload_by_photos)};

                    }
                    photoPopDialog = new PopDialog(AMapTripAddWayPointActivity.this, items);
                    photoPopDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            String tag = (String) view.getTag();
                            Logger.i("debug", "ivPhotot tag = " + tag);
                            String takePhotoTag = getString(com.oblarel.R.string.btn_take_photo);
                            String uploadPhotoTag = getString(com.oblarel.R.string.btn_upload_by_photos);
                            String deletePhotoTag = getString(com.oblarel.R.string.btn_delete);
                            String changeVideoCover = getString(R.string.track_video_cover);
                            String changeVideo = getString(R.string.track_change_video);
                            if (takePhotoTag.equals(tag)) {
                                takePhoto();
                                photoAction = 1;
                            } else if (uploadPhotoTag.equals(tag)) {
                                pickFromAlbum();
                                photoAction = 1;
                            } else if (deletePhotoTag.equals(tag)) {
                                // Delete only asks for confirmation. The photo state changes in
                                // the confirm handler, which empties photoPath, marks the source
                                // type -2 and shows the placeholder.
                                photoAction = 0;
                                if (deletePhotoDialog == null) {
                                    deletePhotoDialog = new AlertDialog.Builder(AMapTripAddWayPointActivity.this, R.style.OblaRelAlerDialogStyle).create();
                                    if(videoMode)
                                    {
                                        deletePhotoDialog.setMessage(
                                                getString(com.oblarel.R.string.tv_confirm_del_video));
                                    }else {
                                        deletePhotoDialog.setMessage(
                                                getString(com.oblarel.R.string.tv_confirm_del_photo));
                                    }
                                    deletePhotoDialog.setTitle(getString(com.oblarel.R.string.tv_prompt));
                                    deletePhotoDialog.setIcon(0);
                                    deletePhotoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                            getString(com.oblarel.R.string.btn_cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deletePhotoDialog.dismiss();
                                                }
                                            });
                                    deletePhotoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                            getString(com.oblarel.R.string.btn_confirm),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    photoPath = "";
                                                    photoSourceType = -2;
                                                    // An edited track also loses its source type, and
                                                    // its stored location is restored because the photo
                                                    // may have moved it.
                                                    if (currentTrack != null) {
                                                        currentTrack.sourceType = -2;
                                                        restoreLocation();
                                                    }
                                                    FrescoManager.loadResource(R.drawable.trip_add_waypoint_pic)
                                                            .resize(thumbSize, thumbSize)
                                                            .into(photoView);
                                                    usingAlbum = false;
                                                    moveCameraToMarker();
                                                }
                                            });
                                }
                                if (!deletePhotoDialog.isShowing()) {
                                    Utility.showDialogWithOblaRelStyle(deletePhotoDialog);
                                }
                            }else if (changeVideoCover.equals(tag)) {
                                Intent intent = new Intent(AMapTripAddWayPointActivity.this,
                                        ChooseVideoCoverActivity.class);
                                intent.putExtra("edit_path", editPath);
                                startActivityForResult(intent, 9528);
                            }else if (changeVideo.equals(tag)) {
                                Intent intent = new Intent(AMapTripAddWayPointActivity.this,
                                        ChooseAlbumActivity.class);
                                intent.putExtra("change_video", true);
                                startActivityForResult(intent, 9526);
                            }
                            photoPopDialog.dismiss();
                        }
                    });
                }
                String deletePhotoTag = getString(com.oblarel.R.string.btn_delete);
                // The delete item is added or removed on each tap so it appears only while a photo
                // exists. Video tracks never offer it.
                if (photoPath != null && !photoPath.equals("") && !videoMode) {
                    if (!photoPopDialog.containsItem(deletePhotoTag)) {
                        photoPopDialog
                                .addItem(getString(com.oblarel.R.string.btn_delete));
                    }
                } else {
                    photoPopDialog.removeItemByValue(deletePhotoTag);
                }
                photoPopDialog.show();
            }
        });


        deleteTrackImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.e("click del track!!");
                if (deleteTrackDialog == null) {
                    deleteTrackDialog = new AlertDialog.Builder(AMapTripAddWayPointActivity.this, R.style.OblaRelAlerDialogStyle).create();
                    deleteTrackDialog.setMessage(getString(com.oblarel.R.string.tv_confirm_del_track));
                    deleteTrackDialog.setTitle(getString(com.oblarel.R.string.tv_prompt));
                    deleteTrackDialog.setIcon(0);
                    deleteTrackDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(com.oblarel.R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteTrackDialog.dismiss();
                                }
                            });
                    deleteTrackDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(com.oblarel.R.string.btn_confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete runs on a plain thread and reports through
                                    // handler. Tracks with a net id are deleted on the server as
                                    // request 20. Others are removed locally and reported as code
                                    // 21, with arg2 1 on success or 0 on failure.
                                    if (!loadingDialog.isShowing()) {
                                        loadingDialog.showAnimated();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                long netId = currentTrack.netTrackId;
                                                // For the current trip, a track may carry no net id
                                                // itself. netIdManager is then asked for the id
                                                // mapped to its local id under type 1.
                                                if (!editTrip && netId == 0) {
                                                    netId = netIdManager.getNetId(currentTrack.id, 1);
                                                }
                                                Logger.e("get net id = " + netId);
                                                if (netId > 0) {
                                                    Logger.e("delete track netId" + netId);

                                                    NetTrackManager manager = new NetTrackManager(getApplicationContext());
                                                    // The server request needs the trip's net id. It is
                                                    // taken from the edited trip, or looked up from the
                                                    // track's local trip id under type 0.
                                                    long netTripId = editTrip ? trip.netId : (netIdManager.getNetId(
                                                            currentTrack.tripId, 0));
                                                    currentTrack.netTrackId = netId;
                                                    currentTrack.netTripId = netTripId;
                                                    manager.deleteWaypoint(currentTrack, 20,
                                                            requestListener);
                                                } else {
                                                    // 本地删除，21 表示没有网络 id 的轨迹
                                                    Message message = new Message();
                                                    message.arg1 = 21;
                                                    if (tripCenter.removeTrack(currentTrack)) {
                                                        message.arg2 = 1;
                                                    } else {
                                                        message.arg2 = 0;
                                                    }
                                                    handler.sendMessage(message);
                                                    // Video tracks are also removed from
                                                    // UploadVideoManger after local deletion.
                                                    if (currentTrack.isVideo){
                                                        UploadVideoManger.getInstance(AMapTripAddWayPointActivity.this)
                                                                .deleteTrack(currentTrack);
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                }
                            });
                }
                if (!deleteTrackDialog.isShowing()) {
                    Utility.showDialogWithOblaRelStyle(deleteTrackDialog);
                    Logger.e("show dialog");
                }
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            DatePickerDialog dateDialog;

            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                // dateText holds "yyyy.MM.dd", so splitting on a literal dot gives year, month and
                // day. DatePicker months start at 0, hence the minus one. The dialog is created
                // once, so these values seed it only on the first tap.
                String[] arrs = dateText.getText().toString().split("\\.");
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(AMapTripAddWayPointActivity.this, R.style.CustomerDialog, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // Converts the picker's zero-based month back and pads month and day
                            // to two digits. For example, month index 0 and day 5 become "01" and
                            // "05".
                            monthOfYear += 1;
                            String month = "" + monthOfYear;
                            if (monthOfYear < 10) {
                                month = "0" + monthOfYear;
                            }
                            String day = "" + dayOfMonth;
                            if (dayOfMonth < 10) {
                                day = "0" + dayOfMonth;
                            }
                            dateText.setText(year + "." + month + "." + day);
                        }
                    }, Integer.parseInt(arrs[0]), Integer.parseInt(arrs[1]) - 1, Integer
                            .parseInt(arrs[2]));

                }
                if (!dateDialog.isShowing()){
                    VdsAgent.showDialog(dateDialog);
                }
                v.setEnabled(true);
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {

            TimePickerDialog timeDialog;

            @Override
            public void onClick(View v) {
                // timeText holds "HH:mm". The dialog is created once in 24-hour mode and pads both
                // parts, so 9 and 5 become "09:05", which keeps the "yyyy.MM.dd HH:mm" pattern
                // parseable.
                String[] arrs = timeText.getText().toString().split(":");
                if (timeDialog == null) {
                    timeDialog = new TimePickerDialog(AMapTripAddWayPointActivity.this, R.style.CustomerDialog, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String hour = "" + hourOfDay;
                            if (hourOfDay < 10) {
                                hour = "0" + hourOfDay;
                            }
                            String minuteStr = "" + minute;
                            if (minute < 10) {
                                minuteStr = "0" + minute;
                            }
                            timeText.setText(hour + ":" + minuteStr);
                        }
                    }, Integer.parseInt(arrs[0]), Integer.parseInt(arrs[1]), true);
                }
                if (!timeDialog.isShowing()){
                    VdsAgent.showDialog(timeDialog);
                }
            }
        });
        notesHintLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AMapTripAddWayPointActivity.this, TextEnterActivity.class);
                intent.putExtra("title", getString(R.string.tv_waypoint_description));
                intent.putExtra("initialValue", notesText.getText().toString());
                intent.putExtra("wayPoint", 1);
                startActivityForResult(intent, 100);
            }
        });
        privacyImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no trip the button cycles 0, 1, 2 and back to 0. Under a private trip the
                // level cannot change. Under a friends-only trip it toggles only between 1 and 2.
                // Under a public trip it cycles through all three.
                if (trip == null) {
                    snsBind.setSinaBind(false);
                    if (trackPrivacy == 0) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_friend);
                        trackPrivacy = 1;
                    } else if (trackPrivacy == 1) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_private);
                        trackPrivacy = 2;
                    } else if (trackPrivacy == 2) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_all);
                        trackPrivacy = 0;
                    }
                } else {
                    // The sharing flag on snsBind is set under a private trip and cleared for
                    // every other tap.
                    if (trip.privacy == 2) {
                        //游记为私密时 不允许更改隐私状态
                        snsBind.setSinaBind(true);
                    } else if (trip.privacy == 1) {
                        //游记为朋友可见时 不可选全部可见
                        snsBind.setSinaBind(false);
                        if (trackPrivacy == 1) {
                            ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_private);
                            trackPrivacy = 2;
                        } else if (trackPrivacy == 2) {
                            ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_friend);
                            trackPrivacy = 1;
                        }
                    } else if (trip.privacy == 0) {
                        //游记为全部可见时 可选朋友可见  私密
                        snsBind.setSinaBind(false);
                        if (trackPrivacy == 0) {
                            ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_friend);
                            trackPrivacy = 1;
                        } else if (trackPrivacy == 1) {
                            ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_private);
                            trackPrivacy = 2;
                        } else if (trackPrivacy == 2) {
                            ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_all);
                            trackPrivacy = 0;
                        }
                    }
                }
            }
        });
        deleteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmClearPoi();

            }
        });
        poiInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPoiChooser();
            }
        });

        addTrackLocationLinear.setOnClickListener(new View.OnClickListener() {    //跳转到定位界面

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // When a trip exists, the location screen opens at the nearest track to the shown
                // date and time, parsed in timeZoneId. The "mode" extra 12 is passed on, and the
                // result arrives as request 11.
                if (trip != null) {
                    long timestamp = Utility.parseDateInZone(dateText.getText().toString() + " " + timeText.getText().toString(),
                            timeZoneId,
                            "yyyy.MM.dd HH:mm");
                    Track nearest = tripCenter.getNearestTrack(timestamp);
                    if (nearest != null) {
                        intent = AMapLocationUtility.toIntent(new LatLng(nearest.earthLatitude, nearest.earthLongitude));
                    }
                }
                intent.putExtra("mode", 12);
                intent.setClass(AMapTripAddWayPointActivity.this, AMapVerifyLocationActivity.class);
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * The dialog is built once, but its message is refreshed with the POI's category name on every
     * call. The dialog opens only when that name is non-empty and not the text "null", so a
     * missing POI or an unknown category shows nothing.
     */
    private void confirmClearPoi() {
        if (clearPoiDialog == null) {
            clearPoiDialog = new AlertDialog.Builder(AMapTripAddWayPointActivity.this,
                    R.style.OblaRelAlerDialogStyle).create();
            clearPoiDialog.setTitle(com.oblarel.R.string.tv_prompt);
            clearPoiDialog.setIcon(0);
            clearPoiDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(com.oblarel.R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearPoiDialog.dismiss();
                        }
                    });
            clearPoiDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(com.oblarel.R.string.btn_confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a POI the pin reappears if the track has its own location.
                            // Otherwise the add-location prompt returns.
                            if (currentLatLng  != null) {
                                pinImage.setVisibility(View.VISIBLE);
                            } else {
                                pinImage.setVisibility(View.GONE);
                                addTrackLayout.setVisibility(View.VISIBLE);
                            }
                            poi = null;

                            findViewById(R.id.ll_no_poi).setVisibility(View.VISIBLE);
                            // An edited track drops its POI link as well. clear removes all
                            // markers, including the live location marker.
                            if (mode == editModeCode) {
                                currentTrack.poi_id = 0;
                            }
                            poiMarker=null;
                            aMap.clear();
                            logMap("clear 5");
                        }
                    });
        }
        String poiName = getCategoryName(poi);
        clearPoiDialog.setMessage(getString(com.oblarel.R.string.tv_confirm_del_poi, poiName));
        if (!clearPoiDialog.isShowing() && !TextUtils.isEmpty(poiName) && !"null".equals(poiName)) {
            Utility.showDialogWithOblaRelStyle(clearPoiDialog);
        }
    }

    /**
     * Returns the category name for a POI, or null when the POI is null or its category is not in
     * Category.getCategoryNames.
     */
    private String getCategoryName(NetPoi poi) {
        String categoryName = null;
        if (poi != null && Category.getCategoryNames().containsKey(Integer.valueOf(poi.category))) {
            categoryName = Category.getCategoryNames().get(Integer.valueOf(poi.category));
        }
        return categoryName;
    }

    private int getModeFromIntent() {
        return getIntent().getIntExtra("mode", 0);
    }

    /**
     * Centres only when both coordinate forms exist. The camera uses the converted marsLatLng
     * because the map draws in that system.
     */
    private void moveCameraToMarker() {
        if (currentLatLng  != null && marsLatLng != null) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marsLatLng, mapZoom));
        }
    }

    /**
     * Fetches the trip again at save time. If the current trip is still missing and this is not an
     * edited trip, the trip-settings screen opens first and its result (request 50) submits.
     * Otherwise the submit task starts at once.
     */
    public void saveTrack() {
        if (editTrip) {
            trip = tripCenter.getSecondaryTrip();
        } else {
            trip = tripCenter.getCurrentTrip();
        }
        if (trip == null&&!editTrip) {
            Trip current=new Trip();
            current.name=tripName;
            if (currentLatLng != null) {
                double latitude = currentLatLng.latitude;
                double longitude = currentLatLng.longitude;
                current.latitude = latitude;
                current.longitude = longitude;
                if(marsLatLng != null){
                    current.marsLatitude = marsLatLng.latitude;
                    current.marsLongitude = marsLatLng.longitude;
                }else{
                    current.marsLatitude = latitude;
                    current.marsLongitude = longitude;
                }
            } else {
                // 2000 on all four coordinates is the no-location value that other code here
                // checks for.
                current.latitude =2000;
                current.longitude =2000;
                current.marsLatitude =2000;
                current.marsLongitude =2000;
            }
            Intent intent = new Intent(AMapTripAddWayPointActivity.this, TripSettingDialogActivity.class);
            intent.putExtra("current_trip", current);
            startActivityForResult(intent, 50);
            overridePendingTransition(R.anim.down_in, R.anim.holder);
        } else {
            new SumbitDataAsyncTask().execute(getNotesText(), getDateTimeText());
            TCAgent.onEvent(AMapTripAddWayPointActivity.this, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_save));
        }
    }

    /**
     * Opens the POI search seeded with currentLatLng, which may be null, and reports the choice as
     * request 40.
     */
    public void openPoiChooser() {
        Intent intent = AMapLocationUtility.toIntent(this.currentLatLng);
        intent.setClass(getApplicationContext(), ChoosePoiActivity.class);
        intent.putExtra("serch_hint", "地点");
        intent.putExtra("serch_type", 0);
        intent.putExtra("isEditTrip", editTrip);
        logMap("startChoosePoiActivity startActivityForResult currentGeo = " + String.valueOf(currentLatLng));
        startActivityForResult(intent, 40);
        TCAgent.onEvent(this, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_add_poi));
    }


    /**
     * Accepts either an existing absolute path or a name inside the cache folder. For example, a
     * camera name "<millis>" with no such file resolves to cacheDir/<millis>.
     */
    private Uri toPhotoUri(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file = new File(PathUtility.getCacheDir(), path);
        }
        return Uri.fromFile(file);
    }


    /**
     * Does nothing when the device has no camera. Otherwise it fixes the output file name once and
     * starts capture as request 10, and onActivityResult reads the image from that file.
     */
    private void takePhoto() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (cameraPhotoPath == null || cameraPhotoPath.isEmpty()) {
                cameraPhotoPath = "" + System.currentTimeMillis();
            }
            usingAlbum = false;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 a file:// uri may not leave the app, so the camera gets the file
                // through the provider, as the video capture in AMapTripEditActivity does.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                        "com.oblarel.fileprovider", new File(toPhotoUri(cameraPhotoPath).getPath())));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, toPhotoUri(cameraPhotoPath));
            }
            startActivityForResult(intent, 10);
        }
    }

    /**
     * Album picks set usingAlbum before the result arrives, so GPS updates stop replacing the
     * location. The chosen image returns as request 12.
     */
    private void pickFromAlbum() {
        usingAlbum = true;
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 12);
    }

    /**
     * A true argument means no position is known: an edited track without location shows the
     * add-location prompt, the zoomed-out view and an empty map, while other modes show the
     * searching indicator. A false argument shows the pin, or moves an existing POI marker to
     * marsLatLng, and hides both prompts.
     */
    private void updateLocationView(boolean notLocated) {
        Logger.e("changMapViewToNotLocation is " + notLocated);
        if (notLocated) {
            if (mode == editModeCode && currentLatLng==null) {
                addTrackLayout.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.GONE);
                positioningLayout.setVisibility(View.GONE);
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332,103.798828),3.0F));
                locationMarker=null;
                aMap.clear();
                logMap("clear 1");
            } else {
                pinImage.setVisibility(View.GONE);
                positioningLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(poiMarker != null){
                poiMarker.setPosition(marsLatLng);
            }else {
                pinImage.setVisibility(View.VISIBLE);
            }
            positioningLayout.setVisibility(View.GONE);
            addTrackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the last known position from LocationCenter, converts it for the map and adds the live
     * marker there. With no position yet, the searching state is shown and LocationReceivcer fills
     * the location later.
     */
    private void locateCurrent() {
        Location location = locationCenter.getLocation();
        if (location != null) {
            currentLatLng = new LatLng(location.getLatitude(),location.getLongitude());
        }
        Logger.e("location is " + String.valueOf(currentLatLng));
        if (currentLatLng  != null) {
            marsLatLng = new CoordinateConverter().coord(new LatLng(currentLatLng.latitude,currentLatLng.longitude)).from(CoordinateConverter.CoordType.GPS).convert();
            locationMarker=aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(locationIcon)).anchor(0.5f, 0.5f).position(marsLatLng));
            logMap("map addMarker currentGeo = " + String.valueOf(currentLatLng));
            Logger.e("currentLocationOverlay is update location!!!");
            updateLocationView(false);
        } else {
            updateLocationView(true);
        }
    }

    /**
     * Resolves the content uri to a file path and passes it to the task explicitly, so the task
     * does not fall back to the camera file.
     */
    private void loadPickedPhoto(Uri uri) {
        pickedPhotoPath = FileUtil.getPathFromUri(this, uri);
        new FilePhotoAsyncTask().execute(pickedPhotoPath);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissAnimated();
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        // Handled only when Utility.isIntervalElapsed(200L) allows it. The location screen is
        // seeded with the track's position, else the POI's earth position, else nothing, and the
        // POI is passed along. The result comes back as request 11.
        if (Utility.isIntervalElapsed(200L)) {
            Intent intent;
            if (currentLatLng == null) {
                if (poi != null) {
                    intent = AMapLocationUtility.toIntent(earthPoiLatLng);
                    logMap("onMapClick poi != null earthsPoiGeoPoint = " + String.valueOf(earthPoiLatLng));
                } else {
                    logMap("onMapClick currentGeo is null, poi is null");
                    intent = new Intent();
                }
            } else {
                logMap("onMapClick currentGeo != null currentGeo: " + String.valueOf(currentLatLng));
                intent = AMapLocationUtility.toIntent(currentLatLng);
            }
            intent.putExtra("poi", poi);
            intent.setClass(getApplicationContext(), AMapVerifyLocationActivity.class);
            startActivityForResult(intent, 11);
        }
    }

    /**
     * After a successful edit upload (code 25), updates the local track that netIdManager maps to
     * the same net track id. The POI is attached again only when the link is missing or differs;
     * with no POI the link is set to -1. Then the photo and all fields are copied over.
     */
    private void syncTrackFromNet() {
        int trackId = netIdManager.getLocalId(currentTrack.netTrackId, 1);
        if (trackId > 0) {
            Track existTrack = tripCenter.getTrackById(trackId);
            if (existTrack != null) {
                if (currentTrack != null && currentTrack.netPoi != null) {
                    if (existTrack.poi_id == 0 || existTrack.netPoi == null || existTrack.netPoi.netId != currentTrack.netPoi.netId) {
                        attachPoiToTrack(existTrack);
                    }
                } else {
                    existTrack.poi_id = -1;
                }
                copyPhotoToTrack(existTrack);
                currentTrack.applyTo(existTrack);
                tripCenter.updateTrack(existTrack);
            }
        }
    }

    /**
     * Video version of syncTrackFromNet. It also copies the video info and marks the track for
     * upload. When there is no video file or no new upload is needed, both copies are marked
     * finished with progress 99 and status 4. If no net id mapping exists, it falls back to the
     * track with the same editId and copies that track's net id back.
     */
    private void syncVideoTrackFromNet() {
        int trackId = netIdManager.getLocalId(currentTrack.netTrackId, 1);
        if (trackId > 0) {
            Track existTrack = tripCenter.getTrackById(trackId);
            if (existTrack != null) {
                if (currentTrack != null && currentTrack.netPoi != null) {
                    if (existTrack.poi_id == 0 || existTrack.netPoi == null || existTrack.netPoi.netId != currentTrack.netPoi.netId) {
                        attachPoiToTrack(existTrack);
                    }
                } else {
                    existTrack.poi_id = -1;
                }
                copyPhotoToTrack(existTrack);
                currentTrack.applyTo(existTrack);
                existTrack.needUpload = true;
                existTrack.mVideoInfo = currentTrack.mVideoInfo;
                if (!TextUtils.isEmpty(currentTrack.mVideoInfo.localCover)
                        && !currentTrack.mVideoInfo.localCover.startsWith("http://")) {
                    existTrack.photo = currentTrack.mVideoInfo.localCover;
                }
                if (TextUtils.isEmpty(currentTrack.mVideoInfo.videoPath) || !existTrack.mVideoInfo.videoNeedUpload) {
                    existTrack.mVideoInfo.videoProgress = 99;
                    existTrack.mVideoInfo.uploadStatus = 4;
                    currentTrack.mVideoInfo.uploadStatus = 4;
                    currentTrack.mVideoInfo.videoProgress = 99;
                }
                tripCenter.updateTrack(existTrack);
                tripCenter.updateTripStartTime(currentTrack);
            }
        } else if (currentTrack.editId > 0) {
            Track existTrack = tripCenter.getTrackByEditId(currentTrack.editId);
            if (existTrack != null) {
                if (currentTrack != null && currentTrack.netPoi != null) {
                    if (existTrack.poi_id == 0 || existTrack.netPoi == null || existTrack.netPoi.netId != currentTrack.netPoi.netId) {
                        attachPoiToTrack(existTrack);
                    }
                } else {
                    existTrack.poi_id = -1;
                }
                copyPhotoToTrack(existTrack);
                currentTrack.applyTo(existTrack);
                existTrack.needUpload = true;
                existTrack.mVideoInfo = currentTrack.mVideoInfo;
                existTrack.photo = currentTrack.mVideoInfo.localCover;
                if (TextUtils.isEmpty(currentTrack.mVideoInfo.videoPath) || !existTrack.mVideoInfo.videoNeedUpload) {
                    existTrack.mVideoInfo.videoProgress = 99;
                    existTrack.mVideoInfo.uploadStatus = 4;
                    currentTrack.mVideoInfo.uploadStatus = 4;
                    currentTrack.mVideoInfo.videoProgress = 99;
                }
                currentTrack.netTrackId = existTrack.netTrackId;
                tripCenter.updateTrack(existTrack);
                tripCenter.updateTripStartTime(currentTrack);
            }
        }
    }

    /**
     * After a successful add upload (code 24), mirrors the new track into the current trip, but
     * only when the current trip's net id equals the edited trip's. The new local row and the
     * server's net track id are then recorded as a pair under type 1.
     */
    private void insertSyncedTrack() {
        Trip currentTrip = tripCenter.getCurrentTrip();
        if (currentTrip != null) {
            long netTripId = netIdManager.getNetId(currentTrip.id, 0);
            if (netTripId == trip.netId) {
                Track track = new Track();
                track.tripId = currentTrip.id;
                if(currentTrack.netPoi != null && currentTrack.poi_id >0){
                    attachPoiToTrack(track);
                }
                copyPhotoToTrack(track);
                currentTrack.applyTo(track);
                long rowId = tripCenter.addTrack(track);
                netIdManager.insertIdPair(rowId, currentTrack.netTrackId, 1);
            }
        }
    }

    /**
     * Mirrors a new video track into the current trip when both trips share a net id. The copy
     * takes the same video info, cover, editId and upload name, and is marked for upload. Unlike
     * insertSyncedTrack, no id pair is recorded.
     */
    private void insertVideoTrack() {
        Trip currentTrip = tripCenter.getCurrentTrip();
        if (currentTrip != null) {
            long netTripId = netIdManager.getNetId(currentTrip.id, 0);
            if (netTripId == trip.netId) {
                Track track = new Track();
                track.tripId = currentTrip.id;
                if(currentTrack.netPoi != null && currentTrack.poi_id >0){
                    attachPoiToTrack(track);
                }
                copyPhotoToTrack(track);
                currentTrack.applyTo(track);
                track.mVideoInfo = currentTrack.mVideoInfo;
                track.photo = currentTrack.mVideoInfo.localCover;
                track.mVideoInfo.videoNeedUpload = true;
                track.isVideo = true;
                track.editId = currentTrack.editId;
                track.cosName = currentTrack.cosName;
                tripCenter.addTrack(track);
            }
        }
    }

    /**
     * Removes the local copy mapped to the deleted track's net id. Nothing happens when no mapping
     * exists.
     */
    private void deleteNetTrack() {
        int trackId = netIdManager.getLocalId(currentTrack.netTrackId, 1);
        if (trackId > 0) {
            tripCenter.deleteTrackById(trackId);
        }
    }

    /**
     * Copies the photo into the target track's trip folders. The full photo gets a fresh timestamp
     * name, and the thumbnail at the path from ImageUtility.rebasePath is copied under the same
     * name. Tracks of sourceType 3 are skipped, and a track without a photo clears the target's
     * photo fields.
     */
    private void copyPhotoToTrack(Track track) {
        if(!TextUtils.isEmpty(currentTrack.photo)){
            if (currentTrack.sourceType != 3) {
                track.sourceType = currentTrack.sourceType;
                track.photoSource = currentTrack.photoSource;
                File originFile = new File(currentTrack.photo);
                File newFile;
                long time = System.currentTimeMillis();
                if (originFile.exists()) {
                    newFile = new File(PathUtility.getTrackPhotoDir(track.tripId), time + photoExtension);
                    track.photo = newFile.getPath();
                    ImageUtility.copyFile(originFile, newFile);
                }
                newFile = new File(ImageUtility.rebasePath(currentTrack.photo, trip.id));
                if (newFile.exists()) {
                    File dest = new File(PathUtility.getTrackPhotoThumbnailDir(track.tripId), time + photoExtension);
                    ImageUtility.copyFile(newFile, dest);
                }
            }
        }else{
            track.photo = "";
            track.sourceType = -2;
            track.photoSource = null;
        }
    }

    /**
     * Inserts the track's POI under the target track's trip, which also changes
     * currentTrack.netPoi.tripId. The link is set only when the insert returns a positive id.
     */
    private void attachPoiToTrack(Track track) {
        NetPoi netPoi = currentTrack.netPoi;
        netPoi.tripId = track.tripId;
        long poiId = tripCenter.insertPoi(netPoi);
        if (poiId > 0) {
            track.poi_id = poiId;
        }
    }

    private void logMap(String log) {
        Log.d("map", "--------- " + log);
    }

    /**
     * Mode 0 reads the typed notes; every other mode reads the notes text returned by
     * TextEnterActivity.
     */
    private String getNotesText() {
        return mode == 0 ? VdsAgent.trackEditTextSilent(notesEdit).toString() : notesText.getText().toString();
    }

    /**
     * Joins the two fields into "yyyy.MM.dd HH:mm", the pattern SumbitDataAsyncTask parses.
     */
    private String getDateTimeText() {
        return dateText.getText().toString() + " " + timeText.getText().toString();
    }

    /**
     * True when an edited trip that has a net id is not the current trip, judged by name, or when
     * no current trip exists. Video tracks are then not mirrored.
     */
    private boolean isTripSwitched() {
        if (editTrip && trip != null && trip.netId > 0) {
            Trip currentTrip = tripCenter.getCurrentTrip();
            if (currentTrip == null || !currentTrip.name.equals(trip.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static and holding only a weak reference, so a message that arrives after the activity is
     * collected is dropped. The arg1 codes are: -1 for a network error, 20 and 21 for a delete, 24
     * for an add, 25 for an edit, and 26 for a photo that never became ready. arg2 1 means
     * success.
     */
    private static class WayPointHandler extends Handler {
        private final WeakReference<AMapTripAddWayPointActivity> activityRef;

        public WayPointHandler(AMapTripAddWayPointActivity activity) {
            activityRef = new WeakReference<AMapTripAddWayPointActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AMapTripAddWayPointActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.arg1 == -1) {   //网络异常
                    activity.hideLoading();
                    activity.okButton.setEnabled(true);
                    Utility.showToast(activity.getApplicationContext(), com.oblarel.R.string.toast_error_network);
                }else if(msg.arg1 == 20 || msg.arg1 == 21){
                    activity.hideLoading();
                    if (msg.arg2 == 1) {
                        Utility.showToast(activity.getApplicationContext(), com.oblarel.R.string.toast_del_succeed);
                        // Result code 20 tells the caller the track was deleted.
                        activity.setResult(20, new Intent());
                        activity.finish();
                    }else{
                        Utility.showToast(activity.getApplicationContext(), com.oblarel.R.string.toast_del_failed);
                        // The delete button is enabled again on failure only; the delete click
                        // handler never disables it.
                        activity.deleteTrackImage.setEnabled(true);
                    }
                }else if(msg.arg1 == 24){
                    activity.hideLoading();
                    if(msg.arg2 == 1){
                        Intent intent = new Intent();
                        intent.putExtra("track_id", (long) activity.currentTrack.id);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    }else{
                        activity.okButton.setEnabled(true);
                        Utility.showToastText(activity.getApplicationContext(), (String) msg.obj);
                    }
                }else if(msg.arg1 == 25){
                    activity.hideLoading();
                    if(msg.arg2 == 1){
                        Intent intent = new Intent();
                        intent.putExtra("track_id", (long) activity.currentTrack.id);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    }else{
                        activity.okButton.setEnabled(true);
                        Utility.showToastText(activity.getApplicationContext(), (String) msg.obj);
                    }
                }else if (msg.arg1 == 26){
                    // A new track whose photo never became ready is removed again, so no
                    // half-built track remains. An edited track is kept.
                    if (activity.mode != activity.editModeCode) {
                        activity.tripCenter.removeTrack(activity.currentTrack);
                    }
                    activity.hideLoading();
                    activity.okButton.setEnabled(true);
                    Utility.showToast(activity.getApplicationContext(), com.oblarel.R.string.toast_photo_ready_failure);
                }
            }
        }
    }

    /**
     * Receives server replies for delete (20), add (24) and edit (25). It updates local data
     * before posting the outcome to handler, so the screen closes only after the database changes.
     */
    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String result, int requestCode, int resultCode) {
            Logger.e("deleted onreturnValues :" + result);
            Message message = new Message();
            // resultCode 0 is treated as a network failure for every request code. It becomes
            // message -1; a failed add also removes the local row inserted before the upload.
            if (resultCode == 0){
                message.arg1 = -1;
                if (requestCode == 24) {
                    tripCenter.removeTrack(currentTrack);
                }
            }else if (requestCode == 20) { // 删除轨迹
                message.arg1 = 20;
                if (resultCode == 200) {
                    // If the deleted track's local copy in the current trip supplied the trip
                    // cover, the cover is cleared before the copy is removed.
                    if(currentTrack.netTrackId > 0){
                        Trip currentTrip = tripCenter.getCurrentTrip();
                        if(currentTrip != null && currentTrip.name.equals(trip.name)){
                            Track coverTrack = tripCenter.getTrackById(netIdManager.getLocalId(currentTrack.netTrackId, 1));
                            if(coverTrack != null && coverTrack.photo.equals(currentTrip.cover)){
                                currentTrip.cover = "";
                                tripCenter.updateTrip(currentTrip);
                            }
                        }
                    }
                    tripCenter.removeTrack(currentTrack);
                    message.arg2 = 1;
                    if(editTrip){
                        Utility.setNeedSync(AMapTripAddWayPointActivity.this, true);
                    }
                    deleteNetTrack();
                } else {
                    message.arg2 = 0;
                }
            } else if(requestCode == 24) {
                message.arg1 = 24;
                if (resultCode == 200) {
                    message.arg2 = 1;
                    try{
                        // The reply carries the new net track id in "id" and the distance added in
                        // "mileage_added". A reply that cannot be parsed counts as a failure and
                        // removes the local row.
                        JSONObject responseObject = new JSONObject(result);
                        long netTrackId = responseObject.getLong("id");
                        currentTrack.needUpload = false;
                        currentTrack.netTrackId = netTrackId;
                        currentTrack.mileage_added = responseObject.optDouble("mileage_added");
                        tripCenter.updateTripStartTime(currentTrack);
                        insertSyncedTrack();
                        Utility.setNeedSync(AMapTripAddWayPointActivity.this, true);
                    }catch (JSONException e){
                        tripCenter.removeTrack(currentTrack);
                        message.arg2 = 0;
                        message.obj = getString(com.oblarel.R.string.toast_error_network);
                    }
                }else {
                    tripCenter.removeTrack(currentTrack);
                    message.arg2 = 0;
                    // On a non-200 reply the message text comes from Utility.parsePrompt and is
                    // shown as a toast by WayPointHandler.
                    message.obj = Utility.parsePrompt(result);
                }
            } else if(requestCode == 25) {
                message.arg1 = 25;
                if (resultCode == 200) {
                    message.arg2 = 1;
                    currentTrack.needUpload = false;
                    tripCenter.updateTripStartTime(currentTrack);
                    syncTrackFromNet();
                    Utility.setNeedSync(AMapTripAddWayPointActivity.this, true);
                }else {
                    message.arg2 = 0;
                    message.obj = Utility.parsePrompt(result);
                }
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] resultByte, int requestCode, int resultCode) {

        }
    };

     /**
      * Applies location broadcasts. currentLatLng follows the device only for new, non-album
      * tracks whose location was neither cleared nor set by hand. The live marker follows the
      * device in every case.
      */
     private class LocationReceivcer extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && "action_location_change".equals(action)) {
                Location location = locationCenter.getLocation();
                if (location != null){
                    if (mode != editModeCode && !usingAlbum && !locationCleared && !locationSet) {
                        currentLatLng = new LatLng(location.getLatitude(),location.getLongitude());
                        logMap("onReceive currentGeo = " + String.valueOf(currentLatLng));
                        marsLatLng = new CoordinateConverter()
                                .coord(new LatLng(location.getLatitude(),location.getLongitude()))
                                .from(CoordinateConverter.CoordType.GPS).convert();
                        if (locationMarker != null) {
                            locationMarker.setPosition(new CoordinateConverter()
                                    .coord(new LatLng(location.getLatitude(),location.getLongitude()))
                                    .from(CoordinateConverter.CoordType.GPS).convert());
                        }
                    } else {
                        if (locationMarker != null) {
                            locationMarker.setPosition(new CoordinateConverter()
                                    .coord(new LatLng(location.getLatitude(),location.getLongitude()))
                                    .from(CoordinateConverter.CoordType.GPS).convert());
                        }
                    }
                    Logger.e("receive location and not null");
                    // locationSet does not block this step, so the camera may still recentre while
                    // autoCenter is true.
                    if (mode != editModeCode && !usingAlbum && !locationCleared) {
                        AMapTripAddWayPointActivity.this.updateLocationView(false);
                        if(autoCenter) {
                            moveCameraToMarker();
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes a picked or captured photo off the main thread. It collects EXIF data, date and
     * position, writes a rotated thumbnail, and sets photoPath to the matching full-size target.
     * onPostExecute then fills the date, time and location from what was found.
     */
    private class FilePhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private double exifLatitude;
        private double exifLongitude;
        private String exifDateTime, fileDate;

        @Override
        protected void onPreExecute() {
            // Submit stays blocked while a photo is processed, so photoPath and the date fields
            // are never read half-updated. onPostExecute re-enables it when the decode ends.
            submitEnabled = false;
            photoProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String picturePath;
            // With no argument the task decodes pickedPhotoPath through toPhotoUri, which is the
            // path taken after request 99.
            if (params != null && params.length > 0 && !TextUtils.isEmpty(params[0])) {
                picturePath = params[0];
            } else {
                picturePath = toPhotoUri(pickedPhotoPath).getPath();
            }
            long time = System.currentTimeMillis();
            BitmapFactory.Options options = new BitmapFactory.Options();
            int[] imageSize = ImageUtility.getImageSize(picturePath);
            // Sample size for a 250 by 250 target keeps the decoded bitmap small, since only a
            // thumbnail is written here.
            options.inSampleSize = ImageUtility.calculateSampleSize(
                    imageSize[1], imageSize[0], 250, 250);
            long start = System.currentTimeMillis();
            Bitmap picturebitmap = BitmapFactory.decodeFile(picturePath, options);
            Logger.i("debug", "aviary bitmap = " + picturebitmap);

            if (picturebitmap != null) {
                int orientation = 1;
                try {

                    // All EXIF tags go into a JSON object, wrapped as
                    // {"VERSION":"ANDROID","{TIFF}":{...}} in exifInfo. If reading fails,
                    // orientation stays 1 and the position stays 0,0.
                    ExifInterfaceImpl exifInterface = new ExifInterfaceImpl(picturePath);
                    Iterator<String> iterator = exifInterface.getTagNames().iterator();
                    JSONObject exif = new JSONObject();
                    while(iterator.hasNext()) {
                        String tagName = iterator.next();
                        exif.put(tagName, exifInterface.getAttribute(tagName));
                    }
                    JSONObject exifData = new JSONObject();
                    exifData.put("VERSION", "ANDROID");
                    exifData.put("{TIFF}", exif);
                    exifInfo = exifData.toString();
                    exifDateTime = exifInterface.getAttribute("DateTime");
                    // When the photo has no EXIF DateTime, the file's date is read as a fallback.
                    if (TextUtils.isEmpty(exifDateTime)) {
                        fileDate = FileUtil.getFileDate(picturePath);
                    }
                    float latLong[] = new float[2];
                    exifInterface.getLatLong(latLong);
                    exifLatitude = latLong[0];
                    exifLongitude = latLong[1];
                    orientation = exifInterface.getAttributeInt("Orientation", 1);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(ImageUtility.orientationToDegrees(orientation));
                // Rotates the sampled bitmap by the EXIF orientation, so the thumbnail is stored
                // upright.
                Bitmap bitmap = Bitmap.createBitmap(picturebitmap, 0, 0,
                        picturebitmap.getWidth(), picturebitmap.getHeight(),
                        matrix, true);

                File thumbFile = new File(PathUtility
                        .getTrackPhotoThumbnailDir(tripId), time + photoExtension);
                try {
                    // The thumbnail is written as JPEG at quality 90 only when the file did not
                    // already exist. Its name is the current millis.
                    if (thumbFile.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(thumbFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.e("th done is coast = " + (System.currentTimeMillis() - start));

                File destPhotoFile = new File(PathUtility
                        .getTrackPhotoDir(tripId), time + photoExtension);
                // photoPath names a file that does not exist yet in the trip photo folder, with
                // the thumbnail's name. MakePhotoService is later given this as targetPath and
                // pickedPhotoPath as its source.
                photoPath = destPhotoFile.getPath();
                photoSourceType = 0;
                return bitmap;
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // When the activity is finishing, the result is dropped before any view is touched.
            if (isFinishing()) {
                return;
            }
            if (result != null) {
                FrescoManager.loadFile(pickedPhotoPath)
                        .controllerListener(new BaseControllerListener() {
                            @Override
                            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                // Fresco's callback is moved onto handler so the progress bar is
                                // hidden on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        photoProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                        })
                        .resize(thumbSize, thumbSize)
                        .autoRotate(true)
                        .progressive(true)
                        .into(photoView);
                if(photoAction != 2){
                    String dateText = "";
                    // Edit mode keeps the shown date and time. Otherwise EXIF or file dates of the
                    // form "yyyy:MM:dd HH:mm:ss" become "yyyy.MM.dd" by replacing colons, and
                    // "HH:mm" by cutting at the last colon. With no date, the current time is used
                    // and the no-time notice appears.
                    if (mode == editModeCode) {
                        dateText = dateText + AMapTripAddWayPointActivity.this.dateText.getText().toString() + " " +
                                AMapTripAddWayPointActivity.this.timeText.getText().toString();
                    }else{
                        if (((exifDateTime != null && !exifDateTime.isEmpty()) || !TextUtils.isEmpty(fileDate))) {
                            String source =  !TextUtils.isEmpty(exifDateTime) ? exifDateTime : fileDate;
                            String[] dateTime = source
                                    .split(" ");
                            String dateStr = dateTime[0].replaceAll(":", ".");
                            String timeStr = dateTime.length >= 2 ? dateTime[1].substring(0, dateTime[1].lastIndexOf(":")) : "";
                            dateText = dateText + dateStr + " " + timeStr;
                        }else{
                            noTimeLayout.setVisibility(View.VISIBLE);
                            Long nowTime = System.currentTimeMillis();
                            dateText += Utility.formatDate(nowTime, "yyyy.MM.dd HH:mm");
                        }
                    }
                    String[] dateTime = dateText.split(" ");
                    if (dateTime.length == 0) {
                        noTimeLayout.setVisibility(View.VISIBLE);
                        long nowTime = System.currentTimeMillis();
                        dateText=Utility.formatDate(nowTime, "yyyy.MM.dd HH:mm");
                    } else {
                        AMapTripAddWayPointActivity.this.dateText.setText(dateTime[0]);
                        timeText.setText(dateTime[1]);
                        noDateText.setText(dateTime[0]);
                        noTimeText.setText(dateTime[1]);
                    }
                }
                // New tracks take their location in order: the live marker for camera photos, then
                // the photo's EXIF position, then, when no POI has a position, the nearest track
                // in time within the limit from tripCenter. With none of these, the location is
                // cleared and the zoomed-out view is shown.
                if (mode != editModeCode) {
                    if (locationMarker != null && !usingAlbum) {
                        marsLatLng = locationMarker.getPosition();
                        // The marker sits in map coordinates, so GCJ2WGS.toWgs turns it back into
                        // the earth coordinates stored in currentLatLng.
                        currentLatLng = GCJ2WGS.toWgs(marsLatLng.latitude, marsLatLng.longitude);
                    } else if (exifLatitude != 0 && exifLongitude != 0) {
                        currentLatLng = new LatLng(exifLatitude,exifLongitude);
                        marsLatLng = new CoordinateConverter().coord(currentLatLng).from(CoordinateConverter.CoordType.GPS).convert();
                        pinImage.setVisibility(View.VISIBLE);
                        addTrackLayout.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                    } else if (poi == null || (poi.lat == 0 && poi.lng == 0)) {
                        long timestamp = 0;
                        Track nearestTrack = null;
                        if(trip != null){
                            // This dateText is the field view again; the string of the same name
                            // is only in scope inside the date block above.
                            timestamp = Utility.parseDateInZone(dateText.getText().toString() + " " + timeText.getText().toString(),
                                    timeZoneId, "yyyy.MM.dd HH:mm");
                            nearestTrack = tripCenter.getNearestTrackWithinLimit(timestamp);
                        }
                        if(nearestTrack != null){
                            currentLatLng = new LatLng(nearestTrack.earthLatitude,nearestTrack.earthLongitude);
                            marsLatLng = new LatLng(nearestTrack.marsLatitude,nearestTrack.marsLongitude);
                            pinImage.setVisibility(View.VISIBLE);
                            addTrackLayout.setVisibility(View.GONE);
                            positioningLayout.setVisibility(View.GONE);
                        }else{
                            currentLatLng=null;
                            marsLatLng=null;
                            addTrackLayout.setVisibility(View.VISIBLE);
                            pinImage.setVisibility(View.GONE);
                            positioningLayout.setVisibility(View.GONE);
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332,103.798828),3.0F));
                            aMap.clear();
                            logMap("clear 2");
                        }
                    }
                }
                moveCameraToMarker();
                submitEnabled = true;
            } else {
                Utility.showToast(AMapTripAddWayPointActivity.this, com.oblarel.R.string.toast_no_get_photo);
                photoProgress.setVisibility(View.GONE);
                submitEnabled = true;
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Builds or updates the track from the screen state and stores it. params[0] holds the notes
     * and params[1] holds "yyyy.MM.dd HH:mm". For edited trips it waits for the photo and uploads
     * to the server. It returns the local track id, -1 on failure, or 9527 for video tracks.
     */
    private class SumbitDataAsyncTask extends AsyncTask <String, Void, Long> {

        @Override
        protected void onPreExecute() {
            loadingDialog.showAnimated();
            okButton.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {
            if (editTrip) {
                trip = tripCenter.getSecondaryTrip();
            } else {
                trip = tripCenter.getCurrentTrip();
            }
            // Remembered so that, when an edited current-trip track changes its photo, a trip
            // cover that pointed at the old photo can be cleared.
            String oldPhotoPath = null;
            if (mode == editModeCode) {
                oldPhotoPath = currentTrack.photo;
            } else {
                // A new track always gets a fresh VideoInfo. It becomes a video only when a video
                // path was passed in. Its cover frame, pixel size (read from bounds only),
                // duration and upload name all come from that file.
                currentTrack = new Track();
                currentTrack.mVideoInfo = new VideoInfo();
                currentTrack.tripId = trip.id;
                currentTrack.type = 1;
                currentTrack.isVideo = !TextUtils.isEmpty(pickedVideoPath);
                currentTrack.mVideoInfo.videoPath = pickedVideoPath;
                if(currentTrack.isVideo){
                    currentTrack.mVideoInfo.videoProgress = 0;
                    currentTrack.mVideoInfo.localCover = ImageUtility.saveVideoFrame(pickedVideoPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(currentTrack.mVideoInfo.localCover,options);
                    currentTrack.mVideoInfo.width = options.outWidth;
                    currentTrack.mVideoInfo.height = options.outHeight;
                    currentTrack.mVideoInfo.duration = ImageUtility.getVideoDurationSeconds(pickedVideoPath);
                    currentTrack.mVideoInfo.videoNeedUpload = true;
                    currentTrack.cosName = Utility.formatFileTimestamp(System.currentTimeMillis()) + FileUtil.getFileSuffix(currentTrack.mVideoInfo.videoPath);
                }
            }
            currentTrack.notes = params[0];
            Logger.e("photoPath is " + photoPath);
            // A new photo (photoPath set and photoSourceType not -1) marks the track not ready
            // until MakePhotoService builds it. photoSource records what to build from: the
            // original picked file for source 0, or the video cover or picked uri for source 1.
            currentTrack.dataReady = true;
            if (!"".equals(photoPath) && photoSourceType != -1) {
                currentTrack.dataReady = false;
                if (photoSourceType == 0) {
                    currentTrack.photoSource = toPhotoUri(pickedPhotoPath).getPath();
                    currentTrack.sourceType = 0;
                }
                if (photoSourceType == 1) {
                    if(currentTrack.isVideo){
                        currentTrack.photoSource = photoPath;
                    }else{
                        currentTrack.photoSource = pickedUri.toString();
                    }
                    currentTrack.sourceType = 1;
                }
            }
            currentTrack.photo = photoPath;
            currentTrack.isShare = snsBind.sinaBound;
            currentTrack.sync = Track.buildSync(snsBind.sinaBound, false);
            // A POI that already has a local id is linked directly. Otherwise it is inserted under
            // the trip first, and the link is set only if the insert returns a positive id.
            if (poi != null) {
                if (poi.id > 0) {
                    currentTrack.poi_id = poi.id;
                }else {

                    poi.tripId = trip.id;
                    long id = tripCenter.insertPoi(poi);
                    if (id > 0) {
                        currentTrack.poi_id = id;
                    }
                }
            }
            // A known location is stored in both coordinate forms, and its time zone is derived
            // from it. Without one, the POI's position is converted back with
            // reverseCorrectCoordinate, which returns longitude at index 0 and latitude at index
            // 1. With neither, the 2000 no-location value is stored.
            if (currentLatLng != null) {
                Logger.e("currentGeo is " + String.valueOf(currentLatLng));
                double latitude = currentLatLng.latitude;
                double longitude = currentLatLng.longitude;
                currentTrack.earthLatitude = latitude;
                currentTrack.earthLongitude = longitude;
                LatLng marcGeoPoint = new CoordinateConverter().coord(currentLatLng).from(CoordinateConverter.CoordType.GPS).convert();
                currentTrack.marsLatitude = marcGeoPoint.latitude;
                currentTrack.marsLongitude = marcGeoPoint.longitude;
                currentTrack.timeZone = AMapLocationUtility.getTimeZoneId(longitude, latitude, getApplicationContext());

            }else {
                Logger.e("No location");
                if (poi != null) {
                    double[] earthLocationPointD = AMapLocationUtility.reverseCorrectCoordinate(poi.lng, poi.lat, getApplicationContext());
                    currentTrack.earthLatitude = earthLocationPointD[1];
                    currentTrack.earthLongitude = earthLocationPointD[0];
                    currentTrack.marsLatitude = poi.lat;
                    currentTrack.marsLongitude = poi.lng;
                    currentTrack.timeZone = AMapLocationUtility.getTimeZoneId(earthLocationPointD[0], earthLocationPointD[1], getApplicationContext());
                }else {
                    currentTrack.earthLatitude = 2000;
                    currentTrack.earthLongitude = 2000;
                    currentTrack.marsLatitude = 2000;
                    currentTrack.marsLongitude = 2000;
                    if(currentTrack.poi_id > 0){
                        if(poi != null
                                && poi.lat != 2000 && poi.lng != 2000 ){
                            double[] earthLocationPointD = AMapLocationUtility.reverseCorrectCoordinate(poi.lng, poi.lat, getApplicationContext());
                            currentTrack.timeZone =AMapLocationUtility.getTimeZoneId( earthLocationPointD[0], earthLocationPointD[1],getApplicationContext());
                        }
                    }
                }
            }
            // A track with no zone from its position uses the device zone. The shown date and time
            // are then parsed in that zone.
            if(currentTrack.timeZone == null || currentTrack.timeZone.isEmpty()){
                currentTrack.timeZone = TimeZone.getDefault().getID();
            }
            String dateTimeText = params[1];

            currentTrack.time = Utility.parseDateInZone(dateTimeText,
                    currentTrack.timeZone, "yyyy.MM.dd HH:mm");
            currentTrack.privacySettings = trackPrivacy;
            currentTrack.needUpload = true;
            currentTrack.shown = 1;
            currentTrack.exif = exifInfo;


            // For current-trip video tracks, any progress other than 0 is set to 99. New tracks
            // start at 0, so this touches only edited ones.
            if (!editTrip && currentTrack.isVideo && currentTrack.mVideoInfo.videoProgress !=0){
                currentTrack.mVideoInfo.videoProgress = 99;
            }
            long addTrackIndex = -1;
            boolean ok = false;
            Track proritizeTask = null;
            // Four paths. A new track in an edited trip gets insertTrack plus editId and net trip
            // id. A new track in the current trip gets addTrack. An edited track in an edited trip
            // needs no local write here. An edited current-trip track is updated, possibly through
            // UploadVideoManger's prioritized copy. Video tracks of edited trips leave early with
            // 9527.
            if (mode != editModeCode) {
                if (editTrip) {
                    // The inserted row id doubles as editId, which syncVideoTrackFromNet later
                    // uses to find the mirrored copy.
                    addTrackIndex = tripCenter.insertTrack(currentTrack);
                    currentTrack.id = (int) addTrackIndex;
                    currentTrack.editId = currentTrack.id;
                    currentTrack.netTripId = trip.netId;
                    tripCenter.updateTripStartTime(currentTrack);
                    if (currentTrack.isVideo){
                        if (!isTripSwitched()){
                            insertVideoTrack();
                        }
                        return 9527L;
                    }
                    ok = addTrackIndex > 0;
                } else {
                    if (currentTrack.isVideo){
                        currentTrack.mVideoInfo.videoNeedUpload = true;
                    }
                    addTrackIndex = tripCenter.addTrack(currentTrack);
                    ok = addTrackIndex > 0;
                }
            } else {

                if (editTrip) {
                    if (currentTrack.isVideo && TextUtils.isEmpty(currentTrack.mVideoInfo.videoPath)) {
                        currentTrack.mVideoInfo.videoProgress = 99;
                    }
                    ok = true;
                    tripCenter.updateTripStartTime(currentTrack);
                    if (currentTrack.isVideo) {
                        syncVideoTrackFromNet();
                        return 9527L;
                    }
                } else {
                     // When UploadVideoManger returns a prioritized copy of this track, that copy
                     // is saved instead, and SyncService is stopped after the update succeeds.
                     proritizeTask = UploadVideoManger.getInstance(AMapTripAddWayPointActivity.this)
                             .prioritizeTask(currentTrack);
                    if (proritizeTask != null){
                       currentTrack = proritizeTask;
                    }
                    // 本地更新成功时不再启动 MakePhotoService
                    if (tripCenter.updateTrack(currentTrack)) {
                        if (proritizeTask != null){
                            Intent intent = new Intent(AMapTripAddWayPointActivity.this,
                                    SyncService.class);
                            stopService(intent);
                        }
                        if (oldPhotoPath != null
                                && trip.cover.equals(oldPhotoPath)) {
                            trip.cover = "";
                            tripCenter.updateTrip(trip);
                        }
                        addTrackIndex = currentTrack.id;
                        Logger.e("updata track is succed");
                    } else {
                        addTrackIndex = -1;
                    }
                }
            }
            Logger.e("add track photo = " + currentTrack.photo);
            Logger.e("track.sync = " + currentTrack.sync);
            // Only new non-video tracks with a pending photo start MakePhotoService here. ok stays
            // false for edited current-trip tracks, so their photo is not rebuilt.
            if (ok && (!currentTrack.isVideo) && !currentTrack.dataReady) {
                Logger.e("make photo");
                Intent intent = new Intent();
                intent.setClass(AMapTripAddWayPointActivity.this, MakePhotoService.class);
                intent.setAction("task");
                intent.putExtra("sourcePath", currentTrack.photoSource);
                intent.putExtra("sourceType", currentTrack.sourceType);
                intent.putExtra("targetPath", currentTrack.photo);
                startService(intent);
            }

            // Polls the stored track every 2 seconds until MakePhotoService marks it ready. At the
            // fifth poll the photo task is sent again, and after the sixteenth poll (about 32
            // seconds) it gives up and reports code 26.
            if (editTrip && !currentTrack.isVideo) {
                // 等待照片处理完成，超过 15 次视为失败
                int readTimes = 0;
                boolean succeed = currentTrack.dataReady;
                while (!succeed){
                    try {
                        Thread.sleep(2000);
                        readTimes++;
                        Logger.e("read_time:" + readTimes);
                        if (readTimes == 5) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MakePhotoService.class);
                            intent.setAction("task");
                            intent.putExtra("sourcePath", currentTrack.photoSource);
                            intent.putExtra("sourceType", currentTrack.sourceType);
                            intent.putExtra("targetPath", currentTrack.photo);
                            startService(intent);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Track existTrack = tripCenter.getTrackById(currentTrack.id);
                    if (existTrack != null) {
                        succeed = existTrack.dataReady;
                        Logger.e("sync track  = " + currentTrack.toString());
                    }
                    if (readTimes > 15) {
                        succeed = false;
                        break;
                    }
                }

                // With no location of its own, an edited-trip track takes the POI's position in
                // both coordinate forms before reverse geocoding and upload.
                if(currentTrack.earthLatitude == 2000 && currentTrack.earthLongitude == 2000
                        && poi != null && poi.lat != 2000 && poi.lng != 2000){//没有gps信息时,存poi信息
                    currentTrack.marsLongitude = poi.lng;
                    currentTrack.marsLatitude = poi.lat;
                    double[] earthLocationPointD = AMapLocationUtility.reverseCorrectCoordinate(currentTrack.marsLongitude, currentTrack.marsLatitude, AMapTripAddWayPointActivity.this);
                    currentTrack.earthLatitude = earthLocationPointD[1];
                    currentTrack.earthLongitude = earthLocationPointD[0];
                }

                //反向地理编码
                com.oblarel.bean.Location location =AMapLocationUtility.reverseGeocode(currentTrack.marsLongitude,currentTrack.marsLatitude, AMapTripAddWayPointActivity.this);
                currentTrack.city = location.region;
                currentTrack.countryCode = location.address;
                currentTrack.province = location.city;
                currentTrack.netTripId = trip.netId;
                currentTrack.netPoi = poi;

                if (succeed) {
                    if(currentTrack.isVideo) {
                        return 9527L;
                    }
                    NetTrackManager manager = new NetTrackManager(
                            getApplicationContext());
                    // New tracks are added as request 24 and edited ones are sent as request 25.
                    // requestListener handles the reply and WayPointHandler closes the screen.
                    if (mode != editModeCode) {
                        manager.addWaypoint(currentTrack, 24, requestListener, "sync_service");
                    } else {
                        manager.editWaypoint(currentTrack, 25, requestListener, "sync_service");
                    }
                    // Records a share statistic with a different last code depending on which
                    // account the current user has bound.
                    if (UserCenter.getInstance(AMapTripAddWayPointActivity.this).loadCurrentUser().isBindSina) {
                        ShareStatisitc.record("2", "2002", String.valueOf(currentTrack.id), "101");
                    } else if (UserCenter.getInstance(AMapTripAddWayPointActivity.this).loadCurrentUser().isBindWechat) {
                        ShareStatisitc.record("2", "2002", String.valueOf(currentTrack.id), "403");
                    }
                }else {
                    Message message = new Message();
                    message.arg1 = 26;
                    handler.sendMessage(message);
                }
            }
            return addTrackIndex;
        }


        @Override
        protected void onPostExecute(Long result) {
            // 视频轨迹返回 9527，直接结束页面
            if (result == 9527L) {
                Intent intent = new Intent();
                intent.putExtra("track_id", result);
                AMapTripAddWayPointActivity.this.setResult(RESULT_OK, intent);
                AMapTripAddWayPointActivity.this.finish();
            }else{

                // The POI preferences are rewritten when the POI's net id changed, or when an
                // edited-trip track changed its notes, time or earth position.
                boolean poiChange = (originalTrack != null && editTrip && (!originalTrack.notes.equals(currentTrack.notes) || originalTrack.time != currentTrack.time ||
                        currentTrack.earthLongitude != originalTrack.earthLongitude || currentTrack.earthLatitude != originalTrack.earthLatitude));
                if (poi != null && (poi.netId != originalPoiNetId || poiChange)) {
                    SharedPreferences sharedPrefs = getSharedPreferences("application",
                            Context.MODE_PRIVATE);
                    // Stores the POI's net id and name in the "application" preferences, keyed by
                    // "poi_id" and "poi_name" followed by the trip id.
                    sharedPrefs.edit().putLong("poi_id" + currentTrack.tripId, poi.netId).commit();
                    sharedPrefs.edit().putString("poi_name" + currentTrack.tripId, poi.name).commit();
                }
                // Current-trip saves close here with the local id. Edited-trip saves stay open
                // until WayPointHandler receives the upload or failure message.
                if (!editTrip) {
                    okButton.setEnabled(true);
                    loadingDialog.dismissAnimated();
                    Intent intent = new Intent();
                    intent.putExtra("track_id", result);
                    setResult(RESULT_OK, intent);
                    AMapTripAddWayPointActivity.this.finish();
                    // Sends the analytics event that matches photoAction: 1 for a newly added
                    // photo, 2 for an updated one.
                    if (photoAction == 1) {
                        TCAgent.onEvent(AMapTripAddWayPointActivity.this, getString(R.string.talking_data_aviary), getString(R.string.talking_data_aviary_usered_by_add));
                    } else if (photoAction == 2) {
                        TCAgent.onEvent(AMapTripAddWayPointActivity.this, getString(R.string.talking_data_aviary), getString(R.string.talking_data_aviary_usered_by_update));
                    }
                }
            }
            super.onPostExecute(result);

        }

    }
}
