/*
 * Adds a waypoint to a trip, or edits or deletes an existing one, on a Google map screen. A
 * waypoint holds a photo or a note, a date and time, a position, an optional point of interest and
 * a privacy level. The "mode" intent extra sets the flow: 0 is a note-only entry, 1 starts with a
 * camera or album photo, and 2 edits the track with the given id. Photos go through
 * FilePhotoAsyncTask, which writes a thumbnail and reads EXIF date and position. The OK button
 * calls submit, which starts SumbitDataAsyncTask or first opens TripSettingDialogActivity to
 * create a trip. When a trip is being edited, the task also sends the track to the server, and the
 * reply reaches the handler through netEventListener. Most methods share currentGeoPoint and
 * convertedGeoPoint (raw and corrected coordinates), photoPath, poi and the
 * privacyState/privacyValue pair.
 */
package com.oblarel.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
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

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.LocationCenter;
import com.oblarel.map.OverlayMarkLocation;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.service.MakePhotoService;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.LocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.GoogleMapBaseActivity;
import com.oblarel.view.controller.SNSBind;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加和编辑路点
 */
public class TripAddWayPointActivity extends GoogleMapBaseActivity {
    // 控制动画
    private LoadAnimationDialog loadingDialog;
    /**
     * Built on the first tap on the photo; its delete item is added or removed on each tap,
     * depending on whether photoPath is empty.
     */
    private PopDialog photoDialog;
    /**
     * Centre pin shown when the waypoint has a position but no POI marker; hidden whenever the
     * manual-location prompt is visible.
     */
    private ImageView pinImage;

    /**
     * Path the full-size photo gets under the trip's photo directory, set in
     * FilePhotoAsyncTask.doInBackground; an empty string means no photo, which OK and submit both
     * test.
     */
    private String photoPath = "";
    /**
     * File the user picked or captured; it feeds the preview and becomes the MakePhotoService
     * source for camera photos.
     */
    private String sourcePhotoPath = "";
    /**
     * Camera output name, made from the current millis; toPhotoUri resolves it under the base
     * directory, and it is reused until a result consumes it.
     */
    private String pendingPhotoName = "";
    /**
     * Kept across currentPoiCategory calls, so a POI whose category has no icon reuses the last
     * decoded icon, or gets no marker if none was decoded yet.
     */
    private Bitmap poiBitmap;
    private Bitmap blueCycleBitmap;
    /**
     * Live overlay list of mapView; clearing it also removes the blue current-location marker
     * added in bindViews.
     */
    private List<Overlay> overlays;

    /**
     * In edit mode it is loaded from tripCenter in onCreate; otherwise SumbitDataAsyncTask creates
     * it, and the network callbacks and handler later read it.
     */
    private Track track;
    /**
     * Initial time shown in the date and time fields: the stored track time when editing,
     * otherwise the moment the screen opened.
     */
    private long timeMillis;
    private String bigPhotoUri;// 编辑路点时的大图路径

    // 经纬度变量
    private GeoPoint currentGeoPoint;
    /**
     * Corrected counterpart of currentGeoPoint (the latter is the raw device or EXIF position);
     * centerMap uses it on the normal map, and the two are set or cleared together.
     */
    private GeoPoint convertedGeoPoint;
    /**
     * Result of LocationUtility.correctCoordinates, read as [longitude, latitude]: index 1 feeds
     * latitude and index 0 feeds longitude.
     */
    private double[] mapCoordinates;
    /**
     * Set by currentPoiCategory: poiGeoPoint holds the POI's own lat/lng, and convertedPoiGeoPoint
     * holds the reverse-corrected pair that the map tap sends when there is no current position.
     */
    private GeoPoint poiGeoPoint;
    private GeoPoint convertedPoiGeoPoint;

    /**
     * True once the photo came from the album; location broadcasts then stop moving the waypoint,
     * and OK skips the no-location prompt.
     */
    private boolean photoFromAlbum = false;
    //位置来自手动跳转
    private boolean locationSkipped = false;
    /**
     * Set when the user confirms a position or an edited track already has one, so later location
     * broadcasts only move the blue marker.
     */
    private boolean locationChosen = false;
    /**
     * Values compared with mode: 1 is the photo entry started from camera or album and 2 edits a
     * track; the note-only mode is tested as the literal 0.
     */
    private final int modeCamera = 1;
    private final int modeAlbum = 1;
    private final int modeEdit = 2;

    /**
     * Shared by the thumbnail and full photo names, so both files get the same timestamp name in
     * their directories.
     */
    private String photoSuffix = ".jpg";
    /**
     * Zoom used whenever the map centres on a known position; the no-position view uses zoom 3
     * instead.
     */
    private int mapZoom = 16;
    // 根据照片是否存在设置photoSource的初始值为-2(不存在)
    private int photoSource = -2;
    /**
     * Name given to the Trip built when no trip exists yet, before TripSettingDialogActivity is
     * opened.
     */
    private String tripName;
    private Trip trip;
    /**
     * privacyValue is what gets stored on the track (0 public, 1 friends, 2 private, matching the
     * icons set), and privacyState picks what the next tap on the icon switches to.
     */
    private int privacyValue;
    private int privacyState;
    /**
     * Starts from the "trip_privacy" extra and is refreshed from the trip; 2 locks the icon and
     * turns on private mode in snsBind.
     */
    private int tripPrivacy;
    /**
     * Trip id used for the thumbnail and photo directories; when no trip exists, bindViews derives
     * it from the stored "trip_id" preference.
     */
    private int tripId;

    /**
     * 1 after a photo was taken or picked and 0 after it was deleted; the date is not refilled
     * from the photo when it is 2, and submit logs an analytics event for 1 or 2.
     */
    private int aviaryUsage;

    // 判断照片是否加载的boolean值
    private boolean photoLoaded = true;
    // 判断是否第一次启动的boolean值
    private boolean launchPending = true;
    /**
     * While true, each location broadcast recentres the map; it is cleared once a position is
     * chosen, an album photo is used, or a track is edited.
     */
    private boolean followLocation = true;
    /**
     * Set for friends-only trips so that the privacy cycle goes from private back to friends and
     * never offers public.
     */
    private boolean friendPrivacyAllowed = false;
    /**
     * True only for the photo taken or picked at launch in mode 1; cancelling that edit (result
     * 99) closes the screen, and opening the photo dialog clears it.
     */
    private boolean finishOnCancel = false;
    /**
     * Read once from the intent by readMode; see the mode constants for its values.
     */
    private int mode;
    private int trackId;
    /**
     * Chooses getEditTrip over getCurrentTrip and makes SumbitDataAsyncTask wait for the thumbnail
     * and upload the track before the screen closes.
     */
    private boolean editingTrip;
    /**
     * The three confirmation dialogs are built on first use and reused afterwards.
     */
    private AlertDialog poiDeleteDialog;
    private AlertDialog photoDeleteDialog;
    private AlertDialog tripDeleteDialog;
    /**
     * The chosen point of interest; null means none, and it is cleared by POI deletion or by
     * result code 4 from location verification.
     */
    private NetPoi poi;
    private OverlayMarkLocation currentLocationOverlay;
    /**
     * Marker for the POI, replaced on each currentPoiCategory call and removed when the POI is
     * deleted.
     */
    private OverlayMarkLocation poiOverlay;
    private LocationCenter locationCenter;
    private CurrentTripCenter tripCenter;

    /**
     * EXIF tags as JSON, shaped {"VERSION":"ANDROID","{TIFF}":{tag:value}}; in edit mode it starts
     * from track.exif and it is stored as track.exif on submit.
     */
    private String exifJson;
    private Uri photoUri;

    // SimpleDraweeView 的统一尺寸
    private int photoSize;

    /**
     * Time zone id used to format the date and time fields and to parse them back for location
     * lookups.
     */
    private String timeZone;

    /**
     * The activity itself, assigned at the end of bindViews, so listeners and tasks can use it as
     * a Context.
     */
    private MapActivity mapActivity;
    /**
     * Maps local row ids to server ids; the last argument in its calls is 0 for a trip and 1 for a
     * track.
     */
    private NetIdDBManager netIdDbManager;
    private SNSBind snsBind;

    /**
     * Created on the first onResume, registered there and unregistered in onPause.
     */
    private LocationReceivcer locationReceiver;

    private MapView mapView;
    /**
     * Controller of mapView, used for every centre, zoom and animate call.
     */
    private MapController mapController;

    // 头部
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton okButton;

    // 照片&照片相关信息
    private SimpleDraweeView photoView;

    private RelativeLayout notesHintLayout;
    /**
     * notesEdit is used inline in note-only mode; the other modes fill notesText from
     * TextEnterActivity.
     */
    private EditText notesEdit;
    private TextView notesText;
    private ImageView pencilImage;

    /**
     * The date field holds "yyyy.MM.dd" and the time field "HH:mm"; they are parsed back together
     * with a space between them.
     */
    private TextView dateText;
    private TextView timeText;
    /**
     * Copies of the date and time shown in the no-time banner when a photo carries no date.
     */
    private TextView noDateText;
    private TextView noTimeText;
    private ImageView privacyImage;

    private RelativeLayout poiInfoLayout;
    private TextView poiNameText;
    private ImageView poiCategoryImage;
    private ImageView deleteImage;
    private ImageView deleteTrackImage;
    /**
     * Manual-location prompt, shown when the waypoint has no position.
     */
    private RelativeLayout addTrackLocationLayout;
    private LinearLayout addTrackLocationLinear;
    private RelativeLayout noTimeLayout;
    /**
     * Waiting view shown while there is still no location fix for a new waypoint.
     */
    private RelativeLayout positioningLayout;
    private RelativeLayout photoLayout;
    /**
     * Visible while FilePhotoAsyncTask works; hidden when Fresco sets the final preview image or
     * when decoding fails.
     */
    private ProgressBar photoProgress;

