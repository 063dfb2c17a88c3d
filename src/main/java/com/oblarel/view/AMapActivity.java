/*
 * Shows a trip's track on an AMap 2D map and plays it back stop by stop. Points come from the
 * local current trip or from a network request; both end in eventListener, which posts handler
 * messages that draw the line and markers and then fit the camera to four extreme points. Markers
 * exist for the start, the end and points with notes or photos, and playIndex, selectedMarker and
 * highlightMarker hold the current stop. Playback chains playFrom, moveBetween, a delayed
 * PlayRunnable and animateSegment, whose animator end callback calls playFrom for the next stop
 * until the last marker.
 */
package com.oblarel.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Logger;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.CircleImageView;
import com.oblarel.view.support.AMapBitmapUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class AMapActivity extends BaseActivity implements View.OnClickListener,
        AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener {
    private MapView mapView;
    private AMap aMap;
    private Button backButton, previousButton, playButton, nextButton;
    private long tripId;
    private NetTrackManager netTrackManager;
    private boolean endPoint;

    private boolean browseLocal;

    private View infoWindowView;
    private SimpleDraweeView badgeView;
    private TextView titleView;
    private LatLngBounds bounds;
    /**
     * Handler message codes: tracks are shown first, then the bounds are fitted once the markers
     * are on the map.
     */
    private final int msgShowTracks = 1;
    private final int msgFitBounds = 2;
    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper;
     * drawing, fitting and every playback delay run through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgShowTracks:
                    logMessage("tracks size = " + tracks.size()
                            + " , screen width = " + DisplayUtils.getScreenWidth(AMapActivity.this)
                            + " , height = " + DisplayUtils.getScreenHeight(AMapActivity.this));
                    drawTrackPolyline(AMapActivity.this, aMap, tracks);
                    addTrackMarkers(tracks);
                    if (tracks.size() == 1) {
                        nextButton.setEnabled(false);
                    }
                    // Fitting is posted as a separate message rather than done inline, so it runs
                    // on a later pass of the message loop, after the polyline and markers are
                    // added.
                    handler.sendEmptyMessageDelayed(msgFitBounds, 0);
                    break;
                case msgFitBounds:

                    // With no extremes, as when a local trip has no current trip, the camera is
                    // left where it is.
                    if (tracks == null || simplifiedTracks == null || simplifiedTracks.size() <= 0) {
                        break;
                    }
                    // The first four extremes are read as left, top, right and bottom, in that
                    // order, so the list needs at least four entries here.
                    Track leftTrack = simplifiedTracks.get(0);
                    Track topTrack = simplifiedTracks.get(1);
                    Track rightTrack = simplifiedTracks.get(2);
                    Track bottomTrack = simplifiedTracks.get(3);
                    bounds = new LatLngBounds.Builder()
                            .include(toLatLng(leftTrack))
                            .include(toLatLng(topTrack))
                            .include(toLatLng(rightTrack))
                            .include(toLatLng(bottomTrack))
                            .build();
                    // A padding of 100 pixels keeps the edge points away from the screen border.
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    Projection projection = aMap.getProjection();

                    Point leftPoint = projection.toScreenLocation(toLatLng(leftTrack));
                    Point topPoint = projection.toScreenLocation(toLatLng(topTrack));
                    Point rightPoint = projection.toScreenLocation(toLatLng(rightTrack));
                    Point bottomPoint = projection.toScreenLocation(toLatLng(bottomTrack));
                    // The spread is measured in screen pixels: deltaY between the left and top
                    // points, deltaX between the right and bottom points.
                    double deltaY = Math.abs(leftPoint.y - topPoint.y);
                    double deltaX = Math.abs(rightPoint.x - bottomPoint.x);
                    logMessage("deltaX = " + deltaX + " , deltaY = " + deltaY);
                    // 当轨迹的上下距离大于屏幕高度或左右距离大于屏幕宽度时，居中出发地
                    if (deltaY > DisplayUtils.getScreenHeight(AMapActivity.this)
                            || deltaX > DisplayUtils.getScreenWidth(AMapActivity.this)) {
                        // The start point is shown at the map's maximum zoom level.
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(tracks
                                .get(0)), aMap.getMaxZoomLevel()));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stop markers in track order; index 0 is the start. playIndex, the navigation buttons and
     * playback all index into this list.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Index into markers of the current stop; it advances when a segment animation ends and is set
     * by clicks and by playTrip.
     */
    private int playIndex;
    /**
     * The stop marker shown as selected. highlightMarker is an extra marker drawn over it with the
     * same bitmap, and its track opens the detail screen.
     */
    private Marker selectedMarker;
    private PlayRunnable playRunnable;
    private Marker highlightMarker;

    /**
     * The extra keys written here are the ones onCreate, getTripName and getAvatarUrl read back;
     * end decides whether the last point gets the endpoint icon.
     */
    public static void launch(Context context, boolean browseLocal, boolean end, String tripName, long tripId, String avatarUrl) {
        Intent intent = new Intent();
        intent.setClass(context, AMapActivity.class);
        intent.putExtra("trip_name", tripName);
        intent.putExtra("is_brose_local", browseLocal);
        intent.putExtra("end", end);
        intent.putExtra("trip_id", tripId);
        intent.putExtra("avatar", avatarUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amap);
        // Missing extras fall back to trip id 0, an end marker and network loading.
        tripId = getIntent().getLongExtra("trip_id", 0);
        endPoint = getIntent().getBooleanExtra("end", true);
        browseLocal = getIntent().getBooleanExtra("is_brose_local", false);
        mapView = (MapView) findViewById(R.id.map);
        backButton = (Button) findViewById(R.id.btnBack);
        previousButton = (Button) findViewById(R.id.btnPrevious);
        playButton = (Button) findViewById(R.id.btnPaly);
        nextButton = (Button) findViewById(R.id.btnNext);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The MapView needs each activity lifecycle call forwarded, starting here, before its map
        // is used; the overrides below forward resume, pause, save and destroy.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            MapsInitializer.loadWorldGridMap(true);
            aMap.setOnMarkerClickListener(this);
            aMap.setInfoWindowAdapter(this);
            aMap.setOnMapClickListener(this);
            aMap.setOnInfoWindowClickListener(this);
        }

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                finish();
            }
        });
        // The avatar is requested before the tracks arrive because every selected-marker bitmap
        // draws it.
        loadAvatar();
        if (browseLocal) {
            // Local browsing calls the listener directly with a success code and no body, so the
            // same track handling runs without a request.
            eventListener.onReturnValues(null, 1, 200);
        } else {
            netTrackManager = new NetTrackManager(this);
            netTrackManager.getTrackPoints(tripId, 1, eventListener);
        }
        logMessage("Trip Name = " + getTripName());
        // Drawing is posted to the handler and runs only after onCreate returns, so these views
        // exist before any info window is requested, even for local trips.
        initInfoWindow();
    }

    /**
     * A missing URL and a failed fetch both fall back to the bundled avatar. The fetched bitmap
     * arrives later through the listener, so marker bitmaps built before then use whatever
     * avatarBitmap holds at that moment.
     */
    private void loadAvatar() {
        if (TextUtils.isEmpty(getAvatarUrl())) {
            avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
        } else {
            FrescoManager
                    .loadUrl(getAvatarUrl())
                    .fetchBitmap(this, new ImageResponseListener() {

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            avatarBitmap = bitmap;
                        }

                        @Override
                        public void onFailure() {
                            avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
                        }
                    });
        }
    }

    private String getAvatarUrl() {
        return getIntent().getStringExtra("avatar");
    }

    /**
     * Track points in order; the list is replaced, not appended to, when results arrive.
     */
    List<Track> tracks = new ArrayList<Track>();

    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int what) {

        }

        @Override
        public void onReturnValues(String retMsg, int reqCode, int retCode) {
            // Only code 200 is handled; any other code draws nothing.
            if (retCode == 200) {
                if (browseLocal) {
                    CurrentTripCenter currentTripCenter = CurrentTripCenter
                            .getInstance(getApplicationContext());
                    // Without a current trip, tracks and extremes stay empty; the drawing message
                    // still runs but adds no markers and skips fitting.
                    if (currentTripCenter.getCurrentTrip() != null) {
                        tracks = currentTripCenter.getTracks();
                        simplifiedTracks = BeanFactory.findTrackExtremes(tracks);
                    }
                } else {
                    // The network path parses the points from the response text and passes
                    // simplifiedTracks along with it for the extremes.
                    tracks = BeanFactory.parseTrackPointsWithExtremes(retMsg, simplifiedTracks);
                }
                handler.sendEmptyMessage(msgShowTracks);
            }
        }

        @Override
        public void onReturnBytes(byte[] data, int reqCode, int retCode) {

        }
    };

    /**
     * Extreme points used for camera fitting, read as left, top, right and bottom.
     */
    List<Track> simplifiedTracks = new ArrayList<Track>();
    /**
     * Animator for the current segment; a new one is made for each segment, and stopPlayback
     * cancels it.
     */
    ObjectAnimator moveAnimator = null;
    Bitmap avatarBitmap;
    /**
     * playing is true while a stop is shown or a segment is moving. animationCancelled lets the
     * animator's end callback tell a cancel from a normal finish.
     */
    boolean playing, animationCancelled;

    /**
     * Joins every track point in list order into one polyline of width 5; an empty list adds an
     * empty polyline.
     */
    public static void drawTrackPolyline(Context context, AMap aMap, List<Track> tracks) {
        PolylineOptions poLineOptions = new PolylineOptions();
        for (int index = 0; index < tracks.size(); index++) {
            poLineOptions.add(toLatLng(tracks.get(index)));
        }
        aMap.addPolyline(poLineOptions.color(context.getResources().getColor(
                R.color.color_4abdcc)).width(5.0f));
    }

    /**
     * Adds a marker for the first and last points and for each point with notes or a photo. For
     * example, five points where only the third has a photo give three markers, at indexes 0, 2
     * and 4. The photo path becomes the marker title, which getInfoWindow uses to choose between
     * badge and text, and the first marker is then selected.
     */
    private void addTrackMarkers(List<Track> tracks) {
        if (tracks.isEmpty()) {
            return;
        }
        logMessage("" + tracks.get(0));
        for (int index = 0; index < tracks.size(); index++) {
            Track track = tracks.get(index);
            if (index == 0 || index == tracks.size() - 1
                    || !TextUtils.isEmpty(track.notes)
                    || !TextUtils.isEmpty(track.photo)) {
                int markerIcon = 0;
                if (index == 0) {
                    markerIcon = R.drawable.map_start;
                } else if (index == tracks.size() - 1 && endPoint) {
                    markerIcon = R.drawable.map_endpoint;
                } else {
                    markerIcon = getMarkerIconRes(track);
                }
                if (markerIcon != 0) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions
                            .icon(
                                    BitmapDescriptorFactory.fromResource(markerIcon))
                            .position(toLatLng(track))
                            .title(TextUtils.isEmpty(track.photo) ? "" : track.photo)
                            .anchor(0.5f, 0.95f);
                    Marker marker = aMap.addMarker(markerOptions);
                    // The track is kept on the marker so that icon resets, info windows and the
                    // detail screen can read it.
                    marker.setObject(track);
                    markers.add(marker);
                }
            }
        }
        if (!markers.isEmpty()) {
            logMessage(" ============ Markers count = " + markers.size());
            selectMarker(true, markers.get(0));
        }
    }

    /**
     * A category icon is used only when a point has both a network POI and a photo; categories 5,
     * 6, 10 and 11 have their own icons, and any other value gets the generic one. Without both, a
     * photo point gets the photo icon and a note-only point the text icon, so this never returns
     * 0.
     */
    public static int getMarkerIconRes(Track track) {
        int markerIcon = 0;
        if (track.netPoi != null && !TextUtils.isEmpty(track.photo)) {
            switch (track.netPoi.category) {
                case 5:
                    markerIcon = R.drawable.im_poi_category_map_restaurant;
                    break;
                case 6:
                    markerIcon = R.drawable.im_poi_category_map_shoping;
                    break;
                case 10:
                    markerIcon = R.drawable.im_poi_category_map_hotel;
                    break;
                case 11:
                    markerIcon = R.drawable.im_poi_category_map_attraction;
                    break;
                default:
                    markerIcon = R.drawable.im_poi_category_map_na;
                    break;
            }
        } else {
            markerIcon = TextUtils.isEmpty(track.photo) ? R.drawable.map_text
                    : R.drawable.map_photo;
        }
        return markerIcon;
    }

    /**
     * Inflates the marker-with-avatar layout, sets the given icon and the current avatar, and
     * renders the view to a bitmap; the parent supplies only layout parameters, since the view is
     * not added to it.
     */
    private Bitmap createMarkerBitmap(int markerIcon) {
        ViewGroup root = (ViewGroup) findViewById(R.id.layout_map_parent);

        View headPhoto = this.getLayoutInflater().inflate(
                R.layout.map_marker_with_head, root, false);
        ((ImageView) headPhoto.findViewById(R.id.map_marker))
                .setImageResource(markerIcon);
        ((CircleImageView) headPhoto.findViewById(R.id.ivAvatar)).setImageBitmap(avatarBitmap);
        return AMapBitmapUtil.fromView(headPhoto);
    }

    /**
     * Every map position on this screen comes from the track's marsLatitude and marsLongitude
     * fields.
     */
    public static LatLng toLatLng(Track track) {
        return new LatLng(track.marsLatitude, track.marsLongitude);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground, and the button goes back to play.
        if (playing) {
            stopPlayback();
            updatePlayButton();
        }
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending drawing messages, the 3 second stop delay and the single-marker reset, so
        // none of them touch the map after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
    }

    private void logMessage(String msg) {
        Logger.debug("map", "-------- " + msg);
    }

    private String getTripName() {
        String tripName = getIntent().getStringExtra("trip_name");
        return TextUtils.isEmpty(tripName) ? "" : tripName;
    }

    private void initInfoWindow() {
        // One view is inflated here and reused for every marker's info window; getInfoWindow
        // refills it each time.
        infoWindowView = getLayoutInflater().inflate(R.layout.infow_window, null);
        badgeView = (SimpleDraweeView) infoWindowView.findViewById(R.id.badge);
        titleView = (TextView) infoWindowView.findViewById(R.id.title);
    }

    /**
     * Fills the one shared info window view. A marker with an empty title shows the title view;
     * otherwise it shows the badge image.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Track track = (Track) marker.getObject();
        if (TextUtils.isEmpty(marker.getTitle())) {
            badgeView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(track.notes)) {
                // While playIndex is 0, the window shows the trip-begin text with the trip name
                // instead of the point's note.
                if (playIndex == 0) {
                    titleView.setText(getString(R.string.trip_is_begin, getTripName()));
                } else {
                    titleView.setText(track.notes);
                }
            } else {
                if (playIndex == 0) {
                    titleView.setText(getString(R.string.trip_is_begin, getTripName()));
                }
            }
        } else {
            badgeView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            if (browseLocal) {
                FrescoManager
                        .loadFile(marker.getTitle())
                        .placeholder(R.drawable.photo_placeholder)
                        .into(badgeView);
            } else {
                // With more than 160 markers, the badge is decoded at 75 by 50 dp instead of 150
                // by 100 dp.
                boolean smallSize = markers.size() > 160;
                FrescoManager
                        .loadUrl(marker.getTitle())
                        .placeholder(R.drawable.photo_placeholder)
                        .resize(true)
                        .resize(DisplayUtils.dpToPx(this, smallSize ? 75.0f : 150.0f), DisplayUtils.dpToPx(this, smallSize ? 50.0f : 100.0f))
                        .into(badgeView);
            }
        }
        logMessage("note = " + track.notes + " , photo = " + marker.getTitle()
                + " , marker index = " + indexOfMarker(marker));
        // Because getInfoWindow returns a view, that view replaces the whole window frame, and
        // getInfoContents is not used.
        return infoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap on the highlight overlay is redirected to the stop marker under it, since only
        // stop markers are in the markers list.
        if (highlightMarker != null && selectedMarker != null
                && marker.getId().equals(highlightMarker.getId())) {
            marker = selectedMarker;
        }
        // Any running playback stops before the selection moves.
        stopPlayback();
        clearSelection();
        navigateToMarker(marker);
        // playIndex follows the newly selected marker, so next, previous and play continue from
        // it.
        playIndex = indexOfMarker(selectedMarker);
        // Returning false keeps the map's default marker click handling.
        return false;
    }

    /**
     * Compares marker ids rather than references. When nothing matches, it returns 0, the first
     * marker.
     */
    private int indexOfMarker(Marker marker) {
        for (int i = 0; i < markers.size(); i++) {
            if (marker.getId().equals(markers.get(i).getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Restores the plain icon on the selected marker and removes the overlay added by
     * selectMarker.
     */
    private void clearSelection() {
        if (selectedMarker != null) {
            logMessage("clear last mark " + selectedMarker.getTitle());
            resetMarkerIcon(selectedMarker);
        }
        if (highlightMarker != null) {
            highlightMarker.remove();
        }
    }

    /**
     * Rebuilds the plain icon with the avatar from the track's note, photo or category type, and
     * hides the marker's info window.
     */
    private void resetMarkerIcon(Marker marker) {
        marker.setIcon(BitmapDescriptorFactory
                .fromBitmap(createMarkerBitmap(getMarkerIconRes((Track) marker
                        .getObject()))));
        marker.hideInfoWindow();
    }

    /**
     * Gives the marker the start, endpoint or type icon with the avatar, and adds a second marker
     * with the same bitmap, title and track on top as highlightMarker. The start and end checks
     * compare references with the ends of markers, so markers must not be empty. Callers clear the
     * previous selection first, or its overlay stays on the map.
     */
    private void selectMarker(boolean focused, Marker marker) {
        selectedMarker = marker;
        Bitmap bitmap = null;
        if (marker == markers.get(0)) {
            bitmap = createMarkerBitmap(R.drawable.map_start);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else if (marker == markers.get(markers.size() - 1) && endPoint) {
            bitmap = createMarkerBitmap(R.drawable.map_endpoint);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            bitmap = createMarkerBitmap(getMarkerIconRes((Track) marker
                    .getObject()));
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        highlightMarker = aMap
                .addMarker(new MarkerOptions()
                        .position(marker.getPosition())
                        .anchor(0.5f, 0.95f).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .title(marker.getTitle()));
        if (selectedMarker.getObject() != null) {
            highlightMarker.setObject(selectedMarker.getObject());
        }
    }

    /**
     * Clears the old selection, enables previous unless the marker is first and next unless it is
     * last, then selects it; with three markers, index 2 enables previous and disables next.
     */
    private void updateNavigation(Marker marker) {
        clearSelection();
        previousButton.setEnabled(indexOfMarker(marker) != 0);
        nextButton.setEnabled(indexOfMarker(marker) != markers.size() - 1);
        selectMarker(true, marker);
    }

    private void navigateToMarker(Marker marker) {
        updateNavigation(marker);
    }

    @Override
    public void onMapClick(LatLng latlng) {
        logMessage("on map clicked " + latlng);
        // During playback, a map tap leaves the info windows showing.
        if (!playing) {
            if (selectedMarker != null) {
                selectedMarker.hideInfoWindow();
            }
            if (highlightMarker != null) {
                highlightMarker.hideInfoWindow();
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A running segment animation is stopped before the detail screen opens.
        if (moveAnimator != null && moveAnimator.isRunning()) {
            stopPlayback();
        }
        Intent intent = new Intent();
        if (browseLocal) {
            intent.setClass(this, PreviewTripActivity.class);
            // The track comes from highlightMarker, not from the tapped marker. Local trips pass
            // the track's id as a long and network trips pass its netTrackId, both under trackId.
            intent.putExtra("trackId", (long) ((Track) highlightMarker.getObject()).id);
        } else {
            intent.setClass(this, BrowseTripActivity.class);
            intent.putExtra("trackId", ((Track) highlightMarker.getObject()).netTrackId);
        }
        intent.putExtra("tripId", tripId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btnNext:
                // Nothing happens at the last marker, and the early return also skips refreshing
                // the play button.
                if (playIndex < markers.size() - 1) {
                    logMessage("click next");
                    clearSelection();
                    // The target index is taken before stopPlayback because cancelling a running
                    // animator runs its end callback, which increments playIndex; assigning
                    // nextIndex afterwards discards that increment.
                    int nextIndex = playIndex + 1;
                    stopPlayback();
                    playIndex = nextIndex;
                    logMessage("btnNext playIndex++ = " + playIndex);
                    if (playIndex < markers.size()) {
                        aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(playIndex)
                                .getPosition()), 500, null);
                        logMessage("showMarkerPhoto playIndex = " + playIndex);
                        updateNavigation(markers.get(playIndex));
                        markers.get(playIndex).showInfoWindow();
                    }
                } else {
                    return;
                }
                break;
            case R.id.btnPaly:
                // The button toggles: a second press stops playback at the current stop.
                if (playing) {
                    stopPlayback();
                } else {
                    clearSelection();
                    playTrip();
                }
                break;
            case R.id.btnPrevious:
                logMessage("click previous");
                clearSelection();
                playIndex--;
                stopPlayback();
                aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(playIndex)
                        .getPosition()), 500, null);
                updateNavigation(markers.get(playIndex));
                markers.get(playIndex).showInfoWindow();
                break;
        }
        // Runs after every button press except next at the last marker, so the icon matches
        // playing.
        updatePlayButton();
    }

    /**
     * Starting at the last marker restarts from the first. A single marker cannot move, so it is
     * shown for 3 seconds with playing set, then reset.
     */
    private void playTrip() {
        if (markers == null || markers.isEmpty()) {
            return;
        }
        if (playIndex == markers.size() - 1) {
            playIndex = 0;
            if (markers.size() == 1) {
                aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(0)
                        .getPosition()));
                markers.get(0).showInfoWindow();
                nextButton.setEnabled(false);
                selectMarker(true, markers.get(0));
                previousButton.setEnabled(false);
                playing = true;
                updatePlayButton();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        playing = false;
                        updatePlayButton();
                        markers.get(0).hideInfoWindow();
                        aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(0)
                                .getPosition()));
                    }
                }, 3000);
                return;
            }
        }
        playFrom(markers, playIndex);
    }

    /**
     * Removes a pending stop delay and cancels a moving segment. Cancelling fires the animator's
     * cancel and then its end callback, so the avatar marker is removed and playIndex advances by
     * one without playback continuing.
     */
    private void stopPlayback() {
        if (playRunnable != null) {
            handler.removeCallbacks(playRunnable);
        }
        if (moveAnimator != null && playing) {
            moveAnimator.cancel();
        }
        playing = false;
    }

    private void updatePlayButton() {
        if (playing) {
            playButton.setBackgroundResource(R.drawable.btn_pause);
        } else {
            playButton.setBackgroundResource(R.drawable.btn_play);
        }
    }

    /**
     * One step of playback. At the last marker it ends, selects that marker and shows its window;
     * selectedMarker must already be set, since its window is hidden first. Otherwise it sets
     * playing, pans to the marker over 350 ms and hands the segment to moveBetween;
     * animateSegment's end callback calls this again with the next index.
     */
    private void playFrom(List<Marker> markers, int index) {
        Log.e("map", "play trip index = " + index);
        if (index == markers.size() - 1) {
            playing = false;
            updatePlayButton();
            nextButton.setEnabled(false);
            previousButton.setEnabled(true);
            selectedMarker.hideInfoWindow();
            selectMarker(true, markers.get(index));
            playIndex = index;
            markers.get(index).showInfoWindow();
            return;
        } else {
            playing = true;
        }
        if (index < markers.size()) {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(index)
                    .getPosition()), 350, null);
        }
        if (index < markers.size() - 1) {
            moveBetween(markers.get(index), markers.get(index + 1));
        }
    }

    /**
     * Fits the camera to the given points with 200 pixels of padding over 800 ms, then reports to
     * callback.
     */
    private void animateToBounds(AMap.CancelableCallback callback, LatLng... latlngs) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latlng : latlngs) {
            builder.include(latlng);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder
                .build(), 200), 800, callback);
    }

    /**
     * Runs after a stop's 3 second pause: restores the stop marker's plain icon, puts a round
     * avatar marker at its position and starts moving that marker toward the next stop.
     */
    class PlayRunnable implements Runnable {
        Marker currentMarker, nextMarker;

        public PlayRunnable(Marker currentMarker, Marker nextMarker) {
            this.currentMarker = currentMarker;
            this.nextMarker = nextMarker;
        }

        @Override
        public void run() {
            resetMarkerIcon(currentMarker);
            View headPhoto = AMapActivity.this.getLayoutInflater().inflate(R.layout.map_head_photo,
                    null);
            ((CircleImageView) headPhoto.findViewById(R.id.ivAvatar)).setImageBitmap(avatarBitmap);
            Marker marker = aMap.addMarker(new MarkerOptions().position(currentMarker.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(AMapBitmapUtil
                            .fromView(headPhoto))).anchor(0.5f, 0.5f));
            marker.setObject(currentMarker.getObject());
            // Clearing after the moving marker is added removes the highlight overlay, so only the
            // avatar marker is seen moving.
            clearSelection();
            animateSegment(marker, currentMarker.getPosition(), nextMarker.getPosition());
        }

    }

    /**
     * Straight-line distance in screen pixels under the current projection, so the same two points
     * give a larger value at higher zoom.
     */
    private double distance(LatLng from, LatLng to) {
        Projection projection = aMap.getProjection();
        Point fromPoint = projection.toScreenLocation(from);
        Point toPoint = projection.toScreenLocation(to);
        return Math.sqrt(Math.abs(toPoint.x - fromPoint.x)
                * Math.abs(toPoint.x - fromPoint.x)
                + Math.abs(toPoint.y - fromPoint.y)
                * Math.abs(toPoint.y - fromPoint.y));
    }

    /**
     * Only latitude is animated, and longitude follows the fraction of latitude covered, or the
     * animation's progress when both latitudes match. For
     * example, from (30, 120) to (31, 122), latitude 30.25 is a fraction of 0.25, giving longitude
     * 120.5.
     */
    private void animateSegment(final Marker marker, final LatLng from, final LatLng to) {
        final double latDelta = to.latitude - from.latitude;
        final double lngDelta = to.longitude - from.longitude;
        // The animated values are the two latitudes, which the update listener reads to place the
        // moving marker.
        moveAnimator = ObjectAnimator.ofFloat(from, "latitude", new float[]{(float) from.latitude,
                (float) to.latitude});
        // Before moving, the camera fits the current and next stops, and the animator starts only
        // when that camera move finishes.
        if (playIndex < markers.size() - 1) {
            animateToBounds(new AMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    // If playback stopped while the camera moved, the moving marker is removed and
                    // the segment never starts.
                    if (!playing) {
                        marker.remove();
                        return;
                    }
                    double velocity = DisplayUtils.getScreenWidth(AMapActivity.this) / 4; // 移动速度为每秒四分之一屏宽
                    // The cap is in seconds: the time to cross one screen height at this speed. On
                    // a 1080 by 1920 screen the speed is 270 per second and the cap is about 7.1
                    // s, so a 540 pixel segment takes 2000 ms and a 3000 pixel one is capped near
                    // 7111 ms.
                    double maxVelocity = DisplayUtils.getScreenHeight(AMapActivity.this) / velocity;
                    logMessage("velocity = " + velocity);
                    double xSeconds = distance(from, to) / velocity;
                    double seconds = Math.min(xSeconds, maxVelocity);
                    moveAnimator.setDuration((int) (seconds * 1000));
                    moveAnimator.start();
                }

                @Override
                public void onCancel() {

                }
            }, markers.get(playIndex).getPosition(), markers.get(playIndex + 1).getPosition());
        } else {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(markers.get(playIndex)
                    .getPosition()));
        }
        // 按纬度进度线性插值经度
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float latitude = (Float) animation.getAnimatedValue();
                double longitude = (latDelta == 0 ? animation.getAnimatedFraction()
                        : Math.abs((latitude - from.latitude) / latDelta))
                        * lngDelta + from.longitude;
                marker.setPosition(new LatLng(latitude, longitude));
            }
        });

        moveAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // Reset at each start so that a cancel of an earlier segment does not block this
                // one.
                animationCancelled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            // The moving marker is removed and playIndex advanced on every end, including after a
            // cancel; only a normal finish continues to the next stop. Nothing happens once the
            // activity is finishing.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!AMapActivity.this.isFinishing()) {
                    marker.remove();
                    logMessage("onAnimationEnd");
                    playIndex++;
                    if (!animationCancelled) {
                        playFrom(markers, playIndex);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationCancelled = true;
                logMessage("onAnimationCancel");
            }
        });
    }

    /**
     * Selects the current stop and shows its window, then waits 3 seconds before PlayRunnable
     * starts the move; stopPlayback removes this pending runnable.
     */
    private void moveBetween(Marker currentMarker, Marker nextMarker) {
        updateNavigation(currentMarker);
        currentMarker.showInfoWindow();
        playRunnable = new PlayRunnable(currentMarker, nextMarker);
        handler.postDelayed(playRunnable, 3000);
    }
}
