/*
 * Shows a trip's recorded track on a 2D AMap map, with markers for the start point and for points
 * that carry notes or a photo, and lets the user start, stop and switch the mode of the
 * StrackService recording service. onCreate reads the launch extras, builds the views and the map,
 * then loadTracks takes the current or secondary trip from CurrentTripCenter, draws its polyline
 * and adds markers. onResume clears and redraws everything and, outside edit mode, registers a
 * receiver that redraws on track updates and moves the location dot. The mode and prompt fields
 * are shared by the buttons, the switch, both dialogs and onActivityResult, and are stored in the
 * "application" preferences. Starting a recording always runs in the same order: the first-use
 * prompt, then the GPS check, then trip creation on a result screen, and only then the service
 * start.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.LocationCenter;
import com.oblarel.service.StrackService;
import com.oblarel.utility.GCJ2WGS;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.SwitchButtonView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the map's info window adapter and as the click listener for the back button.
 */
public class AMapTripEditMapActivity extends BaseActivity implements View.OnClickListener, AMap.InfoWindowAdapter {

    private MapView mapView;
    private AMap aMap;
    /**
     * True when opened to edit a trip. The secondary trip is then shown, no broadcast receiver is
     * registered, the saved mode is not loaded, and onDestroy does not save preferences.
     */
    private boolean isEdit;
    private Trip trip;
    private List<Track> tracks;
    /**
     * Stays null unless both extras are non-zero; onCreate zooms to it.
     */
    private LatLng initialLatLng;
    /**
     * Markers in the order addMarkers created them. The list is cleared together with aMap.clear()
     * before each redraw, so it only holds markers that are still on the map.
     */
    private List<Marker> markers = new ArrayList<Marker>();

    private CurrentTripCenter currentTripCenter;
    private ImageButton backButton;
    private ImageButton openTrackButton;
    private ImageButton stopTrackButton;
    private RelativeLayout trackLayout;
    private SwitchButtonView driveModeSwitch;
    /**
     * Whether the first-use prompt comes before a recording the user starts. It is stored under
     * strack_prompt and becomes false only when the dialog's checkbox is ticked.
     */
    private boolean showStrackPrompt;
    /**
     * 0 means no recording is selected, 1 walking and 2 riding. The value is passed as the mode
     * extra to StrackService.
     */
    private int mode;
    /**
     * The single dot for the device position. moveToCurrentLocation removes the old dot before it
     * adds a new one.
     */
    Marker locationMarker;
    private ImageView locationView;
    private LocationCenter locationCenter;
    /**
     * Set when the user is sent to the GPS settings screen. onResume checks it once on return and
     * then clears it.
     */
    private boolean waitingForGpsSettings;
    private AlertDialog gpsDialog;
    private AlertDialog trackPromptDialog;
    /**
     * Last position of the location dot in map coordinates. createDefaultTrip uses it as the start
     * point of a new trip.
     */
    private LatLng currentLatLng;
    /**
     * Makes the camera centre on the device automatically at most once per activity instance.
     */
    private boolean hasCentered;
    /**
     * Track id returned by the way-point screen, or -1 when the result carries none.
     */
    private long selectedTrackId;