    /**
     * Sets the screen up for the mode from the intent. In edit mode it restores the photo, notes,
     * privacy, share flags, time, position and POI from the stored track; in the other modes it
     * uses the current time and device location. Mode 1 then launches the camera or processes the
     * album Uri that was passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_waypoint_activity);

        Intent intent = getIntent();
        editingTrip = intent.getBooleanExtra("isEditTrip", false);
        tripName = intent.getStringExtra("trip_name");
        tripPrivacy = intent.getIntExtra("trip_privacy", 0);

        // bindViews has to run first: it finds the views that setListeners attaches to, and it
        // creates tripCenter, snsBind and the overlays used below.
        bindViews();
        setListeners();

        // 100dp in pixels; every preview load below and in FilePhotoAsyncTask resizes to this
        // square.
        photoSize = Utility.dipToPx(getApplicationContext(), 100.0f);
        mode = readMode();

        // Note-only entry: no photo area, the note is typed inline, and the keyboard is forced
        // open with pan adjustment so the field stays visible.
        if (mode == 0) {
            photoLayout.setVisibility(View.GONE);
            notesEdit.setVisibility(View.VISIBLE);
            notesHintLayout.setVisibility(View.GONE);

            titleText.setText(R.string.tv_add_note);
            notesEdit.setHint(R.string.tv_add_note);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            initPrivacy();
        }
        // 编辑路点
        if (mode == modeEdit) {
            // An edited waypoint keeps its saved position, so location broadcasts must not
            // recentre the map.
            followLocation = false;
            deleteTrackImage.setVisibility(View.VISIBLE);
            titleText.setText(R.string.tv_edit_track);
            trackId = intent.getIntExtra("id", -1);
            Logger.e("track id = " + trackId);
            // If no track has this id, track stays null and all of the edit setup below is
            // skipped.
            track = tripCenter.getTrack(trackId);
            if (track != null) {
                if (!track.photoPath.isEmpty()) {
                    // A track with sourceType 3 is loaded from its URL; other tracks of an edited
                    // trip load the photo file directly, and current-trip tracks load the
                    // thumbnail that matches the photo path.
                    if (editingTrip && track.sourceType == 3) {
                        bigPhotoUri = intent.getStringExtra("bigPhotoUri");
                        FrescoManager.loadUrl(track.photoPath).resize(photoSize, photoSize).autoRotate(true).into(photoView);
                    } else if (editingTrip) {
                        FrescoManager.loadFile(track.photoPath).resize(photoSize, photoSize).autoRotate(true).into(photoView);
                    } else {
                        FrescoManager.loadFile(ImageUtility.getThumbPath(track.photoPath, trip.id)).resize(photoSize, photoSize).autoRotate(true).into(photoView);
                    }
                }
                photoPath = track.photoPath;
                // -1 marks the stored photo as unchanged, so SumbitDataAsyncTask does not render
                // it again unless a new photo replaces it.
                photoSource = -1;

                if (!track.notes.isEmpty()) {
                    notesText.setText(track.notes);
                    pencilImage.setVisibility(View.GONE);
                }
                // Picks the trip again for this branch; current-trip edits take their privacy from
                // the trip instead of the intent extra.
                if (editingTrip) {
                    trip = tripCenter.getEditTrip();
                    tripId = trip.id;
                } else {
                    trip = tripCenter.getCurrentTrip();
                    tripPrivacy = trip.privacy;
                }
                snsBind.setPrivacy(tripPrivacy == 2);
                //trip隐私状态
                if (tripPrivacy == 0) {
                    privacyState = track.privacy;
                    privacyValue = track.privacy;
                    if (privacyState == 1) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                        privacyState = 2;
                    } else if (privacyState == 2) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                        privacyState = 0;
                    }
                } else if (tripPrivacy == 1) {
                    //trip是朋友圈可见时，隐私设置不可以变成全公开
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                    // Friends-only trip: a friends track gets state 2 with the skip-public flag,
                    // so the cycle goes friends, private, friends; a private track gets state 1,
                    // so the next tap returns to friends.
                    if (track.privacy == 1) {
                        friendPrivacyAllowed = true;
                        privacyState = 2;
                        privacyValue = 1;
                    } else if (track.privacy == 2) {
                        privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                        privacyState = 1;
                        privacyValue = 2;
                    }
                } else if (tripPrivacy == 2) {
                    // Private trip: value 2 and a disabled, greyed icon, so the track cannot be
                    // more visible than its trip.
                    privacyState = 0;
                    privacyValue = 2;
                    privacyImage.setEnabled(false);
                    privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                }

                snsBind.setSinaBind(track.isSinaBind());
                snsBind.setTencentBind(track.isTencentBind());

                Logger.e("track = " + track);
                Logger.e("track earthLatitude = " + track.earthLatitude);
                Logger.e("track earthLongitude = " + track.earthLongitude);

                // The stored time is shown in the track's own zone; the empty-zone fallback
                // follows the if/else.
                timeMillis = track.time;
                timeZone = track.timeZone;

                // 2000 in both coordinates is the no-position marker; otherwise the stored earth
                // pair becomes the raw point and the stored lat/lng the corrected point.
                if (track.earthLatitude != 2000 && track.earthLongitude != 2000) {
                    currentGeoPoint = new GeoPoint((int) (track.earthLatitude * 1e6), (int) (track.earthLongitude * 1e6));
                    convertedGeoPoint = new GeoPoint((int) (track.latitude * 1e6), (int) (track.longitude * 1e6));
                    locationChosen = true;
                    showLocationState(false);
                }

                // A track with a POI hides the "no POI" row and draws the marker;
                // currentPoiCategory centres on the POI itself only when no position is known.
                if (track.poiId > 0) {
                    poi = track.poi;
                    findViewById(R.id.ll_no_poi).setVisibility(View.GONE);
                    poiNameText.setText(track.poi.name);
                    currentPoiCategory(track.poi);
                } else if (currentGeoPoint == null) {
                    showLocationState(true);
                }
                exifJson = track.exif;
            }
        } else {
            // New waypoint: stamped with the current time and the last known device location, if
            // any.
            timeMillis = System.currentTimeMillis();
            initLocation();
        }

        if (timeZone == null || timeZone.isEmpty()) {
            timeZone = TimeZone.getDefault().getID();
        }
        // The single pattern "yyyy.MM.dd HH:mm" gives both fields: splitting on the space puts the
        // date in [0] and the time in [1].
        String[] dateTimeArray = Utility.formatTime(timeMillis, timeZone, "yyyy.MM.dd HH:mm").split(" ");
        dateText.setText(dateTimeArray[0]);
        timeText.setText(dateTimeArray[1]);
        centerMap();
        // The "source" extra chooses the photo path: 0 opens the camera at once and 1 processes
        // the album Uri that was passed in.
        if (mode == modeCamera) {
            finishOnCancel = true;
            photoSource = getIntent().getIntExtra("source", 0);
            if (photoSource == 0) {
                launchCamera();
                aviaryUsage = 1;
            }
            if (photoSource == 1) {
                // A photo from the album may carry its own EXIF position, so live location must no
                // longer follow the device.
                followLocation = false;
                photoFromAlbum = true;
                handlePickedPhoto((Uri) intent.getParcelableExtra("uri"));
                aviaryUsage = 1;
            }
            initPrivacy();
        }
    }

    /**
     * Reads the privacy of the edited or current trip (0 when there is none) and sets the starting
     * privacy for a new waypoint. Public gives state 1 and value 0, so the first tap goes to
     * friends; friends gives state 2 with the skip-public flag; private locks the icon. snsBind is
     * then told whether the trip is private.
     */
    private void initPrivacy() {
        //读取trip隐私状态
        if (editingTrip) {
            Trip trip_tip = tripCenter.getEditTrip();
            if (trip_tip != null) {
                tripPrivacy = trip_tip.privacy;
            } else {
                tripPrivacy = 0;
            }
        } else {
            Trip trip_tip = tripCenter.getCurrentTrip();
            if (trip_tip != null) {
                tripPrivacy = trip_tip.privacy;
            } else {
                tripPrivacy = 0;
            }
        }
        //设置隐私状态
        if (tripPrivacy == 0) {
            privacyState = 1;
            privacyValue = 0;
        } else if (tripPrivacy == 1) {
            privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
            friendPrivacyAllowed = true;
            privacyState = 2;
            privacyValue = 1;
        } else if (tripPrivacy == 2) {
            privacyState = 0;
            privacyValue = 2;
            privacyImage.setEnabled(false);
            privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
        }
        snsBind.setPrivacy(tripPrivacy == 2);
    }

