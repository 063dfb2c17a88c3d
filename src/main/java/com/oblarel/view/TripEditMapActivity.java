/*
 * Shows a trip's recorded track points on a map, lets the user open a point for editing, and
 * starts or stops background track recording. The Intent extras decide edit mode, which picks the
 * editing trip or the current trip from CurrentTripCenter. refreshTrackOverlay rebuilds the track
 * line, the tappable marks and one floating popup that shows a point's photo or notes. Outside
 * edit mode the activity also follows live location broadcasts and keeps the recording mode in
 * strackMode, mirrored to the "application" preferences. Starting a recording can pass through a
 * prompt dialog, a GPS settings detour and a trip settings screen before StrackService is started.
 */
package com.oblarel.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.LocationCenter;
import com.oblarel.map.OverlayMarkLocation;
import com.oblarel.map.OverlayTrack;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.service.StrackService;
import com.oblarel.utility.LocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.GoogleMapBaseActivity;
import com.oblarel.view.customview.SwitchButtonView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.List;

public class TripEditMapActivity extends GoogleMapBaseActivity {
    // 缩放层级
    private int zoomLevel = 16;
    /**
     * Position in trackOverlay of the point the popup describes; -1 until a mark is tapped or an
     * edit returns.
     */
    private int selectedIndex = -1;

    /**
     * Read from the "isEditTrip" extra; when true the editing trip is shown and broadcasts,
     * preferences and recording controls are left alone.
     */
    private boolean editMode;
    /**
     * Id of the track point the edit screen reported back, used to reopen its popup after the
     * refresh.
     */
    private long selectedTrackId;
    /**
     * Set when the user is sent to the GPS settings screen, so onResume knows to continue starting
     * a recording on return.
     */
    private boolean awaitingGpsSetting;
    /**
     * Whether the prompt dialog is shown before recording starts; cleared when the user ticks its
     * checkbox.
     */
    private boolean showStrackPrompt;

    private List<Track> tracks;
    /**
     * The track as it was when its edit screen was opened, compared against the saved track in
     * onActivityResult.
     */
    private Track editingTrack;
    private List<OverlayMarkLocation> markLocations;
    private LocationCenter locationCenter;
    private OverlayTrack trackOverlay;

    private ImageButton backButton;
    private ImageView locateButton;
    private RelativeLayout trackPanel;
    private SwitchButtonView driveModeSwitch;
    private ImageButton openTrackButton;
    private ImageButton stopTrackButton;

    private MapView mapView;
    private MapController mapController;
    private List<Overlay> mapOverlays;
    private CurrentTripCenter tripCenter;
    private MapActivity mapActivity;
    private Bitmap markerBitmap;
    private Trip currentTrip;
    private GeoPoint myGeoPoint;
    private GeoPoint startGeoPoint;
    private GeoPoint tripEndGeoPoint;

    /**
     * Recording mode: 0 when stopped, 1 after the switch is checked, 2 after the switch is
     * unchecked or recording is first opened.
     */
    private int strackMode;
    private AlertDialog strackPromptDialog;
    private AlertDialog gpsDialog;
    private OverlayMarkLocation locationMarker;

    private RelativeLayout popupView;
    private RelativeLayout popupContent;
    private TextView popupNotes;
    private SimpleDraweeView popupPhoto;
    private ImageView popupFootnote;
    private GeoPoint popupGeoPoint;

