/*
 * Lets the user name a place and pin it on an AMap 2D map, then returns the filled place to the
 * caller. onCreate either takes the incoming place or builds a new one from the search extras. It
 * converts the start point from GPS into map coordinates and drops the marker there. Each map tap
 * goes through moveMarker, which keeps the marker and the position field in step. save checks the
 * name and position, converts position back, and hands the place back. The lifecycle overrides
 * pass each activity event on to the MapView, which needs them to run.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.utility.GCJ2WGS;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Creates a place the server does not know yet, or edits an unverified one ("net_poi"). The user
 * names it and taps its position on the map, which starts at "Latitude" / "Longitude" (GPS
 * coordinates) or at the edited place. The place comes back unverified under "net_poi", with GPS
 * coordinates and the category given as "serch_type".
 */
public class AMapAddPoiActivity extends BaseActivity {
    /**
     * Used only once, for the first camera move in onCreate.
     */
    private static final int ZOOM_LEVEL = 16;

    private MapView mapView;
    private AMap map;
    private Marker marker;
    private EditText nameEdit;
    private EditText addressEdit;
    private NetPoi poi;
    /**
     * Position of the marker in the map's own coordinates.
     */
    private LatLng position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_add_poi_activity);

        Intent intent = getIntent();
        // A non-null extra means editing: its name, address and coordinates prefill the form, and
        // save overwrites them on the same object.
        poi = intent.getParcelableExtra("net_poi");
        double latitude;
        double longitude;
        if (poi != null) {
            latitude = poi.lat;
            longitude = poi.lng;
        } else {
            // For a new place the category defaults to 0 when "serch_type" is absent, and the name
            // comes from the search keyword, which may be null.
            poi = new NetPoi();
            poi.category = intent.getIntExtra("serch_type", 0);
            poi.name = intent.getStringExtra("serch_keyword");
            latitude = intent.getDoubleExtra("Latitude", 0);
            longitude = intent.getDoubleExtra("Longitude", 0);
        }

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.add_poi_title);
        nameEdit = (EditText) findViewById(R.id.et_poi_name);
        addressEdit = (EditText) findViewById(R.id.et_poi_address);
        nameEdit.setText(poi.name);
        // Puts the cursor after the prefilled name; the null check is needed because length() on a
        // null name would throw.
        if (poi.name != null) {
            nameEdit.setSelection(poi.name.length());
        }
        addressEdit.setText(poi.address);

        mapView = (MapView) findViewById(R.id.mapView);
        // Hands the saved state to the map view; this has to happen before getMap and any marker
        // or camera call.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        // A point of exactly (0, 0) counts as no start point, as when both extras are missing and
        // getDoubleExtra returns 0. The camera then stays at the map default, and position stays
        // null until the user taps, so save refuses.
        if (latitude != 0 || longitude != 0) {
            moveMarker(new CoordinateConverter().coord(new LatLng(latitude, longitude))
                    .from(CoordinateConverter.CoordType.GPS).convert());
            // position was just set by moveMarker, so the camera centers on the new marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM_LEVEL));
        }
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapped points are already in map coordinates, so they are stored unconverted.
                moveMarker(latLng);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // No result is set here, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
        findViewById(R.id.btn_add_poi_save).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                save();
            }
        });
    }

    /**
     * Creates the marker on the first call and only moves it afterwards, so at most one marker
     * exists. The anchor (0.5, 1.0) places the bottom center of the pin on the point.
     */
    private void moveMarker(LatLng latLng) {
        position = latLng;
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 1.0f));
        } else {
            marker.setPosition(latLng);
        }
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            Utility.showToast(this, R.string.add_poi_name_empty);
            return;
        }
        if (position == null) {
            Utility.showToast(this, R.string.add_poi_position_empty);
            return;
        }
        // Converting position back makes the returned lat and lng the same kind of coordinates
        // onCreate read in.
        LatLng wgs = GCJ2WGS.toWgs(position.latitude, position.longitude);
        poi.name = name;
        poi.address = addressEdit.getText().toString().trim();
        poi.lat = wgs.latitude;
        poi.lng = wgs.longitude;
        // Every saved place comes back unverified, an edited verified place included.
        poi.verified = false;
        Intent data = new Intent();
        data.putExtra("net_poi", poi);
        setResult(RESULT_OK, data);
        finish();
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
