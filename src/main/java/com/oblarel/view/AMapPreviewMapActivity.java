/*
 * Shows a static, non-interactive map preview of the current trip's tracks. On creation the
 * MapView is tied to the activity lifecycle, zoom controls and gestures are switched off, and
 * showTracks runs once. showTracks takes the track list from CurrentTripCenter and fits the camera
 * to the extreme tracks returned by BeanFactory.findTrackExtremes. It then hands the list to
 * AMapActivity to draw the route polyline, and addMarkers pins the start and each annotated track.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AMapPreviewMapActivity extends BaseActivity {
    private MapView mapView;
    private AMap aMap;

    /**
     * Holds every marker added by addMarkers, each carrying its Track as the marker object.
     */
    private List<Marker> markers = new ArrayList<Marker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_preview_map_activity);
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must get each lifecycle callback from the activity, starting with this
        // onCreate before getMap is called; the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapsInitializer.loadWorldGridMap(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // With all gestures off the user cannot pan or zoom, so the camera position set in
        // showTracks is the final view.
        aMap.getUiSettings().setAllGesturesEnabled(false);
        showTracks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    public void showTracks() {
        // Starts as an empty list so that, when there is no current trip, the empty-list branch
        // below runs and nothing is drawn.
        ArrayList<Track> tracks = new ArrayList<Track>();
        CurrentTripCenter currentTripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        if (currentTripCenter .getCurrentTrip() != null) {
            tracks = (ArrayList<Track>) currentTripCenter .getTracks();
        }
        List<Track> extremeTracks = BeanFactory.findTrackExtremes(tracks);
        // The camera fit reads entries 0 to 3 of the list returned by findTrackExtremes and includes
        // each in the bounds.
        if (tracks != null && extremeTracks != null && extremeTracks.size() > 0) {
            Track northTrack = extremeTracks.get(0);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            Track southTrack = extremeTracks.get(1);
            boundsBuilder.include(AMapActivity.toLatLng(northTrack));
            boundsBuilder.include(AMapActivity.toLatLng(southTrack));

            Track westTrack = extremeTracks.get(2);
            boundsBuilder.include(AMapActivity.toLatLng(westTrack));

            Track eastTrack = extremeTracks.get(3);
            boundsBuilder.include(AMapActivity.toLatLng(eastTrack));

            LatLngBounds bounds = boundsBuilder.build();

            // The 50 is the padding in pixels kept between the fitted bounds and the edge of the
            // map.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }
        // With no tracks the camera moves to a fixed centre at zoom 4, and the method returns
        // before drawing a polyline or markers.
        if (tracks.isEmpty()) {
            LatLng chinaLatLng = new LatLng(36.031332, 103.798828);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(chinaLatLng, 4f));
            return;
        }
        AMapActivity.drawTrackPolyline(this, aMap, tracks);
        addMarkers(tracks);
    }

    private void addMarkers(List<Track> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            // Index 0 always gets a marker as the start point; later tracks get one only when they
            // carry notes or a photo.
            if (i == 0 || !TextUtils.isEmpty(track.notes) || !TextUtils.isEmpty(track.photo)) {
                int resId = 0;
                if (i == 0) {
                    resId = R.drawable.map_start;
                } else {
                    resId = AMapActivity.getMarkerIconRes(track);
                }

                // A resource id of zero means no icon applies, so that track gets no marker.
                if (resId != 0) {
                    MarkerOptions options = new MarkerOptions();
                    // Anchor (0.5, 0.95) puts the icon's horizontal centre, near its bottom edge,
                    // on the position, so the tip of the pin marks the point.
                    options.icon(BitmapDescriptorFactory.fromResource(resId)).position(AMapActivity.toLatLng(track)).title("" + track.photo).anchor(0.5f, 0.95f);
                    Marker marker = aMap.addMarker(options);
                    marker.setObject(track);
                    markers.add(marker);
                }
            }
        }
    }
}