    /**
     * Starts live location while the screen is visible; updates arrive as "action_location_change"
     * broadcasts handled by LocationReceivcer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationReceiver == null) {
            locationReceiver = new LocationReceivcer();
        }
        IntentFilter locIntentFilter = new IntentFilter();
        locIntentFilter.addAction("action_location_change");
        registerReceiver(locationReceiver, locIntentFilter);
        locationCenter.startLocating();
    }

    /**
     * Reverses onResume: stops location updates and unregisters the receiver that onResume
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        locationCenter.stopLocating();
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
        mapView.destroyDrawingCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches child-activity results by request code: 10 camera, 12 album, 99 photo edit, 100
     * notes, 40 POI, 11 location verification, 50 trip settings. snsBind sees every result first
     * so its own login callbacks complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //sns绑定回调
        snsBind.onActivityResult(requestCode, resultCode, data);

        // Cancelling the camera or album that mode 1 opened at launch closes the screen. Any other
        // result clears launchPending, so later cancels leave the screen open.
        if (resultCode == RESULT_CANCELED && (requestCode == 10 || requestCode == 12) && mode == modeCamera && launchPending) {
            finish();
        } else {
            launchPending = false;
            switch (requestCode) {
                // Notes editor result: the pencil hint shows again only when the returned text is
                // empty.
                case 100:
                    if (resultCode == RESULT_OK) {
                        String message = data.getStringExtra("message");
                        notesText.setText(message);
                        if (message.isEmpty()) {
                            pencilImage.setVisibility(View.VISIBLE);
                        } else {
                            pencilImage.setVisibility(View.GONE);
                        }
                    }
                    break;
                // POI picker result: the POI replaces any earlier one and its marker is redrawn.
                case 40:
                    if (resultCode == RESULT_OK) {
                        poi = data.getParcelableExtra("net_poi");
                        currentPoiCategory(poi);
                        Logger.e("writeToParcel NetPoi: " + poi.toString());
                        findViewById(R.id.ll_no_poi).setVisibility(View.GONE);
                        poiNameText.setText(poi.name);
                    }
                    break;
                case 12:
                    if (resultCode == RESULT_OK) {
                        handlePickedPhoto(data.getData());
                    }
                    break;
                // The camera wrote to the pendingPhotoName file, so the Uri is rebuilt from that
                // name instead of read from data.
                case 10:
                    if (resultCode == RESULT_OK) {
                        if (pendingPhotoName != null && !pendingPhotoName.isEmpty()) {
                            handlePickedPhoto(toPhotoUri(pendingPhotoName));
                        } else {
                            Utility.showToast(mapActivity, R.string.toast_no_get_photo);
                        }
                    }
                    break;
                // Location verification result: 1 confirms a position, 3 clears it, and 4 clears
                // it and also removes the POI. Other codes change nothing.
                case 11:
                    if (resultCode == 1) {
                        followLocation = false;
                        locationChosen = true;
                        currentGeoPoint = LocationUtility.toGeoPoint(data);
                        // Raw point to corrected pair: correctCoordinates takes (longitude,
                        // latitude) and returns [longitude, latitude], so index 1 becomes the
                        // corrected latitude.
                        mapCoordinates = LocationUtility.correctCoordinates((double) currentGeoPoint.getLongitudeE6() / 1e6, (double) currentGeoPoint.getLatitudeE6() / 1e6, this);
                        convertedGeoPoint = new GeoPoint((int) (mapCoordinates[1] * 1e6), (int) (mapCoordinates[0] * 1e6));
                        centerMap();
                        showLocationState(false);
                    } else if (resultCode == 3) {
                        // Clearing the position also stops location broadcasts from restoring it,
                        // because locationSkipped is now set.
                        currentGeoPoint = null;
                        addTrackLocationLayout.setVisibility(View.VISIBLE);
                        pinImage.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                        locationSkipped = true;
                        followLocation = false;
                        // The no-position view zooms out to level 3 around a fixed point; clearing
                        // overlays removes the blue marker too.
                        mapController.setZoom(3);
                        mapController.animateTo(LocationUtility.toGeoPoint(36.031332, 103.798828));
                        overlays.clear();
                    } else if (resultCode == 4) {
                        currentGeoPoint = null;
                        addTrackLocationLayout.setVisibility(View.VISIBLE);
                        pinImage.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                        locationSkipped = true;
                        followLocation = false;
                        mapController.setZoom(3);
                        mapController.animateTo(LocationUtility.toGeoPoint(36.031332, 103.798828));

                        poi = null;
                        findViewById(R.id.ll_no_poi).setVisibility(View.VISIBLE);
                        // In edit mode the POI link is also cleared on the track, so saving drops
                        // it.
                        if (mode == modeEdit) {
                            track.poiId = 0;
                        }
                        overlays.clear();
                    }
                    break;
                // Photo edit result: a pending camera name becomes the source, and the task runs
                // with no argument, so doInBackground resolves sourcePhotoPath through toPhotoUri.
                // A cancel closes the screen only for the photo launched on opening; otherwise the
                // pending name is dropped.
                case 99:
                    Logger.debug("debug", "codeAviary resultCode = " + resultCode);
                    if (resultCode == RESULT_OK) {
                        if (pendingPhotoName != null && !pendingPhotoName.isEmpty()) {
                            sourcePhotoPath = pendingPhotoName;
                            pendingPhotoName = null;
                        }
                        new FilePhotoAsyncTask().execute();
                    } else if (finishOnCancel) {
                        finish();
                    } else {
                        pendingPhotoName = null;
                    }
                    break;
                // Trip settings result: OK is enabled again, and only a returned "trip_state" of
                // true, meaning a trip now exists, goes on to save the waypoint.
                case 50:
                    Utility.hideInput(mapActivity);
                    okButton.setEnabled(true);
                    if (RESULT_OK == resultCode) {
                        boolean tripState = data.getBooleanExtra("trip_state", false);
                        if (tripState) {
                            new SumbitDataAsyncTask().execute();
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Restores the position a waypoint has without a photo, after the photo is deleted: new
     * waypoints re-read the device location, and edited ones go back to the track's stored
     * coordinates or to the no-position view.
     */
    private void restoreLocation() {
        if (mode != modeEdit) {
            initLocation();
        } else {
            if (track.earthLatitude == 2000 && track.earthLongitude == 2000) {
                showLocationState(true);
            } else {
                currentGeoPoint = new GeoPoint((int) (track.earthLatitude * 1e6), (int) (track.earthLongitude * 1e6));
                convertedGeoPoint = new GeoPoint((int) (track.latitude * 1e6), (int) (track.longitude * 1e6));
                showLocationState(false);
            }
        }
    }

    /**
     * Required by MapActivity; this screen never draws routes.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Finds the views and creates the helpers that the rest of the code shares: location and trip
     * centres, map overlays, the loading dialog, the net-id store and the SNS binding. It also
     * picks the trip and sets the first privacy state from it.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.trip_add_track);

        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        backButton = (ImageButton) findViewById(R.id.btnBack);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        // OK is hidden by default in the shared title layout, so it is shown here.
        okButton.setVisibility(View.VISIBLE);

        photoView = (SimpleDraweeView) findViewById(R.id.ivPhoto);
        notesEdit = (EditText) findViewById(R.id.etNotes);
        notesText = (TextView) findViewById(R.id.tvNotes);
        pencilImage = (ImageView) findViewById(R.id.ivPencil);
        notesHintLayout = (RelativeLayout) findViewById(R.id.rlHintNotes);

        pinImage = (ImageView) findViewById(R.id.ivPin);

        poiCategoryImage = (ImageView) findViewById(R.id.ivPoiCategory);
        privacyImage = (ImageView) findViewById(R.id.ivTrackPublic);

        deleteImage = (ImageView) findViewById(R.id.ivDel);
        deleteTrackImage = (ImageView) findViewById(R.id.ivDelTrack);
        positioningLayout = (RelativeLayout) findViewById(R.id.rlPositioning);
        addTrackLocationLayout = (RelativeLayout) findViewById(R.id.rlAddTrackLocation);
        addTrackLocationLinear = (LinearLayout) findViewById(R.id.llAddTrackLocation);
        dateText = (TextView) findViewById(R.id.tvDate);
        timeText = (TextView) findViewById(R.id.tvTime);
        noDateText = (TextView) findViewById(R.id.tvNoDate);
        noTimeText = (TextView) findViewById(R.id.tvNoTime);

        photoProgress = (ProgressBar) findViewById(R.id.pbPhoto);
        photoLayout = (RelativeLayout) findViewById(R.id.rlPhoto);
        poiInfoLayout = (RelativeLayout) findViewById(R.id.rlPoiInfo);
        poiNameText = (TextView) findViewById(R.id.tvPoiName);
        noTimeLayout = (RelativeLayout) findViewById(R.id.rlNoTime);

        locationCenter = LocationCenter.getInstance(getApplicationContext());
        overlays = mapView.getOverlays();
        loadingDialog = new LoadAnimationDialog(this);

        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());

        // The blue circle marker is the first overlay; initLocation and LocationReceivcer move it
        // as fixes arrive.
        blueCycleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_blue_cycle);
        currentLocationOverlay = new OverlayMarkLocation(blueCycleBitmap);
        currentLocationOverlay.setOffset(0.5f, -0.5f);
        overlays.add(currentLocationOverlay);

        netIdDbManager = new NetIdDBManager(this);

        snsBind = new SNSBind(this, false);
        if (editingTrip) {
            trip = tripCenter.getEditTrip();
        } else {
            trip = tripCenter.getCurrentTrip();
        }

        // Edited trip: privacy comes from the "trip_privacy" extra, because the edit trip is only
        // read here, not used for privacy.
        if (editingTrip) {
            snsBind.setPrivacy(tripPrivacy == 2);
            if (tripPrivacy == 0) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
                privacyImage.setSelected(true);
                privacyState = 1;
                privacyValue = 0;
            } else if (tripPrivacy == 1) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                privacyState = 2;
                privacyValue = 1;
                friendPrivacyAllowed = true;
            } else if (tripPrivacy == 2) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                privacyImage.setEnabled(false);
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                privacyState = 0;
                privacyValue = 2;
            }
        } else if (null != trip) {
            tripId = trip.id;
            snsBind.setPrivacy(trip.privacy == 2);
            if (trip.privacy == 0) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
                privacyState = 1;
                privacyValue = 0;
            } else if (trip.privacy == 1) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_friend);
                privacyState = 2;
                privacyValue = 1;
                friendPrivacyAllowed = true;
            } else if (trip.privacy == 2) {
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_private);
                privacyImage.setEnabled(false);
                privacyImage.setImageResource(R.drawable.iv_trip_privacy_private_non_clickable);
                privacyState = 0;
                privacyValue = 2;
            }
            snsBind.setSinaBind(trip.sinaBind);
            snsBind.setTencentBind(trip.tencentBind);
        } else {
            tripId = getSharedPreferences("application", MODE_PRIVATE).getInt("trip_id", 0) + 1;
            privacyImage.setImageResource(R.drawable.iv_trip_privacy_all);
            privacyState = 1;
            privacyValue = 0;
        }
        mapActivity = this;
    }

    /**
     * Shows the chosen POI's marker and centres the map. With no current position the map centres
     * on the POI, or zooms out if the POI has 0 coordinates. With a position, the marker and
     * centre use that position. The POI's lat/lng act as the corrected pair, and
     * reverseCorrectCoordinates gives the raw pair, in the (raw lat, raw lng, lat, lng) order that
     * setLocation takes elsewhere.
     */
    public void currentPoiCategory(NetPoi netPoi) {
        pinImage.setVisibility(View.GONE);
        if (Category.getCategoryIcons().containsKey(netPoi.category)) {
            //当dictionary中存有当前category时,更换poi类型的图标显示为应有的图标
            poiBitmap = BitmapFactory.decodeResource(getResources(), (int) Category.getCategoryIcons().get(netPoi.category));

        }
        // The old marker is removed before a new one is built, so at most one POI marker is on the
        // map.
        if (poiOverlay != null) {
            overlays.remove(poiOverlay);
        }
        if (poiBitmap != null) {
            poiOverlay = new OverlayMarkLocation(poiBitmap);
            poiOverlay.setOffset(0.4f, 0);
        }
        double[] correctedCoor = LocationUtility.reverseCorrectCoordinates(netPoi.lng, netPoi.lat, this);

        poiGeoPoint = LocationUtility.toGeoPoint(netPoi.lat, netPoi.lng);
        convertedPoiGeoPoint = LocationUtility.toGeoPoint(correctedCoor[1], correctedCoor[0]);

        // This branch tests the poi field, so callers assign poi before calling, as onCreate and
        // the POI result both do.
        if (currentGeoPoint == null) {
            if (poi.lat != 0 && poi.lng != 0) {
                addTrackLocationLayout.setVisibility(View.GONE);
                if (poiOverlay != null) {
                    poiOverlay.setLocation(correctedCoor[1], correctedCoor[0], netPoi.lat, netPoi.lng);
                }
                mapController.setCenter(poiGeoPoint);
                mapController.setZoom(mapZoom);
            } else {
                addTrackLocationLayout.setVisibility(View.VISIBLE);
                mapController.setZoom(3);
                mapController.animateTo(LocationUtility.toGeoPoint(36.031332, 103.798828));
            }
        } else {
            addTrackLocationLayout.setVisibility(View.GONE);
            if (poiOverlay != null) {
                poiOverlay.setLocation(currentGeoPoint.getLatitudeE6() / 1e6, currentGeoPoint.getLongitudeE6() / 1e6,
                        convertedGeoPoint.getLatitudeE6() / 1e6, convertedGeoPoint.getLongitudeE6() / 1e6);
            }
            mapController.setCenter(convertedGeoPoint);
            mapController.setZoom(mapZoom);
        }
        if (poiOverlay != null) {
            overlays.add(poiOverlay);
        }
        mapView.invalidate();
    }

