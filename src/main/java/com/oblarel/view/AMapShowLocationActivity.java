/*
 * Shows one place on a map, taking its data from the launching Intent. The screen title is set to
 * the city name, and a pin is dropped with the camera animated to zoom 15 at the coordinates from
 * the marslat and marslng extras. onCreate reads the extras first because initViews builds the
 * title and LatLng values from them. It then binds listeners that either close the screen or go to
 * the home page, and the MapView gets each activity lifecycle callback in turn.
 */
package com.oblarel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class AMapShowLocationActivity extends BaseActivity {

    private MapView mapView;
    private AMap aMap;

    private ImageButton backButton;
    private ImageButton homeButton;
    private TextView titleView;

    private String cityName;
    private double lat, lng, marsLat, marsLng;
    private String country;

    private LatLng location;
    private LatLng marsLocation;

    private Bitmap pinBitmap;

    private AMapShowLocationActivity activity;
    private Button streetButton;
    private Button satelliteButton;

    /**
     * Zoom level used when the camera is centred on the pin.
     */
    private final int zoomLevel = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_show_location_activity);
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapsInitializer.loadWorldGridMap(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        readExtras();
        initViews();
        bindClickListeners();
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

    private void readExtras() {
        Intent intent = getIntent();
        cityName = intent.getStringExtra("cities");
        // Each coordinate falls back to 2000 when its extra is missing, and nothing in this class
        // checks for that value.
        lat = intent.getDoubleExtra("lat", 2000);
        lng = intent.getDoubleExtra("lng", 2000);
        marsLat = intent.getDoubleExtra("marslat", 2000);
        marsLng = intent.getDoubleExtra("marslng", 2000);
        country = intent.getStringExtra("country");
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        homeButton = (ImageButton) findViewById(R.id.btnHome);
        // The home button is made visible here, so this screen shows it next to the back button.
        homeButton.setVisibility(View.VISIBLE);
        streetButton = (Button) findViewById(R.id.btnStreet);
        satelliteButton = (Button) findViewById(R.id.btnStatellite);
        titleView = (TextView) findViewById(R.id.tvTitle);

        titleView.setText(cityName);
        // Only marsLocation is used for the marker and the camera below.
        marsLocation = new LatLng(marsLat, marsLng);
        location = new LatLng(lat, lng);
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);
        // Anchor (0.5, 0.8) puts the point 80% of the way down the pin image, so the lower part of
        // the pin rests on the location.
        aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.8f).icon(BitmapDescriptorFactory.fromBitmap(pinBitmap)).position(marsLocation));
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marsLocation, zoomLevel));
        // Stores the activity so the anonymous click listeners can call finish and toHomePage on
        // it.
        activity = this;
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO analytics agent before the click is handled.
                VdsAgent.onClick(this, v);
                activity.finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Navigation to the home page is passed to Utility.toHomePage, with this activity
                // as the context.
                Utility.toHomePage(activity);
            }
        });
    }
}
