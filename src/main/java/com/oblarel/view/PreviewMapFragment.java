package com.oblarel.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.List;

/**
 * A still map of the current trip's route for the header of BrowseTripActivity: the track line
 * with a marker on the start and on every point with notes or a photo, fitted to the screen.
 * Gestures are off. The route is drawn again each time the fragment is shown.
 */
public class PreviewMapFragment extends Fragment {

    private MapView mapView;
    private AMap aMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_map_fragment, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView needs the lifecycle forwarded, and onCreate before getMap.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapsInitializer.loadWorldGridMap(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setAllGesturesEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (!isHidden()) {
            showTracks();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mapView != null) {
            showTracks();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * Without a current trip or tracks, the camera shows the fixed fallback point at zoom 4.
     */
    private void showTracks() {
        aMap.clear();
        CurrentTripCenter tripCenter = CurrentTripCenter.getInstance(getActivity().getApplicationContext());
        List<Track> tracks = null;
        if (tripCenter.getCurrentTrip() != null) {
            tracks = tripCenter.getTracks();
        }
        if (tracks == null || tracks.isEmpty()) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.031332, 103.798828), 4f));
            return;
        }
        AMapActivity.drawTrackPolyline(getActivity(), aMap, tracks);
        addMarkers(tracks);

        // The four extremes (north, south, west, east) bound the route.
        List<Track> extremes = BeanFactory.findTrackExtremes(tracks);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Track track : extremes) {
            boundsBuilder.include(AMapActivity.toLatLng(track));
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
    }

    private void addMarkers(List<Track> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            if (i == 0 || !TextUtils.isEmpty(track.notes) || !TextUtils.isEmpty(track.photo)) {
                int resId = i == 0 ? R.drawable.map_start : AMapActivity.getMarkerIconRes(track);
                if (resId != 0) {
                    Marker marker = aMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(resId))
                            .position(AMapActivity.toLatLng(track))
                            .anchor(0.5f, 0.95f));
                    marker.setObject(track);
                }
            }
        }
    }
}