    /**
     * Wires every control on the screen; it runs once from onCreate after bindViews, whose views
     * and helpers it uses.
     */
    private void setListeners() {
        // A tap counts as down (0) and up (1) less than 200ms apart: 150ms opens
        // VerifyLocationActivity and 300ms does nothing. Returning true consumes all touches, so
        // the map itself never pans. The raw point is sent, or the POI point when there is no
        // position.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            long t;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                Logger.e("action is " + action);
                if (action == 0) {
                    t = System.currentTimeMillis();
                    Logger.e("action_down");
                }
                if (action == 1) {
                    Logger.e("action_up" + " " + (System.currentTimeMillis() - t));
                    if (System.currentTimeMillis() - t < 200) {
                        Intent intent;
                        if (currentGeoPoint == null) {
                            intent = LocationUtility.toIntent(convertedPoiGeoPoint);
                        } else {
                            intent = LocationUtility.toIntent(currentGeoPoint);
                        }
                        intent.putExtra("poi", poi);
                        intent.setClass(getApplicationContext(), VerifyLocationActivity.class);
                        startActivityForResult(intent, 11);
                    }
                }
                return true;
            }
        });

        // Back closes the screen without saving and logs an analytics event.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mapActivity.finish();
                TCAgent.onEvent(mapActivity, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_back));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Taps are ignored while a photo is still being processed. A note-only entry needs
                // note text; other modes need a note or a photo.
                if (photoLoaded) {
                    if (mode == 0) {
                        if (notesEdit.getText().toString().trim().isEmpty()) {
                            Utility.showToast(getApplicationContext(), R.string.toast_nonotes);
                            return;
                        }
                    } else {
                        if (notesText.getText().toString().trim().isEmpty() && photoPath.isEmpty()) {
                            Utility.showToast(getApplicationContext(), R.string.toast_nophoto_nonotes);
                            return;
                        }
                    }

                    Utility.hideInput(mapActivity);
                    // Disabled so a waypoint cannot be saved twice; the wait button, the trip
                    // settings result and the handler's error paths enable it again.
                    okButton.setEnabled(false);
                    // A new waypoint with no position, no album photo and no skipped location
                    // first asks whether to wait for a fix or save without a position.
                    if (currentGeoPoint == null && mode != modeEdit
                            && !photoFromAlbum && !locationSkipped) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mapActivity, R.style.OblaRelAlerDialogStyle).create();
                        alertDialog.setTitle(R.string.tv_prompt);
                        alertDialog.setIcon(0);
                        alertDialog.setMessage(getString(R.string.dialog_addtrack_nolocation));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_btn_waitlocation),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        dialog.cancel();
                                        okButton.setEnabled(true);
                                    }
                                });
                        alertDialog.setCancelable(false);
                        // Confirm saves without a position: with an existing trip the task runs;
                        // otherwise a Trip carrying the 2000 no-position marker goes to the trip
                        // settings screen. Unlike submit, this path tests only trip, not
                        // editingTrip.
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.dialog_btn_confirm),
                                new DialogInterface.OnClickListener() {
                                    /*
                                     * trip存在时提交路点,
                                     * trip不存在时创建trip对象，跳转进入trip的设置界面
                                     */
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        if (editingTrip) {
                                            trip = tripCenter.getEditTrip();
                                        } else {
                                            trip = tripCenter.getCurrentTrip();
                                        }
                                        if (trip != null) {
                                            new SumbitDataAsyncTask().execute();
                                        } else {
                                            Trip current_trip = new Trip();
                                            current_trip.name = tripName;
                                            if (currentGeoPoint != null) {
                                                double latitude = (double) (currentGeoPoint.getLatitudeE6()) / 1e6;
                                                double longitude = (double) (currentGeoPoint.getLongitudeE6()) / 1e6;
                                                current_trip.earthLatitude = latitude;
                                                current_trip.earthLongitude = longitude;
                                                if (convertedGeoPoint != null) {
                                                    current_trip.latitude = (double) (convertedGeoPoint.getLatitudeE6()) / 1e6;
                                                    current_trip.longitude = (double) (convertedGeoPoint.getLongitudeE6()) / 1e6;
                                                } else {
                                                    current_trip.latitude = latitude;
                                                    current_trip.longitude = longitude;
                                                }
                                            } else {
                                                current_trip.earthLatitude = 2000;
                                                current_trip.earthLongitude = 2000;
                                                current_trip.latitude = 2000;
                                                current_trip.longitude = 2000;
                                            }
                                            Intent intent = new Intent(
                                                    mapActivity,
                                                    TripSettingDialogActivity.class);
                                            intent.putExtra("current_trip", current_trip);
                                            mapActivity.startActivityForResult(intent, 50);
                                        }
                                    }
                                });
                        if (!alertDialog.isShowing()) {
                            Utility.showDialogWithOblaRelStyle(alertDialog);
                        }
                    } else {
                        submit();
                    }
                }
            }
        });
        // Opens the photo menu. finishOnCancel is cleared here, so cancelling a later photo edit
        // keeps the screen open.
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finishOnCancel = false;
                // 照片选择对话框
                if (photoDialog == null) {
                    String[] pop_set = {
                            getString(R.string.btn_take_photo),
                            getString(R.string.btn_upload_by_photos)};
                    photoDialog = new PopDialog(mapActivity, pop_set);
                    photoDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                        @Override
                        @Instrumented
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            VdsAgent.onItemClick(this, parent, view, position, id);
                            // Items are matched by the view's tag against the localized labels, so
                            // the tag must equal the label text.
                            String tag = (String) view.getTag();
                            Logger.debug("debug", "ivPhotot tag = " + tag);
                            String takePhoto = getString(R.string.btn_take_photo);
                            String uploadByPhotos = getString(R.string.btn_upload_by_photos);
                            String delete = getString(R.string.btn_delete);
                            if (takePhoto.equals(tag)) {
                                launchCamera();
                                aviaryUsage = 1;
                            } else if (uploadByPhotos.equals(tag)) {
                                pickPhoto();
                                aviaryUsage = 1;
                            } else if (delete.equals(tag)) {
                                aviaryUsage = 0;
                                if (photoDeleteDialog == null) {
                                    photoDeleteDialog = new AlertDialog.Builder(mapActivity, R.style.OblaRelAlerDialogStyle).create();
                                    photoDeleteDialog.setMessage(getString(R.string.tv_confirm_del_photo));
                                    photoDeleteDialog.setTitle(getString(R.string.tv_prompt));
                                    photoDeleteDialog.setIcon(0);
                                    photoDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        @Instrumented
                                        public void onClick(DialogInterface dialog, int which) {
                                            VdsAgent.onClick(this, dialog, which);
                                            photoDeleteDialog.dismiss();
                                        }
                                    });
                                    photoDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

                                        @Override
                                        @Instrumented
                                        public void onClick(DialogInterface dialog, int which) {
                                            VdsAgent.onClick(this, dialog, which);
                                            // Deleting the photo resets it to none (-2), shows the
                                            // placeholder and restores the position the waypoint
                                            // had without it.
                                            photoPath = "";
                                            photoSource = -2;
                                            FrescoManager.loadResource(R.drawable.trip_add_waypoint_pic).resize(photoSize, photoSize).into(photoView);
                                            restoreLocation();
                                            centerMap();
                                            photoFromAlbum = false;
                                        }
                                    });
                                }
                                if (!photoDeleteDialog.isShowing()) {
                                    Utility.showDialogWithOblaRelStyle(photoDeleteDialog);
                                }
                            }
                            photoDialog.dismiss();
                        }
                    });
                }
                // The delete item is offered only while a photo is set, and containsItem keeps it
                // from being added twice.
                String delete = getString(R.string.btn_delete);
                if (photoPath == null || photoPath.equals("")) {
                    photoDialog.removeItemByValue(delete);
                } else {
                    if (!photoDialog.containsItem(delete)) {
                        photoDialog.addItem(getString(R.string.btn_delete));
                    }
                }
                photoDialog.show();
            }
        });

        // 删除路点
        deleteTrackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Logger.e("click del track!!");
                if (tripDeleteDialog == null) {
                    tripDeleteDialog = new AlertDialog.Builder(mapActivity, R.style.OblaRelAlerDialogStyle).create();
                    tripDeleteDialog.setMessage(getString(R.string.tv_confirm_del_track));
                    tripDeleteDialog.setTitle(getString(R.string.tv_prompt));
                    tripDeleteDialog.setIcon(0);
                    tripDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            tripDeleteDialog.dismiss();
                        }
                    });
                    tripDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // The loading check stops a second delete from starting while one is
                            // running.
                            if (!loadingDialog.isShowing()) {
                                loadingDialog.showLoading();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long netId = track.netId;
                                        // On a current trip a missing server id is looked up in
                                        // the net-id store; edited trips use track.netId as it is.
                                        if (!editingTrip) {
                                            if (netId == 0) {
                                                netId = netIdDbManager.getNetId(track.id, 1);
                                            }
                                        }
                                        Logger.e("get net id = " + netId);
                                        if (netId == -1) {
                                            Message msg = new Message();
                                            msg.arg1 = 21;
                                            if (tripCenter.deleteTrack(track)) {
                                                msg.arg2 = 1;
                                            } else {
                                                msg.arg2 = 0;
                                            }
                                            handler.sendMessage(msg);
                                        } else {
                                            Logger.e("delete track netId" + netId);
                                            NetTrackManager manager = new NetTrackManager(getApplicationContext());
                                            long parentNetId;
                                            if (editingTrip) {
                                                parentNetId = trip.netId;
                                            } else {
                                                parentNetId = netIdDbManager.getNetId(track.tripId, 0);
                                            }
                                            track.netId = netId;
                                            track.tripNetId = parentNetId;
                                            manager.deleteWaypoint(track, 20, netEventListener);
                                        }
                                    }
                                }).start();
                            }
                        }
                    });
                }
                if (!tripDeleteDialog.isShowing()) {
                    Utility.showDialogWithOblaRelStyle(tripDeleteDialog);
                    Logger.e("show dialog");
                }
            }
        });

        // The date dialog is created on the first tap from the current field text. "yyyy.MM.dd" is
        // split with the regex "\\.", and the month is lowered by one because the picker counts
        // months from 0. Later taps reuse the same dialog.
        dateText.setOnClickListener(new View.OnClickListener() {
            DatePickerDialog dpDialog;

            @Override
            @Instrumented
            public void onClick(final View v) {
                VdsAgent.onClick(this, v);
                v.setEnabled(false);
                String date = dateText.getText().toString();
                String[] dateArray = date.split("\\.");
                if (dpDialog == null) {
                    dpDialog = new DatePickerDialog(TripAddWayPointActivity.this,
                            R.style.CustomerDialog, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // 将选择的日期显示到TextView中,因为monthOfYear会比实际月份少一月所以这边要加1
                            String month = monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1);
                            // Pads to two digits, so day 5 becomes "05" and the field keeps the
                            // "yyyy.MM.dd" shape that the parse calls need.
                            String day = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
                            dateText.setText(year + "." + month + "." + day);
                        }
                    }, Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
                }
                if (!dpDialog.isShowing()) {
                    VdsAgent.showDialog(dpDialog);
                }
                v.setEnabled(true);
            }

        });

        // The time dialog is created on the first tap from "HH:mm" in 24-hour form, and reused
        // after that.
        timeText.setOnClickListener(new View.OnClickListener() {
            TimePickerDialog tpDialog;

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String time = timeText.getText().toString();
                String[] timeArray = time.split(":");
                if (tpDialog == null) {
                    tpDialog = new TimePickerDialog(TripAddWayPointActivity.this,
                            R.style.CustomerDialog, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Pads hour and minute, so 9 and 5 give "09:05" and the field matches
                            // "HH:mm".
                            String hour = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
                            String minutes = minute < 10 ? "0" + minute : "" + minute;
                            timeText.setText(hour + ":" + minutes);
                        }
                    }, Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]), true);
                }
                if (!tpDialog.isShowing()) {
                    VdsAgent.showDialog(tpDialog);
                }
            }
        });

        notesHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Opens the notes editor with the current text; result 100 writes it back.
                Intent intent = new Intent(mapActivity, TextEnterActivity.class);
                intent.putExtra("title", getString(R.string.tv_waypoint_description));
                // 将原本textView中的text传入EditText
                intent.putExtra("initialValue", notesText.getText().toString());
                intent.putExtra("wayPoint", 1);
                startActivityForResult(intent, 100);
            }
        });


        // Cycles privacy with each tap. Public trip: public (state 1) goes to friends (state 2),
        // then to private (state 0), then back to public. With friendPrivacyAllowed, private goes
        // to state 1, so the cycle is friends, private, friends. Choosing private also turns off
        // the Sina share.
        privacyImage.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (privacyState == 0 && privacyValue == 0) {
                    // 全公开时切换为朋友圈可见
                    ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_friend);
                    privacyState = 2;
                    privacyValue = 1;
                    snsBind.setPrivacy(false);
                } else {
                    if (privacyState == 0) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_all);
                        privacyState = 1;
                        privacyValue = 0;
                    } else if (privacyState == 1) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_friend);
                        privacyState = 2;
                        privacyValue = 1;
                    } else if (privacyState == 2) {
                        ((ImageView) v).setImageResource(R.drawable.iv_trip_privacy_private);
                        if (friendPrivacyAllowed) {
                            privacyState = 1;
                        } else {
                            privacyState = 0;
                        }
                        privacyValue = 2;
                        snsBind.setSinaBind(false);
                    }
                    // Tells snsBind whether the waypoint is now private.
                    snsBind.setPrivacy(privacyValue == 2);
                }
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                confirmDeletePoi();
            }
        });

        poiInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                choosePoi();
            }
        });
        // 回到路点时间点 的手动校准入口
        addTrackLocationLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Starts from an empty intent; if a current trip exists, the position of the track
                // tripCenter finds for the entered date and time is sent, and mode 12 goes to
                // VerifyLocationActivity either way.
                Intent intent = new Intent();

                if (tripCenter.getCurrentTrip() != null) {
                    long timestamp = Utility.parseTime(dateText.getText().toString() + " " + timeText.getText().toString(), timeZone, "yyyy.MM.dd HH:mm");
                    Track track = tripCenter.getTrackByTime(timestamp);
                    if (track != null) {
                        intent = LocationUtility.toIntent(LocationUtility.trackPoint(track, 0));
                    }
                }
                intent.putExtra("mode", 12);
                intent.setClass(mapActivity, VerifyLocationActivity.class);
                startActivityForResult(intent, 11);
            }
        });

        noTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Tapping the no-time banner only hides it; the filled-in time stays as it is.
                noTimeLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks before removing the POI. The dialog is built once, but its message is refreshed on each
     * call with the category name, and it is not shown when that name is empty or "null", for
     * example for an unknown category. Confirming shows the pin or the manual-location prompt and
     * removes the marker; in edit mode it also clears the track's POI link.
     */
    private void confirmDeletePoi() {
        if (poiDeleteDialog == null) {
            poiDeleteDialog = new AlertDialog.Builder(mapActivity, R.style.OblaRelAlerDialogStyle).create();
            poiDeleteDialog.setTitle(R.string.tv_prompt);
            poiDeleteDialog.setIcon(0);
            poiDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    poiDeleteDialog.dismiss();
                }
            });
            poiDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);

                    if (currentGeoPoint != null) {
                        pinImage.setVisibility(View.VISIBLE);
                    } else {
                        pinImage.setVisibility(View.GONE);
                        addTrackLocationLayout.setVisibility(View.VISIBLE);
                    }

                    poi = null;
                    findViewById(R.id.ll_no_poi).setVisibility(View.VISIBLE);
                    if (mode == modeEdit) {
                        track.poiId = 0;
                    }
                    if (poiOverlay != null) {
                        overlays.remove(poiOverlay);
                        mapView.invalidate();
                        poiOverlay = null;
                    }
                }
            });
        }
        String categoryName = poiCategoryName(poi);
        poiDeleteDialog.setMessage(getString(R.string.tv_confirm_del_poi, categoryName));
        if (!poiDeleteDialog.isShowing() && !TextUtils.isEmpty(categoryName) && !"null".equals(categoryName)) {
            Utility.showDialogWithOblaRelStyle(poiDeleteDialog);
        }
    }

    /**
     * Looks up the display name for the POI's category; returns null when there is no POI or the
     * category has no name entry.
     */
    private String poiCategoryName(NetPoi poi) {
        String categoryName = null;
        if (null != poi) {
            if (Category.getCategoryNames().containsKey(poi.category)) {
                categoryName = (String) Category.getCategoryNames().get(poi.category);
            }
        }
        return categoryName;
    }

    /**
     * A missing "mode" extra gives 0, the note-only entry.
     */
    private int readMode() {
        return getIntent().getIntExtra("mode", 0);
    }

    /**
     * Does nothing until both the raw and the corrected point exist.
     */
    private void centerMap() {
        if (currentGeoPoint != null && convertedGeoPoint != null) {
            // 卫星图使用原始坐标，普通地图使用校正后的坐标
            if (mapView.isSatellite()) {
                mapController.setCenter(currentGeoPoint);
            } else {
                mapController.setCenter(convertedGeoPoint);
            }
            mapController.setZoom(mapZoom);
        }
    }

    // //////////
    // Picture //
    // ///////

    private Uri toPhotoUri(String photoName) {
        // A name that exists as a file is used as given; otherwise it is resolved under the base
        // directory, so the camera name "12345" becomes base/12345.
        File imageFile = new File(photoName);
        if (!imageFile.exists()) {
            imageFile = new File(PathUtility.getBaseDir(), photoName);
        }
        return Uri.fromFile(imageFile);
    }

    /**
     * Reuses an unconsumed pending name, so a retried capture writes to the same file; the result
     * comes back as request 10.
     */
    private void launchCamera() {
        if (pendingPhotoName == null || pendingPhotoName.isEmpty()) {
            pendingPhotoName = System.currentTimeMillis() + "";
        }
        photoFromAlbum = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, toPhotoUri(pendingPhotoName));
        startActivityForResult(intent, 10);
    }

    /**
     * A picked photo counts as an album photo from here on; the result comes back as request 12.
     */
    private void pickPhoto() {
        photoFromAlbum = true;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 12);
    }

    /*
     * 更改路点位置的显示状态，true 显示没有地理位置的状态，false 正常显示带有经纬度的地图
     */
    private void showLocationState(boolean changMapViewToNotLocation) {
        Logger.e("changMapViewToNotLocation is " + changMapViewToNotLocation);
        // true: an edited track with no point shows the manual-location prompt zoomed out, and
        // every other case shows the waiting view. false: the POI marker moves to the current
        // point (so both points must be set), or the pin shows if there is no POI.
        if (changMapViewToNotLocation) {
            if (mode == modeEdit && currentGeoPoint == null) {
                addTrackLocationLayout.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.GONE);
                positioningLayout.setVisibility(View.GONE);
                mapController.setZoom(3);
                mapController.animateTo(LocationUtility.toGeoPoint(36.031332, 103.798828));
            } else {
                pinImage.setVisibility(View.GONE);
                positioningLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (poiOverlay != null) {
                poiOverlay.setLocation(currentGeoPoint.getLatitudeE6() / 1e6, currentGeoPoint.getLongitudeE6() / 1e6,
                        convertedGeoPoint.getLatitudeE6() / 1e6, convertedGeoPoint.getLongitudeE6() / 1e6);
            } else {
                pinImage.setVisibility(View.VISIBLE);
            }
            positioningLayout.setVisibility(View.GONE);
            addTrackLocationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the last location the location centre has, if any: sets the raw and corrected points,
     * moves the blue marker with its accuracy, and shows either the located or the waiting view.
     */
    private void initLocation() {
        Location location = locationCenter.getLocation();
        if (location != null) {
            currentGeoPoint = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
        }
        Logger.e("location is " + currentGeoPoint);
        if (currentGeoPoint != null) {
            mapCoordinates = LocationUtility.correctCoordinates((double) currentGeoPoint.getLongitudeE6() / 1e6,
                    (double) currentGeoPoint.getLatitudeE6() / 1e6,
                    this);
            convertedGeoPoint = new GeoPoint((int) (mapCoordinates[1] * 1e6), (int) (mapCoordinates[0] * 1e6));
            currentLocationOverlay.setLocation(currentGeoPoint.getLatitudeE6() / 1e6, currentGeoPoint.getLongitudeE6() / 1e6, convertedGeoPoint.getLatitudeE6() / 1e6, convertedGeoPoint.getLongitudeE6() / 1e6);
            if (location != null) {
                currentLocationOverlay.setAccuracy(location.getAccuracy());
            }
            showLocationState(false);
            Logger.e("currentLocationOverlay is update location!!!");
        } else {
            showLocationState(true);
        }
    }

    /**
     * Resolves the Uri to a file path with FileUtil and processes that file in the background.
     */
    private void handlePickedPhoto(Uri photoSourceUri) {
        sourcePhotoPath = FileUtil.getPath(this, photoSourceUri);
        new TripAddWayPointActivity.FilePhotoAsyncTask().execute(sourcePhotoPath);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoading();
        }
    }

    /**
     * After an edit has synced (type 25), applies the same edit to the local copy of that server
     * track, found through the net-id store. The POI is added locally when the copy has none or a
     * different server POI; poiId becomes -1 when the edit has no POI. Then the photo is copied
     * and the fields applied.
     */
    private void updateLocalTrack() {
        int localTrackId = netIdDbManager.getLocalId(track.netId, 1);
        if (localTrackId > 0) {
            Track localTrack = tripCenter.getTrack(localTrackId);
            if (localTrack != null) {
                if (track.poi != null) {
                    if (localTrack.poiId == 0 || localTrack.poi.netId != track.poi.netId) {
                        attachPoiToTrack(localTrack);
                    }
                } else {
                    localTrack.poiId = -1;
                }
                copyPhotoToTrack(localTrack);
                track.applyTo(localTrack);
                tripCenter.updateTrack(localTrack);
            }
        }
    }

    /**
     * After a new waypoint on an edited trip has synced (type 24), also adds it to the current
     * local trip if that trip maps to the same server trip, and records the local and server id
     * pair.
     */
    private void addLocalTrackAfterSync() {
        Trip localTrip = tripCenter.getCurrentTrip();
        if (localTrip != null) {
            long tripNetId = netIdDbManager.getNetId(localTrip.id, 0);
            if (tripNetId == trip.netId) {
                Track localTrack = new Track();
                localTrack.tripId = localTrip.id;
                if (track.poi != null && track.poiId > 0) {
                    attachPoiToTrack(localTrack);
                }
                copyPhotoToTrack(localTrack);
                track.applyTo(localTrack);
                long returnId = tripCenter.addTrack(localTrack);
                netIdDbManager.saveNetId(returnId, track.netId, 1);
            }
        }
    }

    /**
     * Copies a local (non-URL) photo and its thumbnail into the target trip's directories under
     * one millisecond name, so the pair keeps matching names. A track whose photo was removed gets
     * an empty path, source type -2 and no source path.
     */
    private void copyPhotoToTrack(Track localTrack) {
        if (!TextUtils.isEmpty(track.photoPath)) {
            if (track.sourceType != 3) {
                localTrack.sourceType = track.sourceType;
                localTrack.sourcePath = track.sourcePath;

                File sourcePhotoFile = new File(track.photoPath);
                long timeStamp = System.currentTimeMillis();
                if (sourcePhotoFile.exists()) {
                    File targetPhotoFile = new File(PathUtility.getPhotoDir(localTrack.tripId), timeStamp + photoSuffix);
                    localTrack.photoPath = targetPhotoFile.getPath();
                    ImageUtility.copyFile(sourcePhotoFile, targetPhotoFile);
                }

                File sourceThumbPhotoFile = new File(ImageUtility.getThumbPath(track.photoPath, trip.id));
                if (sourceThumbPhotoFile.exists()) {
                    File targetThumbPhotoFile = new File(PathUtility.getThumbDir(localTrack.tripId), timeStamp + photoSuffix);
                    ImageUtility.copyFile(sourceThumbPhotoFile, targetThumbPhotoFile);
                }
            }
        } else {
            //如果编辑时删除了照片
            localTrack.photoPath = "";
            localTrack.sourceType = -2;
            localTrack.sourcePath = null;
        }
    }

    /**
     * Stores the synced track's POI under the local trip and links it on success. The tripId
     * change is made on track.poi itself, which is the same object.
     */
    private void attachPoiToTrack(Track localTrack) {
        NetPoi localPoi = track.poi;
        localPoi.tripId = localTrack.tripId;
        long poiId = tripCenter.addPoi(localPoi);
        if (poiId > 0) {
            localTrack.poiId = poiId;
        }
    }

    /**
     * Deletes the local copy of the server track just deleted, if the net-id store knows one.
     */
    private void deleteLocalTrack() {
        int localTrackId = netIdDbManager.getLocalId(track.netId, 1);
        if (localTrackId > 0) {
            tripCenter.deleteTrackById(localTrackId);
        }
    }

    // ///////////
    // Listeners //
    // /////////

    private HttpTask.EventListener netEventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int type) {
        }

        @Override
        public void onReturnBytes(byte[] rawBytes, int type, int statusCode) {
        }

        // Handles server replies to delete (20), add (24) and edit (25), then posts a Message for
        // the handler to act on the UI thread. Status 0 means the request failed: arg1 becomes -1,
        // and a failed add also removes the track that was saved locally.
        @Override
        public void onReturnValues(String resultJsonString, int type, int statusCode) {
            Logger.e("deleted onreturnValues :" + resultJsonString);
            Message msg = new Message();
            if (statusCode == 0) {
                msg.arg1 = -1;
                if (type == 24) {
                    tripCenter.deleteTrack(track);
                }
            } else if (type == 20) {
                msg.arg1 = type;
                if (statusCode == 200) {
                    tripCenter.deleteTrack(track);
                    msg.arg2 = 1;
                    if (editingTrip) {
                        Utility.setTripChanged(mapActivity, true);
                    }
                    deleteLocalTrack();
                } else {
                    msg.arg2 = 0;
                }
            } else if (type == 24) {
                msg.arg1 = type;
                if (statusCode == 200) {
                    msg.arg2 = 1;
                    long netId = 0;
                    try {
                        JSONObject netJsonObject = new JSONObject(resultJsonString);
                        netId = netJsonObject.getLong("id");
                        track.needSync = false;
                        track.netId = netId;
                        track.mileageAdded = netJsonObject.optDouble("mileage_added");
                        tripCenter.updateEditTrack(track);
                        addLocalTrackAfterSync();
                    } catch (JSONException e) {
                        tripCenter.deleteTrack(track);
                        msg.arg2 = 0;
                        msg.obj = Utility.parsePrompt(resultJsonString);
                    }
                } else {
                    tripCenter.deleteTrack(track);
                    msg.arg2 = 0;
                    msg.obj = Utility.parsePrompt(resultJsonString);
                }
            } else if (type == 25) {
                msg.arg1 = type;
                if (statusCode == 200) {
                    msg.arg2 = 1;
                    track.needSync = false;
                    tripCenter.updateEditTrack(track);
                    updateLocalTrack();
                } else {
                    msg.arg2 = 0;
                    msg.obj = Utility.parsePrompt(resultJsonString);
                }
            }
            handler.sendMessage(msg);
        }
    };

    /**
     * Turns the message codes into UI outcomes: -1 network error, 20/21 deletion (arg2 1 closes
     * with result 20), 24/25 sync (arg2 1 closes with RESULT_OK and the track id), and 26
     * thumbnail timeout. Failures enable OK or the delete button again so the user can retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                hideLoading();
                okButton.setEnabled(true);
                Utility.showToast(mapActivity, R.string.toast_error_network);
            } else if (msg.arg1 == 21 || msg.arg1 == 20) {
                hideLoading();
                if (msg.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_succeed);
                    Intent intent = new Intent();
                    // Result code 20 tells the caller that the waypoint was deleted rather than
                    // saved.
                    setResult(20, intent);
                    finish();
                } else {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_failed);
                    deleteTrackImage.setEnabled(true);
                }
            } else if (msg.arg1 == 24) {
                hideLoading();
                if (msg.arg2 == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("track_id", (long) track.id);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    okButton.setEnabled(true);
                    String errMsg = (String) msg.obj;
                    Utility.showToast(getApplicationContext(), errMsg);
                }
            } else if (msg.arg1 == 25) {
                hideLoading();
                if (msg.arg2 == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("track_id", (long) track.id);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    okButton.setEnabled(true);
                    String errMsg = (String) msg.obj;
                    Utility.showToast(getApplicationContext(), errMsg);
                }
            } else if (msg.arg1 == 26) {
                // A thumbnail that never finished leaves an edited waypoint unsynced and removes a
                // new one, and the OK button is enabled again so the user can retry.
                if (mode != modeEdit) {
                    tripCenter.deleteTrack(track);
                }
                okButton.setEnabled(true);
                hideLoading();
                Utility.showToast(mapActivity, R.string.toast_photo_ready_failure);
            }
        }
    };

    /**
     * Saves the waypoint: with a trip, or while editing one, the task runs and an analytics event
     * is logged. Otherwise a new Trip is seeded with the name and the raw and corrected position
     * (2000 for each coordinate when there is none), and the trip settings screen opens; its
     * result 50 resumes the save.
     */
    public void submit() {
        if (editingTrip) {
            trip = tripCenter.getEditTrip();
        } else {
            trip = tripCenter.getCurrentTrip();
        }

        if (trip != null || editingTrip) {
            new SumbitDataAsyncTask().execute();
            TCAgent.onEvent(mapActivity, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_save));
        } else {
            Trip current_trip = new Trip();

            current_trip.name = tripName;
            if (currentGeoPoint != null) {
                double latitude = (double) (currentGeoPoint.getLatitudeE6()) / 1e6;
                double longitude = (double) (currentGeoPoint.getLongitudeE6()) / 1e6;
                current_trip.earthLatitude = latitude;
                current_trip.earthLongitude = longitude;
                if (convertedGeoPoint != null) {
                    current_trip.latitude = (double) (convertedGeoPoint.getLatitudeE6()) / 1e6;
                    current_trip.longitude = (double) (convertedGeoPoint.getLongitudeE6()) / 1e6;
                } else {
                    current_trip.latitude = latitude;
                    current_trip.longitude = longitude;
                }
            } else {
                current_trip.earthLatitude = 2000;
                current_trip.earthLongitude = 2000;
                current_trip.latitude = 2000;
                current_trip.longitude = 2000;
            }

            Intent intent = new Intent(mapActivity, TripSettingDialogActivity.class);
            intent.putExtra("current_trip", current_trip);
            mapActivity.startActivityForResult(intent, 50);
            // Plays the slide-in transition for the trip settings screen.
            overridePendingTransition(R.anim.down_in, R.anim.holder);
        }
    }

    /**
     * Opens the POI picker around the current point; result 40 brings the chosen POI back.
     */
    public void choosePoi() {
        Intent intent = LocationUtility.toIntent(currentGeoPoint);
        intent.setClass(getApplicationContext(), ChoosePoiActivity.class);
        intent.putExtra("serch_hint", "地点");
        intent.putExtra("serch_type", 0);
        intent.putExtra("isEditTrip", editingTrip);
        startActivityForResult(intent, 40);
        TCAgent.onEvent(mapActivity, getString(R.string.talking_data_waypoint_write), getString(R.string.talking_data_waypoint_write_add_poi));
    }

    /**
     * On each location broadcast, the blue marker moves to the new fix. The waypoint's own point
     * follows the device only for a new waypoint with no album photo and no skipped or chosen
     * location, and in that case the map also shows the located view and recentres while
     * followLocation is set.
     */
    private class LocationReceivcer extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && "action_location_change".equals(action)) {
                Location location = locationCenter.getLocation();
                if ((location != null)) {
                    // The corrected pair comes back as [longitude, latitude]; index 1 is used as
                    // latitude.
                    double[] correctedCoor = LocationUtility.correctLocation(location, getApplicationContext());
                    if (mode == modeEdit || photoFromAlbum || locationSkipped || locationChosen) {
                        currentLocationOverlay.setLocation(location.getLatitude(), location.getLongitude(), correctedCoor[1], correctedCoor[0]);
                    } else {
                        currentGeoPoint = LocationUtility.toGeoPoint(location.getLatitude(), location.getLongitude());
                        convertedGeoPoint = new GeoPoint((int) (correctedCoor[1] * 1e6), (int) (correctedCoor[0] * 1e6));
                        currentLocationOverlay.setLocation(currentGeoPoint.getLatitudeE6() / 1e6, currentGeoPoint.getLongitudeE6() / 1e6, convertedGeoPoint.getLatitudeE6() / 1e6, convertedGeoPoint.getLongitudeE6() / 1e6);
                    }

                    currentLocationOverlay.setAccuracy(location.getAccuracy());
                    Logger.e("receive location and not null" + photoFromAlbum);
                    mapView.invalidate();
                    if (mode != modeEdit && !photoFromAlbum && !locationSkipped) {
                        Logger.e("gaowen2");
                        showLocationState(false);
                        if (followLocation) {
                            centerMap();
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes a photo off the main thread: it writes a rotated, downsampled thumbnail, records
     * EXIF, date and position, and sets the full photo's target path. onPostExecute then updates
     * the preview, the date and time, and the waypoint's position.
     */
    private class FilePhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private String fileDate;
        /**
         * Values carried from doInBackground to onPostExecute: the EXIF DateTime, the file date
         * when DateTime is empty, and the EXIF position, which onPostExecute treats as absent when
         * either part is 0.
         */
        private String exifDateTime;
        private double latitude;
        private double longitude;

        @Override
        protected void onPreExecute() {
            // OK ignores taps until onPostExecute sets this back to true.
            photoLoaded = false;
            photoProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... path) {
            String photoPath;
            // With no argument (the photo edit result) the path is rebuilt from sourcePhotoPath.
            if (path != null && path.length > 0 && !TextUtils.isEmpty(path[0])) {
                photoPath = path[0];
            } else {
                photoPath = toPhotoUri(sourcePhotoPath).getPath();
            }
            // One timestamp names both the thumbnail written below and the full photo path set
            // later, so they match.
            final long time = System.currentTimeMillis();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            int[] opsOutWh = ImageUtility.getImageSize(photoPath);
            // The sample size is chosen from the image's dimensions against 250x250, so only a
            // small bitmap is decoded for the thumbnail.
            options.inSampleSize = ImageUtility.calculateInSampleSize(opsOutWh[1], opsOutWh[0], 250, 250);
            long decodeStart = System.currentTimeMillis();
            Bitmap decoded = BitmapFactory.decodeFile(photoPath, options);
            Logger.debug("debug", "aviary bitmap = " + decoded);
            Bitmap rotated = null;
            if (decoded != null) {
                // 1 is the EXIF normal orientation, used when reading EXIF fails.
                int orientation = 1;
                try {
                    ExifInterfaceImpl exifInterface = new ExifInterfaceImpl(photoPath);
                    Iterator<String> iterator = exifInterface.getTagNames().iterator();
                    JSONObject exifInfo = new JSONObject();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        exifInfo.put(key, exifInterface.getAttribute(key));
                    }
                    // Wrapped under "{TIFF}" with a "VERSION" of "ANDROID" before it is stored.
                    JSONObject exifJSon = new JSONObject();
                    exifJSon.put("VERSION", "ANDROID");
                    exifJSon.put("{TIFF}", exifInfo);
                    exifJson = exifJSon.toString();
                    exifDateTime = exifInterface.getAttribute("DateTime");
                    if (TextUtils.isEmpty(exifDateTime)) {
                        fileDate = FileUtil.getFileDate(photoPath);
                    }
                    float[] latLong = new float[2];
                    exifInterface.getLatLong(latLong);
                    latitude = latLong[0];
                    longitude = latLong[1];

                    orientation = exifInterface.getAttributeInt("Orientation", 1);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(ImageUtility.getRotation(orientation));
                // The decoded bitmap is rotated to match its EXIF orientation before the JPEG at
                // quality 90 is written.
                rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                final File thumbFile = new File(PathUtility.getThumbDir(tripId), time + photoSuffix);
                FileOutputStream fileOutputStream = null;
                try {
                    // createNewFile returns false for an existing file, so an existing thumbnail
                    // is not overwritten.
                    if (thumbFile.createNewFile()) {
                        fileOutputStream = new FileOutputStream(
                                thumbFile);
                        rotated.compress(Bitmap.CompressFormat.JPEG, 90,
                                fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                long th = System.currentTimeMillis();
                Logger.e("th done is coast = " + (th - decodeStart));
                // Only the full photo's path is decided here; SumbitDataAsyncTask later asks
                // MakePhotoService to render the source into it.
                final File file = new File(PathUtility.getPhotoDir(tripId), time + photoSuffix);
                TripAddWayPointActivity.this.photoPath = file.getPath();
                // 0 makes the save treat this as a new photo that needs rendering.
                photoSource = 0;
            }
            // null when decoding failed, which onPostExecute reports with a toast.
            return rotated;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                FrescoManager.loadFile(sourcePhotoPath).controllerListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                photoProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }).resize(photoSize, photoSize).noCache(true).autoRotate(true).into(photoView);
                if (aviaryUsage != 2) {
                    String results = null;
                    // In edit mode the fields keep the time already shown. Otherwise an EXIF stamp
                    // "yyyy:MM:dd HH:mm:ss" becomes "yyyy.MM.dd HH:mm": colons in the date turn
                    // into dots and the time is cut at its last colon. If there is no stamp at
                    // all, the no-time banner appears and the current time is used.
                    if (mode == modeEdit) {
                        results = dateText.getText().toString() + " " + timeText.getText().toString();
                    } else if ((exifDateTime != null && !exifDateTime.isEmpty()) ||
                            !TextUtils.isEmpty(fileDate)) {
                        if (TextUtils.isEmpty(exifDateTime))
                            exifDateTime = fileDate;
                        String[] exifTimeArray = exifDateTime.split(" ");
                        exifDateTime = exifTimeArray[0].replaceAll(":", ".");
                        exifDateTime += " ";
                        if (exifTimeArray.length >= 2) {
                            int label_index = exifTimeArray[1].lastIndexOf(":");
                            exifDateTime += exifTimeArray[1].substring(0, label_index);
                        }
                        results = exifDateTime;
                    } else {
                        noTimeLayout.setVisibility(View.VISIBLE);
                        results = Utility.formatDate(System.currentTimeMillis(), "yyyy.MM.dd HH:mm");
                    }
                    String[] dateTimeArray = results.split(" ");
                    dateText.setText(dateTimeArray[0]);
                    timeText.setText(dateTimeArray[1]);

                    noDateText.setText(dateTimeArray[0]);
                    noTimeText.setText(dateTimeArray[1]);
                }
                // A new waypoint's position, in order of preference: a camera photo takes the
                // valid live marker position, and an album photo takes its EXIF position. If a POI
                // supplies coordinates, the position is left unchanged. Otherwise the trip track
                // tripCenter finds before the entered time is used, and failing that the
                // manual-location prompt shows.
                if (mode != modeEdit) {
                    if (currentLocationOverlay != null && !photoFromAlbum) {
                        //如果当前位置有效
                        com.oblarel.bean.Location currentLoc = currentLocationOverlay.getLocation();
                        if (!currentLoc.isInvalid()) {
                            currentGeoPoint = new GeoPoint((int) (currentLoc.earthLatitude * 1e6), (int) (currentLoc.earthLongitude * 1e6));
                            convertedGeoPoint = new GeoPoint((int) (currentLoc.latitude * 1e6), (int) (currentLoc.longitude * 1e6));
                        }
                    } else if (latitude != 0 && longitude != 0) {
                        //当拍照照片有地理位置时
                        currentGeoPoint = LocationUtility.toGeoPoint(latitude, longitude);
                        convertedGeoPoint = LocationUtility.toCorrectedPoint(currentGeoPoint, mapActivity);
                        pinImage.setVisibility(View.VISIBLE);
                        addTrackLocationLayout.setVisibility(View.GONE);
                        positioningLayout.setVisibility(View.GONE);
                        //当照片无地理位置，poi无地理位置时
                    } else if (poi == null || (poi.lat == 0 && poi.lng == 0)) {
                        Track tempTrack = null;
                        if (trip != null) {
                            long timestamp = Utility.parseTime(dateText.getText().toString() + " " + timeText.getText().toString(), timeZone, "yyyy.MM.dd HH:mm");
                            tempTrack = tripCenter.getPreviousTrack(timestamp);
                        }
                        if (tempTrack != null) {
                            //使用当前行程中按时间找到的路点位置
                            currentGeoPoint = LocationUtility.toGeoPoint(tempTrack.earthLatitude, tempTrack.earthLongitude);
                            convertedGeoPoint = LocationUtility.toCorrectedPoint(currentGeoPoint, mapActivity);
                            pinImage.setVisibility(View.VISIBLE);
                            addTrackLocationLayout.setVisibility(View.GONE);
                            positioningLayout.setVisibility(View.GONE);
                        } else {
                            //没有可用位置时，显示"手动跳转"界面
                            currentGeoPoint = null;
                            convertedGeoPoint = null;
                            addTrackLocationLayout.setVisibility(View.VISIBLE);
                            pinImage.setVisibility(View.GONE);
                            positioningLayout.setVisibility(View.GONE);
                            mapController.setZoom(3);
                            mapController.animateTo(LocationUtility.toGeoPoint(36.031332, 103.798828));
                            overlays.clear();
                        }
                    }
                }
                centerMap();
                photoLoaded = true;
            } else {
                // A photo that could not be decoded leaves the earlier photo state as it was and
                // only reports the failure.
                photoLoaded = true;
                photoProgress.setVisibility(View.GONE);
                Utility.showToast(TripAddWayPointActivity.this.mapActivity, R.string.toast_no_get_photo);
            }
            super.onPostExecute(result);
        }

    }


    /**
     * Saves the waypoint in the background from the screen's current state. An edited trip also
     * waits for the thumbnail and uploads the track; the handler then closes the screen. Otherwise
     * onPostExecute closes it at once.
     */
    private class SumbitDataAsyncTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            // Shows the loading dialog and disables OK while the save runs.
            loadingDialog.showLoading();
            okButton.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {
            // The trip is read again, because the trip settings screen may have created it since
            // OK was pressed.
            if (editingTrip) {
                trip = tripCenter.getEditTrip();
            } else {
                trip = tripCenter.getCurrentTrip();
            }
            String trackPhoto = null;
            // 是否启动制作照片的服务
            final boolean needsPhoto;
            // Editing changes the loaded track and remembers its old photo path for the cover
            // check below; a new waypoint gets a fresh track of type 1 in this trip.
            if (mode == modeEdit) {
                trackPhoto = track.photoPath;
            } else {
                track = new Track();
                track.tripId = trip.id;
                track.type = 1;
            }
            long returnId = -1;
            // 设置笔记内容
            if (mode == 0) {
                track.notes = notesEdit.getText().toString();
            } else {
                track.notes = notesText.getText().toString();
            }

            Logger.e("photoPath is " + photoPath);
            // A thumbnail counts as ready unless a new photo was set. For new photos, the camera
            // source is a file path and the album source a Uri string.
            track.thumbReady = true;
            // 设置照片内容
            if ("".equals(photoPath) || photoSource == -1) {
                // path is "" or photoSource equal -1
            } else {
                track.thumbReady = false;
                if (photoSource == 0) {
                    track.sourcePath = toPhotoUri(sourcePhotoPath)
                            .getPath();
                    track.sourceType = 0;//从camera来的照片
                }
                if (photoSource == 1) {
                    track.sourcePath = photoUri.toString();
                    track.sourceType = 1;//从albume来的照片
                }

            }
            track.photoPath = photoPath;
            // 设置分享消息方案
            track.shareFlags = snsBind.shareFlags;
            track.sync = Track.computeSync(snsBind.shareFlags, false);
            // 设置poi信息
            if (poi != null) {
                if (poi.id > 0) {
                    track.poiId = poi.id;
                } else {
                    poi.tripId = trip.id;
                    long poiId = tripCenter.addPoi(poi);
                    if (poiId > 0) {
                        track.poiId = poiId;
                    }
                }
            }

            // With a position, the raw pair, the corrected pair and the zone found for that
            // position are stored.
            if (currentGeoPoint != null) {
                Logger.e("currentGeo is " + String.valueOf(currentGeoPoint));
                double latitude = (double) (currentGeoPoint.getLatitudeE6()) / 1e6;
                double longitude = (double) (currentGeoPoint.getLongitudeE6()) / 1e6;
                track.earthLatitude = latitude;
                track.earthLongitude = longitude;
                double[] correctedCoor = LocationUtility.correctCoordinates(longitude, latitude, getApplicationContext());
                track.latitude = correctedCoor[1];
                track.longitude = correctedCoor[0];
                track.timeZone = LocationUtility.getTimeZoneId(longitude, latitude, getApplicationContext());
            } else {
                // Without a position, 2000 marks every coordinate, and the zone comes from the POI
                // (reverse-corrected first) when one is linked.
                Logger.e("No location");
                track.earthLatitude = 2000;
                track.earthLongitude = 2000;
                track.latitude = 2000;
                track.longitude = 2000;
                if (track.poiId > 0 && poi != null && poi.lat != 2000 && poi.lng != 2000) {
                    double[] poiGps = LocationUtility.reverseCorrectCoordinates(poi.lng, poi.lat, getApplicationContext());
                    track.timeZone = LocationUtility.getTimeZoneId(poiGps[0], poiGps[1], getApplicationContext());
                }
            }
            //时区为空时使用设备时区
            if (track.timeZone == null || track.timeZone.isEmpty()) {
                track.timeZone = TimeZone.getDefault().getID();
            }

            // The entered date and time are read in the track's zone, which can differ from the
            // zone used to display them.
            String dateText_temp = dateText.getText().toString() + " " + timeText.getText().toString();
            track.time = Utility.parseTime(dateText_temp, track.timeZone, "yyyy.MM.dd HH:mm");

            if (privacyValue == 0) {
                track.privacy = privacyValue;
                privacyState = 0;
            } else if (privacyValue == 1) {
                track.privacy = privacyValue;
                privacyState = 1;
            } else if (privacyValue == 2) {
                track.privacy = privacyValue;
                privacyState = 2;
            }

            track.needSync = true;
            track.mapType = 1;
            track.exif = exifJson;
            // New waypoints are inserted, and an edited trip's insert returns the id the track
            // takes. Edits update in place; a current-trip edit whose old photo was the trip cover
            // clears that cover. needsPhoto, together with thumbReady, decides below whether to
            // start MakePhotoService.
            if (mode != modeEdit) {
                if (editingTrip) {
                    returnId = tripCenter.addEditTrack(track);
                    track.id = (int) returnId;
                } else {
                    returnId = tripCenter.addTrack(track);
                }
                if (returnId > 0) {
                    needsPhoto = true;
                } else {
                    needsPhoto = false;
                }
            } else {
                if (editingTrip) {
                    tripCenter.updateEditTrack(track);
                    needsPhoto = true;
                } else {
                    boolean isupdata = tripCenter.updateTrack(track);
                    if (isupdata) {
                        if (trackPhoto != null) {
                            if (trip.coverPhoto.equals(trackPhoto)) {
                                trip.coverPhoto = "";
                                tripCenter.updateTrip(trip);
                            }
                        }
                        needsPhoto = false;
                        returnId = track.id;
                        Logger.e("updata track is succed");
                    } else {
                        needsPhoto = false;
                    }
                }
            }
            Logger.e("add track photo = " + track.photoPath);
            Logger.e("track.sync = " + track.sync);
            // Asks MakePhotoService to render the source into photoPath; source type 0 is camera
            // and 1 is album.
            if (needsPhoto && !track.thumbReady) {
                Logger.e("mak photo");
                Intent intent = new Intent();
                intent.setClass(mapActivity, MakePhotoService.class);
                intent.setAction("task");
                intent.putExtra("sourcePath", track.sourcePath);
                intent.putExtra("sourceType", track.sourceType); //source type is 0 from camera and 1 from album
                intent.putExtra("targetPath", track.photoPath);
                startService(intent);
            }
            // Edited trips poll the stored track every 2s until its thumbnail is ready. The
            // service is restarted on the 5th poll, about 10s in. Once read_time passes 15 (16
            // sleeps, about 32s) the task gives up and posts message 26; after a ready thumbnail
            // it uploads.
            if (editingTrip) {
                boolean thumb_finish = track.thumbReady;
                int read_time = 0;
                // 编辑状态同步查询图片是否已经做好
                while (true) {
                    boolean thumbDone;
                    if (!thumb_finish) {
                        try {
                            Thread.sleep(2000);
                            read_time++;
                            Logger.e("read_time:" + read_time);
                            if (read_time == 5) {
                                // 重新启动制作照片的服务
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), MakePhotoService.class);
                                intent.setAction("task");
                                intent.putExtra("sourcePath", track.sourcePath);
                                intent.putExtra("sourceType", track.sourceType); //source type is 0 from camera and 1 from album
                                intent.putExtra("targetPath", track.photoPath);
                                startService(intent);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Track sync_track = tripCenter.getTrack(track.id);
                        if (sync_track != null) {
                            thumb_finish = sync_track.thumbReady;
                        }
                        Logger.e("sync track  = " + track.toString());
                        if (read_time <= 15) {
                            continue;
                        }
                        thumbDone = false;
                    } else {
                        thumbDone = true;
                    }
                    // With no position but a POI, the POI's lat/lng become the corrected pair, and
                    // reverse correction fills in the earth pair.
                    if (track.earthLatitude == 2000 && track.earthLongitude == 2000 && poi != null && poi.lat != 2000 && poi.lng != 2000) {
                        track.longitude = poi.lng;
                        track.latitude = poi.lat;
                        double[] correctedCoor = LocationUtility.reverseCorrectCoordinates(track.longitude, track.latitude, mapActivity);
                        track.earthLatitude = correctedCoor[1];
                        track.earthLongitude = correctedCoor[0];
                    }
                    // City, province and country are looked up from the corrected pair.
                    com.oblarel.bean.Location amapLoc = AMapLocationUtility.getRegion(track.longitude, track.latitude, mapActivity);
                    track.city = amapLoc.city;
                    track.country = amapLoc.country;
                    track.province = amapLoc.province;

                    track.tripNetId = trip.netId;
                    track.poi = poi;
                    // 缩略图完成后 执行路点同步到后台的方法
                    if (thumbDone) {
                        NetTrackManager manager = new NetTrackManager(getApplicationContext());
                        if (mode != modeEdit) {
                            manager.addWaypoint(track, 24, netEventListener, "sync_service");
                        } else {
                            manager.editWaypoint(track, 25, netEventListener, "sync_service");
                        }
                        if (UserCenter.getInstance(TripAddWayPointActivity.this).loadCurrentUser().originalShareEnabled) {
                            ShareStatisitc.record("2", "2002", String.valueOf(track.id), "101");
                        } else if (UserCenter.getInstance(TripAddWayPointActivity.this).loadCurrentUser().shareEnabled) {
                            ShareStatisitc.record("2", "2002", String.valueOf(track.id), "403");
                        }
                        break;
                    }
                    Message msg = new Message();
                    msg.arg1 = 26;
                    handler.sendMessage(msg);
                    break;
                }

            }
            // The inserted or updated track id, or -1 when the save failed.
            return returnId;
        }

        /**
         * Only a current-trip save closes here, returning the track id and logging the photo-edit
         * usage. Edited trips stay open until the handler receives the upload reply or the
         * thumbnail timeout.
         */
        @Override
        protected void onPostExecute(Long result) {
            if (!editingTrip) {
                okButton.setEnabled(true);
                loadingDialog.dismissLoading();
                Intent intent = new Intent();
                intent.putExtra("track_id", result);
                setResult(RESULT_OK, intent);
                finish();
                if (aviaryUsage == 1) {
                    TCAgent.onEvent(TripAddWayPointActivity.this.mapActivity, TripAddWayPointActivity.this.getString(R.string.talking_data_aviary),
                            TripAddWayPointActivity.this.getString(R.string.talking_data_aviary_usered_by_add));
                } else if (aviaryUsage == 2) {
                    TCAgent.onEvent(TripAddWayPointActivity.this.mapActivity, TripAddWayPointActivity.this.getString(R.string.talking_data_aviary),
                            TripAddWayPointActivity.this.getString(R.string.talking_data_aviary_usered_by_update));
                }
            }
            super.onPostExecute(result);
        }
    }
}