    /**
     * Turns the tapped mark's index into an overlay position, then moves and fills the popup
     * without panning the map.
     */
    private OverlayMarkLocation.OnClickListener markClickListener = new OverlayMarkLocation.OnClickListener() {
        @Override
        public void onMarkClick(GeoPoint point, String aid, String data, int index) {
            selectedIndex = trackOverlay.findTrackPosition(index);
            updatePopupPosition(false);
            updatePopupContent(false);
        }
    };
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Track track = trackOverlay.getTrack(selectedIndex);
            if(track != null){
                // Points with id -1 are not opened for editing.
                if(track.id != -1){
                    Intent intent = new Intent();
                    intent.setClass(mapActivity, TripAddWayPointActivity.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("id", track.id);
                    if(editMode){
                        intent.putExtra("isEditTrip", true);
                    }
                    // Request code 21 routes the result to the first case of onActivityResult;
                    // editingTrack is kept so that case can see what changed.
                    startActivityForResult(intent, 21);
                    editingTrack = track;
                }
            }
        }
    };

    /**
     * Order matters: initIntentData sets editMode and startGeoPoint before initViews reads
     * editMode, and initViews creates mapController before it is used below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_trip_map_activity);

        initIntentData();

        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        markerBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.map_blue_cycle);

        // 初始化位置服务
        locationCenter = LocationCenter.getInstance(getApplicationContext());
        initViews();
        initListeners();

        if(editMode && startGeoPoint != null){
            mapController.setCenter(startGeoPoint);
        }
    }

    /**
     * Coordinates arrive as integer microdegrees, so 39904200 becomes 39.9042. The start point is
     * kept only when both values are non-zero, so a point lying exactly on the equator or the
     * prime meridian is dropped.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        if(intent != null){
            editMode = intent.getBooleanExtra("isEditTrip", false);
            double lat = (double)intent.getIntExtra("Latitude", 0) / 1000000;
            double lng = (double)intent.getIntExtra("Longitude", 0) / 1000000;
            if(lat != 0 && lng != 0){
                startGeoPoint = LocationUtility.toGeoPoint(lat, lng);
            }
        }
    }

    /**
     * The receiver is unregistered only outside edit mode, matching onResume, which registers it
     * under the same condition; the two must stay paired because unregistering a receiver that was
     * never registered throws.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 关闭定位监听
        locationCenter.stopListening();
        if(!editMode){
            unregisterReceiver(trackReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the GPS settings screen: if GPS is now on, the start continues as in
        // openStrackService, otherwise the mode falls back to 0. The flag is cleared either way so
        // the check runs once.
        if (awaitingGpsSetting) {
            if (Settings.Secure.isLocationProviderEnabled (getContentResolver(), "gps")) {
                if (currentTrip == null) {
                    Intent intent = new Intent(mapActivity, TripSettingDialogActivity.class);
                    // This local trip only feeds the settings screen; the currentTrip field is
                    // left as it was.
                    Trip currentTrip = buildCurrentTrip();
                    intent.putExtra("current_trip", currentTrip);
                    mapActivity.startActivityForResult(intent, 50);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mapActivity, StrackService.class);
                    intent.putExtra("mode", strackMode);
                    startService(intent);
                }
            } else {
                strackMode = 0;
            }
            awaitingGpsSetting = false;
        }
        // 打开定位监听
        locationCenter.startListening();
        if(!editMode){
            registerTrackReceiver();
        }
        // The overlay is rebuilt on every resume, so edits made elsewhere show up.
        refreshTrackOverlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Preferences are written on destroy so the final mode survives.
        if(!editMode){
            saveStrackPrefs();
        }
    }

    private void initViews() {
        backButton = (ImageButton)findViewById(R.id.btnBack);
        locateButton = (ImageView)findViewById(R.id.ivLocation);
        driveModeSwitch = (SwitchButtonView)findViewById(R.id.sbDriveMode);
        openTrackButton = (ImageButton)findViewById(R.id.ibOpenTrack);
        stopTrackButton = (ImageButton)findViewById(R.id.ibStopTrack);
        trackPanel = (RelativeLayout)findViewById(R.id.rlTrack);
        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        mapOverlays = mapView.getOverlays();
        mapController.setZoom(zoomLevel);
        // The popup is inflated once and reused; it is attached to the map only inside
        // refreshTrackOverlay.
        popupView = (RelativeLayout)getLayoutInflater().inflate(R.layout.trip_edit_map_popup, null);
        popupContent = (RelativeLayout)popupView.findViewById(R.id.rlContent);
        popupNotes = (TextView)popupView.findViewById(R.id.tvNotes);
        popupPhoto = (SimpleDraweeView) popupView.findViewById(R.id.ivPhoto);
        popupFootnote = (ImageView)popupView.findViewById(R.id.ivFootnote);

        mapView.setDrawingCacheEnabled(true);
        mapView.setSatellite(false);
        // mapActivity is this activity, used as the Context in listeners and dialogs.
        mapActivity = this;
        popupContent.setOnClickListener(popupClickListener);

        // loadStrackPrefs reads the saved preferences first, then strackMode takes the mode that
        // StrackService.getMode() reports. Mode 0 shows the open button, 1
        // checks the switch and 2 unchecks it.
        if(!editMode){
            loadStrackPrefs();
            strackMode = StrackService.getMode();
            if(strackMode == 0){
                openTrackButton.setVisibility(View.VISIBLE);
            }else {
                trackPanel.setVisibility(View.VISIBLE);
                if(strackMode == 2){
                    driveModeSwitch.setChecked(false);
                }else if(strackMode == 1){
                    driveModeSwitch.setChecked(true);
                }
            }
        }
    }

    /**
     * Must run after initViews, because every listener below is attached to a view found there.
     */
    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mapActivity.finish();
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (myGeoPoint != null) {
                    mapController.setCenter(myGeoPoint);
                }
            }
        });

        openTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A first open starts recording in mode 2; if recording is already on, the button
                // only reveals the panel.
                if(strackMode == 0){
                    strackMode = 2;
                    openStrackService(true);
                }

                showTrackPanel();
                saveStrackPrefs();
            }
        });

        // Stopping ends the service, resets the mode to 0, slides the panel out and saves the new
        // mode.
        stopTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(mapActivity, StrackService.class);
                stopService(intent);
                strackMode = 0;
                Utility.showToast((Context)mapActivity, R.string.toast_stop_track, true);
                hideTrackPanel();
                saveStrackPrefs();
            }
        });

        // A touch shorter than 200 ms from down to up counts as a tap and hides the popup content.
        // Returning false leaves panning and zooming to the map.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                }

                if(action == MotionEvent.ACTION_UP){
                    if(System.currentTimeMillis() - downTime < 200){
                        popupContent.setVisibility(View.GONE);
                    }
                }

                return false;
            }
        });

        // Each change restarts the service with the new mode through openStrackService(false),
        // which skips the prompt dialog, and saves the mode.
        driveModeSwitch.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButtonView view, boolean isChecked) {
                if(isChecked){
                    strackMode = 1;
                    openStrackService(false);
                    Utility.showToast((Context)mapActivity, R.string.toast_switch_walk, true);
                    saveStrackPrefs();
                }else{
                    strackMode = 2;
                    openStrackService(false);
                    Utility.showToast((Context)mapActivity, R.string.toast_switch_riding, true);
                    saveStrackPrefs();
                }
            }
        });
    }

    /**
     * Satellite mode uses the raw coordinates, otherwise the corrected ones. Each is scaled to
     * integer microdegrees with truncation, so 31.2304567 becomes 31230456.
     */
    public GeoPoint getTrackPoint(int index){
        Track track = tracks.get(index);
        GeoPoint p;
        if(mapView.isSatellite()){
            p = new GeoPoint((int)(track.latitude * 1E6), (int)(track.longitude * 1E6));
        }else{
            p = new GeoPoint((int)(track.correctedLatitude * 1E6), (int)(track.correctedLongitude * 1E6));
        }
        return p;
    }

    /**
     * The type passed to trackPoint follows the same satellite choice as getTrackPoint. The
     * popup's layout params are cast to MapView.LayoutParams, so the popup must already be
     * attached to the map, which refreshTrackOverlay does only when there are tracks.
     */
    private void updatePopupPosition(boolean center){
        int type;
        if(mapView.isSatellite()){
            type = 0;
        }else{
            type = 1;
        }

        popupGeoPoint = LocationUtility.trackPoint(trackOverlay.getTrack(selectedIndex), type);
        MapView.LayoutParams lp = (MapView.LayoutParams)popupView.getLayoutParams();
        lp.point = popupGeoPoint;
        mapView.updateViewLayout(popupView, lp);

        if(center){
            mapController.animateTo(popupGeoPoint);
        }
    }

    /**
     * The popup is hidden while its alignment and contents change, then shown again at the end. A
     * photo takes precedence over notes; when neither exists, only the content area is hidden.
     */
    private void updatePopupContent(boolean center){
        popupView.setVisibility(View.INVISIBLE);
        MapView.LayoutParams lp = (MapView.LayoutParams)popupView.getLayoutParams();
        lp.alignment = MapView.LayoutParams.BOTTOM_CENTER;
        Track track = trackOverlay.getTrack(selectedIndex);
        mapView.updateViewLayout(popupView, lp);
        popupFootnote.setVisibility(View.INVISIBLE);
        mapView.postInvalidate();

        boolean hasContent = false;
        if(track.photo != null && !track.photo.isEmpty()){
            popupPhoto.setVisibility(View.VISIBLE);
            popupNotes.setVisibility(View.GONE);
            popupContent.setVisibility(View.VISIBLE);
            hasContent = true;
            // Image source 3 is loaded from its URL. Any other source is a local path whose legacy
            // trip folder prefix is swapped for the current trip folder before loading.
            if(track.imageSource == 3){
                if(!TextUtils.isEmpty(track.photo)){
                    FrescoManager.loadUrl(track.photo)
                            .placeholder(R.drawable.photo_placeholder)
                            .into(popupPhoto);
                }
            } else {
                String tempPath = track.photo.replaceFirst(PathUtility.getLegacyTripDir(track.tripId).getPath(), "");
                String path = PathUtility.getTripDir(track.tripId).getPath() + tempPath;
                File photoFile = new File(path);
                // When the file is missing, nothing is loaded, but the photo view stays visible.
                if (photoFile.exists()) {
                    FrescoManager.loadFile(path)
                            .placeholder(R.drawable.photo_placeholder)
                            .into(popupPhoto);
                }
            }
        }

        if(!hasContent && track.notes != null && !track.notes.isEmpty()){
            popupPhoto.setVisibility(View.GONE);
            popupNotes.setVisibility(View.VISIBLE);
            popupContent.setVisibility(View.VISIBLE);
            hasContent = true;
            popupNotes.setText(track.notes);
        }

        if(!hasContent){
            popupContent.setVisibility(View.GONE);
        }else{
            popupContent.setVisibility(View.VISIBLE);
        }
        popupView.setVisibility(View.VISIBLE);
	}

    /**
     * MapActivity requires this; no route is drawn here.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Rebuilds everything from the trip center. removeAllViews detaches the popup so it can be
     * added again below, and the old line and marks are removed from the overlay list first, so
     * repeated refreshes don't stack copies.
     */
    public void refreshTrackOverlay(){
        // 加载轨迹数据
        if(editMode){
            currentTrip = tripCenter.getEditingTrip();
        }else{
            currentTrip = tripCenter.getCurrentTrip();
        }
        mapView.removeAllViews();
        if(currentTrip != null){
            if(trackOverlay != null){
                mapOverlays.remove(trackOverlay);
            }
            trackOverlay = new OverlayTrack();
            if(markLocations != null){
                mapOverlays.removeAll(markLocations);
            }
            // The points always come from getTracks, whichever trip was picked above.
            tracks = tripCenter.getTracks();

            // With no points nothing is drawn and the popup stays detached, so the popup methods
            // must not run for an empty trip.
            if (tracks.size() > 0) {
                markLocations = LocationUtility.createOverlayMarks(tracks, currentTrip.id, getResources(), null);
                for(OverlayMarkLocation markLocation : markLocations){
                    markLocation.setOnClickListener(markClickListener);
                }

                trackOverlay.setTracks(tracks, true);
                mapOverlays.add(trackOverlay);

                Logger.e("mark location size = " + markLocations.size());

                mapOverlays.addAll(markLocations);

                MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT, null,
                        MapView.LayoutParams.BOTTOM_CENTER);
                // The popup starts anchored at the first point until a mark is chosen.
                popupGeoPoint = getTrackPoint(0);
                lp.point = popupGeoPoint;
                mapView.addView(popupView, lp);

                mapView.postInvalidate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                // The matching point's index is taken from the refreshed list; if several match
                // the last one wins, and if none do the offset stays 0. It is then turned into an
                // overlay position so the popup reopens on the edited point.
                case 21: {
                    if(editMode){
                        Utility.setTripModified(mapActivity, true);
                    }
                    selectedTrackId = data.getLongExtra("track_id", -1);
                    refreshTrackOverlay();

                    // show popup info
                    int selectedOffset = 0;
                    for(Track track : tracks){
                        if(track.id == selectedTrackId){
                            selectedOffset = track.index;
                        }
                    }
                    selectedIndex = trackOverlay.findTrackPosition(selectedOffset);
                    updatePopupPosition(false);
                    updatePopupContent(false);

                    Track track = tripCenter.getTrack((int)selectedTrackId);
                    NetPoi newPoi = track.poi;
                    boolean locationChanged = false;
                    // In edit mode, any difference in notes, time, latitude or longitude from the
                    // snapshot counts as a change.
                    if(editingTrack != null && editMode){
                        if(TextUtils.equals(editingTrack.notes, track.notes)
                                && editingTrack.time == track.time
                                && editingTrack.latitude == track.latitude
                                && editingTrack.longitude == track.longitude){
                        }else{
                            locationChanged = true;
                        }
                    }

                    // Without a previous POI the old id is 0, so any new POI with a non-zero id is
                    // stored.
                    long oldPoiId = 0;
                    if(editingTrack != null && editingTrack.poi != null){
                        oldPoiId = editingTrack.poi.netId;
                    }
                    if(newPoi != null){
                        if(newPoi.netId != oldPoiId || locationChanged){
                            // Both POI values are keyed by trip id, so trip 7 writes "poi_id7" and
                            // "poi_name7".
                            SharedPreferences prefs = getSharedPreferences(
                                    "application", 0);
                            prefs.edit().putLong("poi_id" + track.tripId, newPoi.netId)
                                    .commit();
                            prefs.edit().putString("poi_name" + track.tripId, newPoi.name)
                                    .commit();
                        }
                    }
                    break;
                }
                // The trip settings screen (request 50) reports through "trip_state" whether to go
                // ahead; if not, the mode returns to 0.
                case 50: {
                    boolean isModify = data.getBooleanExtra("trip_state", false);
                    if (isModify) {
                        Intent intent = new Intent();
                        intent.setClass(mapActivity, StrackService.class);
                        intent.putExtra("mode", strackMode);
                        startService(intent);
                    } else {
                        strackMode = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }else if(resultCode == 20){
            popupContent.setVisibility(View.GONE);
            if(editMode){
                Utility.setTripModified(mapActivity, true);
            }
        }
    }

    /**
     * Listens for location changes and track updates; onResume calls this and onPause undoes it,
     * both only outside edit mode.
     */
    private void registerTrackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_location_change");
        filter.addAction("track_updata");
        registerReceiver(trackReceiver, filter);
    }
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null){
                if ("action_location_change".equals(action)) { // 地理位置发生改变
                    updateLocation();
                }else if("track_updata".equals(action)){
                    // If no overlay was built yet, one is created here and given the latest
                    // points. It is not added to mapOverlays in this handler.
                    if(trackOverlay == null){
                        trackOverlay = new OverlayTrack();
                    }

                    trackOverlay.updataLocations(tripCenter.getTracks());
                    mapView.invalidate();
                }
            }
        }
    };

    /**
     * correctLocation returns longitude at index 0 and latitude at index 1. The marker gets both
     * raw and corrected coordinates, while myGeoPoint follows the satellite choice used by
     * getTrackPoint.
     */
    private void updateLocation() {
        // 获得改变后的地理位置。
        Location mLocation = locationCenter.getLocation();
        if (mLocation == null) {
            return;
        }
        Logger.e("mLocation = " + mLocation);

        double[] lonLat = LocationUtility.correctLocation(mLocation, getApplicationContext());

        boolean needCenter = false;
        // The first fix creates and adds the marker and centers the map once; later fixes only
        // move it.
        if (locationMarker == null) {
            locationMarker = new OverlayMarkLocation(markerBitmap);
            locationMarker.setAnchor(0.5f, -0.5f);
            mapOverlays.add(locationMarker);
            needCenter = true;
        }

        if(mapView.isSatellite()){
            myGeoPoint = new GeoPoint((int) (mLocation.getLatitude() * 1E6),
                    (int) (mLocation.getLongitude() * 1E6));
        }else{
            myGeoPoint = new GeoPoint((int) (lonLat[1] * 1E6),
                    (int) (lonLat[0] * 1E6));
        }
        locationMarker.setLocation(mLocation.getLatitude(), mLocation.getLongitude(), lonLat[1], lonLat[0]);

        locationMarker.setAccuracy(mLocation.getAccuracy());

        if (needCenter) {
            mapController.setCenter(LocationUtility.toGeoPoint(lonLat[1], lonLat[0]));
        }
        mapView.invalidate();
    }

    /**
     * The panel is set GONE only when its slide ends, so it stays visible while moving. The open
     * button is made visible before its own slide starts so it can be seen sliding in.
     */
    private void hideTrackPanel() {
        // 面板滑动效果
        Animation hideAnimation = AnimationUtils.loadAnimation(mapActivity,
                R.anim.slide_translate_right_in);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                trackPanel.setVisibility(View.GONE);
                trackPanel.clearAnimation();
            }
        });
        trackPanel.startAnimation(hideAnimation);
        openTrackButton.setVisibility(View.VISIBLE);
        Animation showAnimation = AnimationUtils.loadAnimation(mapActivity,
                R.anim.slide_translate_right_in2);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openTrackButton.clearAnimation();
            }
        });
        openTrackButton.startAnimation(showAnimation);
    }

    /**
     * This mirrors hideTrackPanel: the open button is hidden when its slide ends, and the panel is
     * made visible before it slides in.
     */
    private void showTrackPanel() {
        Animation hideAnimation = AnimationUtils.loadAnimation(mapActivity,
                R.anim.slide_translate_left_in);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openTrackButton.setVisibility(View.GONE);
                openTrackButton.clearAnimation();
            }
        });
        openTrackButton.startAnimation(hideAnimation);
        trackPanel.setVisibility(View.VISIBLE);
        Animation showAnimation = AnimationUtils.loadAnimation(mapActivity,
                R.anim.slide_translate_left_in2);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                trackPanel.clearAnimation();
            }
        });
        trackPanel.startAnimation(showAnimation);
    }

    /**
     * The start is the last known position; the end is tripEndGeoPoint when set, otherwise the
     * start again. Without a position all four coordinates are set to 2000.
     */
    public Trip buildCurrentTrip() {
        // 构造当前行程信息
        Trip currentTrip = new Trip();
        if(myGeoPoint != null){
            double geoLat = myGeoPoint.getLatitudeE6() / 1E6;
            double geoLng = myGeoPoint.getLongitudeE6() / 1E6;
            currentTrip.startLatitude = geoLat;
            currentTrip.startLongitude = geoLng;
            if(tripEndGeoPoint != null ){
                currentTrip.endLatitude = tripEndGeoPoint.getLatitudeE6() / 1E6;
                currentTrip.endLongitude = tripEndGeoPoint.getLongitudeE6() / 1E6;
            }else{
                currentTrip.endLatitude = geoLat;
                currentTrip.endLongitude = geoLng;
            }
        }else{
            currentTrip.startLatitude = 2000;
            currentTrip.startLongitude = 2000;
            currentTrip.endLatitude = 2000;
            currentTrip.endLongitude = 2000;
        }
        return currentTrip;
    }

    /**
     * The prompt is shown only when the caller asks for it and the stored preference allows it.
     * Otherwise the path is: the GPS dialog if GPS is off, the trip settings screen (request 50)
     * if there is no trip, or else the service starts with the current mode. The same choice also
     * appears in onResume and the prompt's OK handler, so all three must be kept in step.
     */
    public void openStrackService(boolean showPrompt){
        if(showStrackPrompt && showPrompt){
            if(strackPromptDialog == null){
                // The dialog is built and shown on the first call, so the isShowing check just
                // below skips a second show.
                showStrackPromptDialog();
            }
            if (!strackPromptDialog.isShowing()){
                VdsAgent.showDialog(strackPromptDialog);
            }
        } else {
            if (!locationCenter.isGpsEnabled()) {
                showGpsDialog();
            } else if (currentTrip == null) {
                Intent intent = new Intent(mapActivity, TripSettingDialogActivity.class);
                Trip currentTrip = buildCurrentTrip();
                intent.putExtra("current_trip", currentTrip);
                mapActivity.startActivityForResult(intent, 50);
            } else {
                Intent intent = new Intent();
                intent.setClass(mapActivity, StrackService.class);
                intent.putExtra("mode", strackMode);
                startService(intent);
            }
        }
    }

    /**
     * On the first call the dialog is shown before its content view is set, and the isShowing
     * check then prevents a second show. Later calls reuse the same dialog.
     */
    public void showGpsDialog() {
        if (gpsDialog == null) {
            gpsDialog = new AlertDialog.Builder(mapActivity).create();
            View alterContent = LayoutInflater.from(mapActivity).inflate(R.layout.gps_dialog, null);
            Button okButton = (Button) alterContent.findViewById(R.id.btnOK);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    locationCenter.openGPSSetting(mapActivity);
                    // Makes onResume carry on with the start when the user returns from the
                    // settings screen.
                    awaitingGpsSetting = true;
                    gpsDialog.cancel();
                }
            });
            VdsAgent.showDialog(gpsDialog);
            gpsDialog.setContentView(alterContent);
        }
        if (!gpsDialog.isShowing()) {
            VdsAgent.showDialog(gpsDialog);
        }
    }

    /**
     * Builds and shows the prompt each time it is called. Ticking the checkbox turns the prompt
     * off for later starts; it is saved the next time saveStrackPrefs runs.
     */
    private void showStrackPromptDialog(){
        strackPromptDialog = new AlertDialog.Builder(mapActivity).create();
        View alterContent = LayoutInflater.from(mapActivity).inflate(R.layout.track_open_prompt_dialog, null);
        Button okButton = (Button) alterContent.findViewById(R.id.btnOK);
        final CheckBox checkBox = (CheckBox)alterContent.findViewById(R.id.cbRemoveTip);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if(checkBox.isChecked()){
                    showStrackPrompt = false;
                }

                strackPromptDialog.cancel();

                if (!locationCenter.isGpsEnabled()) {
                    showGpsDialog();
                } else if (currentTrip == null) {
                    Intent intent = new Intent(mapActivity, TripSettingDialogActivity.class);
                    Trip currentTrip = buildCurrentTrip();
                    intent.putExtra("current_trip", currentTrip);
                    mapActivity.startActivityForResult(intent, 50);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mapActivity, StrackService.class);
                    intent.putExtra("mode", strackMode);
                    startService(intent);
                }
            }
        });
        VdsAgent.showDialog(strackPromptDialog);
        strackPromptDialog.setContentView(alterContent);
    }

    /**
     * Defaults are to show the prompt and mode 0 when nothing is stored yet.
     */
    private void loadStrackPrefs(){
        SharedPreferences pref = getSharedPreferences("application", 0);
        showStrackPrompt = pref.getBoolean("strack_prompt", true);
        strackMode = pref.getInt("mode", 0);
    }

    /**
     * commit writes synchronously. It is called after each mode change and on destroy outside edit
     * mode.
     */
    private void saveStrackPrefs(){
        SharedPreferences pref = getSharedPreferences("application", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("strack_prompt", showStrackPrompt);
        editor.putInt("mode", strackMode);
        editor.commit();
    }
}