    /**
     * Start AMapTripEditMapActivity to edit trip map
     *
     * @param isEdit is edit mode
     */
    public static void start(Context context, boolean isEdit, double startLatitude,
                             double startLongitude) {
        // Only non-zero coordinates take effect: readIntentExtras ignores the point if either lat
        // or lng is 0.0.
        Intent intent = new Intent();
        intent.setClass(context, AMapTripEditMapActivity.class);
        intent.putExtra("is_edit", isEdit);
        intent.putExtra("lat", startLatitude);
        intent.putExtra("lng", startLongitude);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_edit_trip_map_activity3);
        // Must run before setListeners and loadTracks, because both branch on isEdit.
        readIntentExtras();
        findViews();
        // Must come before zoomTo and the marker code, because they use aMap.
        initMap(savedInstanceState);
        setListeners();
        zoomTo(initialLatLng);
        // Both singletons are set after setListeners. This works because the listeners use
        // locationCenter only when they are later triggered.
        currentTripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        locationCenter = LocationCenter.getInstance(getApplicationContext());
        // Draws the trip once here; onResume clears it and draws it again.
        loadTracks();
    }

    private void zoomTo(LatLng target) {
        if (target != null) {
            // Zoom level 16 is used for every centring in this class. A null target, such as when
            // no start point was passed, leaves the camera unchanged.
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
        }
    }

    private void findViews() {
        mapView = (MapView) findViewById(R.id.map);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        driveModeSwitch = (SwitchButtonView) findViewById(R.id.sbDriveMode);
        openTrackButton = (ImageButton) findViewById(R.id.ibOpenTrack);
        stopTrackButton = (ImageButton) findViewById(R.id.ibStopTrack);
        trackLayout = (RelativeLayout) findViewById(R.id.rlTrack);
        locationView = (ImageView) findViewById(R.id.ivLocation);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveToCurrentLocation may centre the camera only the first time. The animation
                // below re-centres on every click.
                moveToCurrentLocation();
                if (locationMarker != null) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(), 16));
                }
            }
        });
        openTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 0) {// 第一次设置默认为骑行状态
                    mode = 2;
                    // true marks this as the user's own action, so the first-use prompt may
                    // appear. The panel is shown and preferences are saved whether or not the
                    // service actually starts.
                    openStrackService(true);
                }
                showTrackPanel();
                savePreferences();
            }
        });

        stopTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AMapTripEditMapActivity.this, StrackService.class);
                // Stops the service without going through the trip or GPS checks.
                stopService(intent);
                // With mode back at 0, the next open click again defaults to riding and runs the
                // full start sequence, including the prompt check.
                mode = 0;// 记录状态时，将状态值为未选择
                Utility.showCenteredToast(AMapTripEditMapActivity.this, R.string.toast_stop_track, true);
                showOpenTrackButton();
                savePreferences();
            }
        });

        if(!isEdit) {
            // loadPreferences reads the saved values first, then mode takes the service's current
            // mode. In edit mode neither runs: mode stays 0 and showStrackPrompt stays false.
            loadPreferences();
            mode = StrackService.getCurrentMode();
            if (mode == 0) {// 如果从来没有开启过记录页面，显示“开始记录”按钮
                // In edit mode this block is skipped, so both the open button and the panel keep
                // their layout visibility.
                openTrackButton.setVisibility(View.VISIBLE);
            } else {// 如果之前使用过记录服务
                trackLayout.setVisibility(View.VISIBLE);// 显示记录操作面板
                // 如果之前是骑行状态
                if (mode == 2) {
                    // An unchecked switch means riding (mode 2) and a checked switch means walking
                    // (mode 1), matching the switch listener below. Any other mode leaves the
                    // switch as laid out.
                    driveModeSwitch.setChecked(false);
                } else if (mode == 1) {// 之前是步行状态
                    driveModeSwitch.setChecked(true);
                }
            }
        }

        // 滑动开关绑定监听器
        driveModeSwitch.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButtonView switchButtonView, boolean isChecked) {
                if (isChecked) {// 步行状态
                    mode = 1;
                    // false skips the first-use prompt. When a trip exists, the service is started
                    // again with the new mode extra.
                    openStrackService(false);
                    Utility.showCenteredToast(AMapTripEditMapActivity.this,
                            R.string.toast_switch_walk, true);// 切换步行
                    savePreferences();
                } else {// 骑行状态
                    mode = 2;
                    openStrackService(false);
                    Utility.showCenteredToast(AMapTripEditMapActivity.this,
                            R.string.toast_switch_riding, true);// 切换骑行
                    savePreferences();
                }
            }
        });
    }

    /**
     * 打开记录服务
     *
     * @param isOpenUserDoing 是否用户的打开动作，是为true，不是则为false，
     *                        如果是用户的打开动作，第一次需要弹框提示，而滑动开关切换时和急停后不用弹框
     */
    public void openStrackService(boolean isOpenUserDoing) {
        // The prompt branch is taken only for a user start while the flag is set. The dialog's OK
        // button then repeats the GPS, new-trip and resume steps below.
        if (showStrackPrompt && isOpenUserDoing) {// 如果用户是第一次使用记录页面，需要弹框提示
            // The dialog is built only once. showTrackPromptDialog already shows it, so the
            // isShowing check prevents a second show.
            if (trackPromptDialog == null) {
                showTrackPromptDialog();
            }
            if (!trackPromptDialog.isShowing())
                trackPromptDialog.show();
        } else if (!locationCenter.isGpsEnabled()) {// GPS没有打开，弹出GPS设置框
            showGpsDialog();
        } else if (trip == null) {// 如果是新建行程
            Intent intent = new Intent(AMapTripEditMapActivity.this,
                    TripSettingDialogActivity.class);// 设置创建行程页面
            intent.putExtra("current_trip", createDefaultTrip());// 将默认行程交给设置页面设置
            // Request code 50 is handled in onActivityResult, which starts the service only when
            // trip_state comes back true.
            startActivityForResult(intent, 50);
        } else {// 行程已创建，恢复记录
            Intent intent = new Intent();
            intent.setClass(AMapTripEditMapActivity.this,
                    StrackService.class);
            intent.putExtra("mode", mode);// 模式为当前设置的模式
            startService(intent);// 启动记录服务
        }
    }

    /**
     * 新建一个默认行程
     */
    public Trip createDefaultTrip() {
        Trip trip = new Trip();
        if (currentLatLng != null) {
            double latitude = currentLatLng.latitude, longitude = currentLatLng.longitude;
            // Start and end are both set to the current point in map coordinates, unconverted.
            trip.startLatitude = latitude;
            trip.startLongitude = longitude;
            trip.endLatitude = latitude;
            trip.endLongitude = longitude;
            // The trip table and the server take the start point from latitude and longitude, as
            // earth coordinates of the converted point shown on the map.
            LatLng earth = GCJ2WGS.toWgs(latitude, longitude);
            trip.latitude = earth.latitude;
            trip.longitude = earth.longitude;
        } else {
            // With no location seen yet, all six coordinate fields get the same 2000.0 value.
            trip.startLatitude = 2000.0;
            trip.startLongitude = 2000.0;
            trip.endLatitude = 2000.0;
            trip.endLongitude = 2000.0;
            trip.latitude = 2000.0;
            trip.longitude = 2000.0;
        }
        return trip;
    }

    /**
     * 显示GPS设置框
     */
    public void showGpsDialog() {
        // The dialog and its listener are built once and reused. setContentView follows show so
        // that the custom layout replaces the content the AlertDialog sets up when it is first
        // shown.
        if (gpsDialog == null) {
            gpsDialog = new AlertDialog.Builder(this).create();
            View gpsDialogView = LayoutInflater.from(this).inflate(R.layout.gps_dialog, null);
            ((Button) gpsDialogView.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationCenter.openGPSSetting(AMapTripEditMapActivity.this);//打开GPS设置
                    // Set before leaving the activity, so that onResume knows to continue the
                    // start sequence.
                    waitingForGpsSettings = true;
                    gpsDialog.cancel();
                }
            });
            gpsDialog.show();
            gpsDialog.setContentView(gpsDialogView);
        }
        if (!gpsDialog.isShowing())
            gpsDialog.show();
    }

    private void showTrackPromptDialog() {
        // Builds a new dialog on every call, but openStrackService calls this only while
        // trackPromptDialog is null.
        trackPromptDialog = new AlertDialog.Builder(this).create();
        View trackPromptDialogView = LayoutInflater.from(this).inflate(R.layout.track_open_prompt_dialog, null);
        Button okButton = (Button) trackPromptDialogView.findViewById(R.id.btnOK);
        // 点击确定后的副作用：不再提示、打开记录服务
        final CheckBox removeTipCheck = (CheckBox) trackPromptDialogView.findViewById(R.id.cbRemoveTip);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box leaves the flag true, so the prompt shows again on the next user
                // start. The new value is saved only at the next savePreferences call, such as in
                // onDestroy.
                if (removeTipCheck.isChecked()) {
                    showStrackPrompt = false;
                }
                // After the dialog closes, the same GPS, new-trip and resume branches as in
                // openStrackService follow.
                trackPromptDialog.cancel();
                if (!locationCenter.isGpsEnabled()) {// 如果GPS未打开
                    showGpsDialog();// 显示GPS设置框
                } else if (trip == null) {// 如果是新建行程
                    Intent intent = new Intent(AMapTripEditMapActivity.this,
                            TripSettingDialogActivity.class);// 设置创建行程页面
                    intent.putExtra("current_trip", createDefaultTrip());// 将默认行程交给设置页面设置
                    startActivityForResult(intent, 50);
                } else {// 行程已创建，恢复记录
                    Intent intent = new Intent();
                    intent.setClass(AMapTripEditMapActivity.this,
                            StrackService.class);
                    intent.putExtra("mode", mode);// 模式为当前设置的模式
                    startService(intent);// 启动记录服务
                }
            }
        });
        trackPromptDialog.show();
        trackPromptDialog.setContentView(trackPromptDialogView);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            isEdit = intent.getBooleanExtra("is_edit", false);
            double latitude = intent.getDoubleExtra("lat", 0.0);
            double longitude = intent.getDoubleExtra("lng", 0.0);
            // A zero in either coordinate, including a missing extra, leaves initialLatLng null
            // and skips the initial zoom.
            if (latitude != 0.0 && longitude != 0.0) {
                initialLatLng = new LatLng(latitude, longitude);
            }
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // The MapView must receive onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            MapsInitializer.loadWorldGridMap(true);
            setInfoWindowClickListener();
        }
    }

    private void setInfoWindowClickListener() {
        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Every marker carries its Track through setObject in addMarkers. A track with id
                // -1 opens nothing.
                Track track = (Track)marker.getObject();
                if (track.id != -1) {
                    Intent intent = new Intent();
                    intent.setClass(AMapTripEditMapActivity.this, AMapTripAddWayPointActivity.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("id", track.id);
                    if (isEdit) {
                        intent.putExtra("isEditTrip", true);
                    }
                    // Request code 21 makes onActivityResult reload the tracks and look up the
                    // returned track id.
                    startActivityForResult(intent, 21);
                }
            }
        });
    }

    private void loadTracks() {
        if (isEdit) {
            // Edit mode shows the secondary trip and otherwise the current trip; the tracks come
            // from getTracks either way.
            trip = currentTripCenter.getSecondaryTrip();
        } else {
            trip = currentTripCenter.getCurrentTrip();
        }

        // With no trip nothing is drawn, and the tracks field keeps whatever value it had before.
        if (trip != null) {
            tracks = currentTripCenter.getTracks();
            AMapActivity.drawTrackPolyline(this, aMap, tracks);
            addMarkers(tracks);
        }
    }

    private void addMarkers(List<Track> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            // A marker is added for the first track and for any track with notes or a photo. For
            // example, tracks [start, plain, noted] give two markers, so a marker's index can
            // differ from its track's index.
            if (i == 0 || !TextUtils.isEmpty(track.notes) || !TextUtils.isEmpty(track.photo)) {
                int resId = 0;
                if (i == 0) {
                    resId = R.drawable.map_start;
                } else {
                    resId = AMapActivity.getMarkerIconRes(track);
                }
                // A zero resource id from getMarkerIconRes means that track gets no marker.
                if (resId != 0) {
                    MarkerOptions options = new MarkerOptions();
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
                    // The photo path becomes the marker title, or an empty string when there is
                    // none. getInfoWindow uses an empty title to choose the text layout over the
                    // photo badge.
                    options.icon(bitmapDescriptor).position(AMapActivity.toLatLng(track)).title(track.photo == null ? "" : track.photo)
                            .anchor(0.5f, 0.95f);
                    Marker marker = aMap.addMarker(options);
                    marker.setObject(track);
                    markers.add(marker);
                }
            }
        }
    }

    private int indexOfMarker(Marker marker) {
        for (int i = 0; i < markers.size(); i++) {
            // Markers are matched by id. A marker that is not in the list also yields 0, the same
            // index as the first marker.
            if (marker.getId().equals(markers.get(i).getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取在记录过程中路线的最新信息
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                log(Utility.formatDate(System.currentTimeMillis(), "MM-dd HH:mm:ss") + " , location changed : " );
                if ("track_updata".equals(action)) {
                    // A track update removes every overlay, including the location dot, then
                    // redraws the track and markers. The dot comes back on the next location
                    // broadcast.
                    aMap.clear();// 清除地图
                    markers.clear();
                    loadTracks();// 重新画路线和HeadPin
                }
                if ("action_location_change".equals(action)) {
                    moveToCurrentLocation();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView needs its own lifecycle calls, so each lifecycle callback here forwards to
        // it.
        mapView.onResume();
        // On return from the GPS settings screen, enabled GPS continues the start sequence;
        // otherwise mode falls back to 0.
        if (waitingForGpsSettings) {
            if (Settings.Secure.isLocationProviderEnabled(AMapTripEditMapActivity.this.getContentResolver(),
                    "gps")) {
                if (trip == null) {// 如果是新建行程
                    Intent intent = new Intent(AMapTripEditMapActivity.this,
                            TripSettingDialogActivity.class);// 设置创建行程页面
                    intent.putExtra("current_trip", createDefaultTrip());// 将默认行程交给设置页面设置
                    startActivityForResult(intent, 50);
                } else {// 行程已创建，恢复记录
                    Intent intent = new Intent();
                    intent.setClass(AMapTripEditMapActivity.this,
                            StrackService.class);
                    intent.putExtra("mode", mode);// 模式为当前设置的模式
                    startService(intent);// 启动记录服务
                }
            } else {
                mode = 0;
            }
            waitingForGpsSettings = false;
        }
        // Locating starts here and stops in onPause. Tracks are redrawn on every resume so that
        // changes made on other screens show up.
        locationCenter.startLocating();
        aMap.clear();
        markers.clear();
        loadTracks();
        if (!isEdit) {
            // Registered only outside edit mode, which matches the unregister call in onPause.
            registerTrackReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationCenter.stopLocating();
        // Each register in onResume is paired with this unregister, and both are skipped in edit
        // mode.
        if (!isEdit)
            unregisterReceiver(trackReceiver);
    }

    /**
     * 显示打开记录页面的按钮
     */
    private void showOpenTrackButton() {
        // 隐藏记录操作面板动画
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_translate_right_in);
        // The panel is hidden only when its slide ends, so it stays visible while it animates out.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                trackLayout.setVisibility(View.GONE);
                trackLayout.clearAnimation();
            }
        });
        trackLayout.startAnimation(slideAnimation);

        // 展现打开记录操作页面动画
        openTrackButton.setVisibility(View.VISIBLE);
        // The button is made visible before its animation starts, so it can slide in.
        Animation buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_translate_right_in2);
        buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        openTrackButton.startAnimation(buttonAnimation);
    }

    /**
     * 展现记录相关操作面板
     */
    private void showTrackPanel() {
        // 设置隐藏动画
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_translate_left_in);
        // The open button is hidden only after its slide-out ends.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        openTrackButton.startAnimation(slideAnimation);

        // 设置展示动画
        trackLayout.setVisibility(View.VISIBLE);
        // The panel is made visible first, so its slide-in can be seen.
        Animation buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_translate_left_in2);
        buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                trackLayout.clearAnimation();
            }
        });
        trackLayout.startAnimation(buttonAnimation);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Cleared after the map is destroyed. The code paths that use it run only before this
        // point.
        locationCenter = null;
        if (!isEdit) {
            // Outside edit mode, the mode and prompt flag are saved on exit as well as after each
            // button or switch action.
            savePreferences();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflates a new layout on each call, so content is never shared between markers.
        View view = getLayoutInflater().inflate(R.layout.infow_window, null);
        SimpleDraweeView badgeView = (SimpleDraweeView)view.findViewById(R.id.badge);
        TextView textView = (TextView)view.findViewById(R.id.title);
        Track track = (Track)marker.getObject();

        // An empty title means the marker has no photo. Text is shown if the track has notes;
        // otherwise the method returns null.
        if (TextUtils.isEmpty(marker.getTitle())) {
            if (track == null || TextUtils.isEmpty(track.notes)) {
                return null;
            }
            badgeView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            // The first marker in the list shows the trip name instead of its notes.
            if (indexOfMarker(marker) == 0) {
                textView.setText(getTripTitle());
            } else {
                textView.setText(track.notes);
            }
        } else {
            badgeView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            // sourceType 3 loads the title as a local file; any other value loads it as a URL.
            if (track.sourceType == 3) {
                FrescoManager.loadFile(marker.getTitle()).placeholder(R.drawable.photo_placeholder).into(badgeView);
            } else {
                FrescoManager.loadUrl(marker.getTitle()).placeholder(R.drawable.photo_placeholder).into(badgeView);
            }
        }
        // Runs only for the notes and photo branches, because the case with no notes has already
        // returned.
        log("note = " + track.notes + " , photo = " + marker.getTitle() + " , marker index = " + indexOfMarker(marker));
        return view;
    }

    private String getTripTitle() {
        // Falls back to the literal "-.-" when no trip is loaded.
        return trip != null ? trip.name : "-.-";
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void log(String message) {
        Logger.debug("map", "-------- " + message);
    }

    private void loadPreferences() {
        // The same private "application" file is read here and written in savePreferences.
        SharedPreferences sharedPreferences = getSharedPreferences("application", MODE_PRIVATE);
        // 读取是否需要记录服务弹出提示框标志位，用户没有勾选不再提示时返回true
        showStrackPrompt = sharedPreferences.getBoolean("strack_prompt", true);
        // 如果之前没有使用过记录服务，默认为未选择状态
        mode = sharedPreferences.getInt("mode", 0);
    }

    private void savePreferences() {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("application",
                MODE_PRIVATE).edit();
        // 记录服务弹出提示框标志位
        sharedPreferencesEditor.putBoolean("strack_prompt", showStrackPrompt);
        // 保存记录模式：骑行为2，步行为1，停止记录为0
        sharedPreferencesEditor.putInt("mode", mode);
        // commit writes synchronously, so the values are stored before the method returns.
        sharedPreferencesEditor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves mode unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 21) {// 如果是路由添加完成（路由添加页跳转传递了行程信息）
                // loadTracks refreshes the tracks field before the search for the returned id. The
                // default of -1 matches only a track whose id is -1.
                selectedTrackId = data.getLongExtra("track_id", -1);
                loadTracks();
                Track selectedTrack = null;
                for(Track track : tracks) {
                    if(track.id == selectedTrackId) {
                        selectedTrack = track;

                        break;
                    }
                }
                if(selectedTrack != null && selectedTrack.tag > 0) {
                }
            } else if (requestCode == 50) {//如果与地图页设置页面交互完成（创建行程后）
                // true means the settings screen created the trip, so the service starts with the
                // mode that was chosen before that screen opened.
                if (data.getBooleanExtra("trip_state", false)) {// 如果行程创建成功
                    Intent intent = new Intent();
                    intent.setClass(AMapTripEditMapActivity.this,
                            StrackService.class);
                    intent.putExtra("mode", mode);// 模式为当前设置的模式
                    startService(intent);// 启动记录服务
                } else {
                    mode = 0;// 行程创建不成功，将状态值为未选择
                }
            }
        }
    }

    /**
     * 注册广播接收器 应用场景: 当前行程发生改变后，重新显示数据
     */
    private void registerTrackReceiver() {
        // These action names must match the strings tested in trackReceiver.
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("track_updata");
        updateFilter.addAction("action_location_change");
        registerReceiver(trackReceiver, updateFilter);
    }

    private void moveToCurrentLocation() {
        // Without a fix, the map and currentLatLng stay unchanged.
        Location location = locationCenter.getLocation();
        if (location != null) {
            if (locationMarker != null) {
                locationMarker.remove();
                locationMarker = null;
            }

            CoordinateConverter converter  = new CoordinateConverter();
            // The raw GPS fix is converted to the map's coordinate system before the dot is
            // placed. createDefaultTrip later passes this converted point to GCJ2WGS for the
            // trip's latitude and longitude.
            LatLng latLng = converter.coord(new LatLng(
                    location.getLatitude(), location.getLongitude()))
                    .from(CoordinateConverter.CoordType.GPS).convert();
            MarkerOptions options = new MarkerOptions();
            options.anchor(0.5f, 0.5f)
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_blue_cycle));
            locationMarker = aMap.addMarker(options);
            currentLatLng = locationMarker.getPosition();
            // Centres only once, and only when no tracks are loaded or there are fewer than two.
            // For example, with 5 tracks the camera stays where the initial zoom left it.
            if (!hasCentered && (tracks == null || tracks != null && tracks.size() < 2)) {
                hasCentered = true;
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(), 16));
            }
        }
    }
}
