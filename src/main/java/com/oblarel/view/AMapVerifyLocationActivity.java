/*
 * Lets the user pick or confirm a location on an AMap 2D map and hands it back to the calling
 * activity as a result. Coordinates arrive in the intent as GPS values and are converted into the
 * map's frame for display. When the user confirms, the map centre is converted back with GCJ2WGS.
 * The camera moves to the initial coordinates, to the first device fix (announced by an
 * "action_location_change" broadcast and read from the location center), to a geocoded search, or
 * to currentGeo through the locate and street buttons. Result codes are 1 for a confirmed
 * location, 3 or 4 for a delete, and RESULT_CANCELED for back.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.GCJ2WGS;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;

public class AMapVerifyLocationActivity extends BaseActivity {

    private MapView mapView;
    private AMap map;

    private Marker locationMarker;
    private ImageButton backButton;
    private ImageButton okButton;
    private RelativeLayout locationLayout;
    private Bitmap markerBitmap;
    private ImageView locationImage;
    private Button satelliteButton;
    private Button streetButton;
    private ProgressBar progressBar;
    /**
     * Zoom used by every camera move in this activity; nothing here changes it.
     */
    private int zoomLevel = 16;

    private ILocationCenter locationCenter;
    /**
     * Set when the intent carried a nonzero latitude and longitude. While it is false, the first
     * location fix replaces currentGeo and recentres the camera.
     */
    private boolean hasInitialGeo;

    private ImageView deleteButton;
    private TextView titleView;
    /**
     * Read from the "mode" extra, or -1 when the extra is absent. Mode 12 keeps the delete button
     * from being made visible, and mode 4 selects the plain location delete message and result
     * code 3.
     */
    private int mode;
    /**
     * currentGeo converted into the map's frame; only the delayed initial camera move uses it.
     */
    private LatLng marsGeo;
    /**
     * Position in GPS coordinates, taken from the intent, or from the first fix when none was
     * given. The locate and street buttons and the cancel result all read it.
     */
    private LatLng currentGeo;
    private NetPoi poi = null;

    private AlertDialog deleteDialog;
    private EditText searchEdit;
    private ImageView clearButton;
    private ProgressDialog progressDialog;
    private String searchName;
    private Handler handler;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_trip_verify_location_activity);

        handler = new Handler();
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        MapsInitializer.loadWorldGridMap(true);

        initViews();
        readIntent();
        bindListeners();

        final IntentFilter filter = new IntentFilter("action_location_change");
        registerReceiver(locationReceiver, filter);
    }

    /**
     * Converts a GPS coordinate into the map's frame with AMap's CoordinateConverter. Exactly (0,
     * 0), which readIntent builds when the extras are missing, comes back unchanged; a point with
     * only one zero component is still converted.
     */
    private LatLng convertToMars(final LatLng latLng) {
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            return latLng;
        }
        return new CoordinateConverter().coord(latLng).from(CoordinateConverter.CoordType.GPS).convert();
    }

    private void logDebug(final String message) {
        Log.d("map", "--------- " + message);
    }

    private void readIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getIntExtra("mode", -1);

            // Missing extras default to 0, which gives (0, 0).
            final double latitude = intent.getDoubleExtra("Latitude", 0);
            final double longitude = intent.getDoubleExtra("Longitude", 0);
            currentGeo = new LatLng(latitude, longitude);
            logDebug("analysisIntent currentGeo = " + currentGeo);
            marsGeo = convertToMars(currentGeo);
            // Both components must be nonzero to count as an initial position. For example,
            // latitude 0 with longitude 120 is still converted above but leaves hasInitialGeo
            // false.
            if (currentGeo.latitude != 0 && currentGeo.longitude != 0) {
                hasInitialGeo = true;

                // The camera move is posted to run 100 ms later on the main thread, after onCreate
                // has returned, instead of running immediately.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("postDelayed animateCamera currentGeo[" + currentGeo
                            + "] marsGeo[" + marsGeo + "]");
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marsGeo, zoomLevel));
                    }
                }, 100);
            }

            // This is the only place the delete button is made visible: for every mode except 12,
            // including the -1 default.
            if (mode != 12) {
                deleteButton.setVisibility(View.VISIBLE);
            }

            poi = intent.getParcelableExtra("poi");
            searchName = intent.getStringExtra("search_name");
            // A passed name fills the search field and calls search() once. Because no geocoding
            // happens on that call, the map stays on the passed coordinates.
            if (searchName != null && !searchName.isEmpty()) {
                searchEdit.setText(searchName);
                search();
            }
            // Without a passed name, the user's first search is geocoded.
            firstSearchDone = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop while the activity is paused and restart in onResume. The receiver
        // stays registered until onDestroy.
        locationCenter.stopLocating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        locationCenter.startLocating();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterReceiver(locationReceiver);
        locationCenter = null;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The back key only stores the cancel result; the default key handling that follows
        // decides whether the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setCancelResult();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        okButton.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_edit_location);

        deleteButton = (ImageView) findViewById(R.id.btnDel);
        locationLayout = (RelativeLayout) findViewById(R.id.rlLocation);
        satelliteButton = (Button) findViewById(R.id.btnStatellite);
        streetButton = (Button) findViewById(R.id.btnStreet);
        progressBar = (ProgressBar) findViewById(R.id.pbLocation);
        locationImage = (ImageView) findViewById(R.id.ivLocation);

        searchEdit = (EditText) findViewById(R.id.etSearch);
        clearButton = (ImageView) findViewById(R.id.btnClose);

        locationCenter = LocationCenter.getInstance(AMapVerifyLocationActivity.this);
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_blue_cycle);
        progressDialog = new ProgressDialog(this);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setCancelResult();
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The confirmed point is the map centre, not the location marker. It is converted
                // from the map's frame back to WGS, so the caller gets the same kind of
                // coordinates it sent.
                final LatLng geo = map.getCameraPosition().target;
                final LatLng wgsLatlng = GCJ2WGS.toWgs(geo.latitude, geo.longitude);
                final Intent intent = AMapLocationUtility.toIntent(wgsLatlng);
                intent.putExtra("search_name", searchEdit.getText().toString());
                setResult(1, intent);
                Logger.e("setResult currentGeo " + wgsLatlng);
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.e("click del track!!");
                // The dialog is built once and reused, so its message reflects mode and poi at the
                // first click. Neither value changes after readIntent.
                if (deleteDialog == null) {
                    deleteDialog = new AlertDialog.Builder(AMapVerifyLocationActivity.this,
                        R.style.OblaRelAlerDialogStyle).create();

                    // Mode 4 takes priority over poi. Otherwise a missing poi gives the track
                    // message, and a poi gives a message naming its category.
                    if (mode == 4) {
                        deleteDialog.setMessage(getString(R.string.tv_confirm_del_location));
                    } else if (poi == null) {
                        deleteDialog.setMessage(getString(R.string.tv_confirm_del_track_location));
                    } else {
                        deleteDialog.setMessage(buildDeleteMessage());
                    }
                    deleteDialog.setTitle(getString(R.string.tv_prompt));
                    deleteDialog.setIcon(0);
                    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                deleteDialog.dismiss();
                            }
                        });
                    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Intent intent = new Intent();
                                // Result 3 for a plain or mode 4 delete and 4 for deleting a poi's
                                // location, which matches the message chosen above.
                                if (poi == null
                                    || (mode == 4)) {
                                    setResult(3, intent);
                                } else {
                                    setResult(4, intent);
                                }
                                finish();
                            }
                        });
                }

                // Keeps repeated taps from showing the same dialog twice.
                if (!deleteDialog.isShowing()) {
                    Utility.showDialogWithOblaRelStyle(deleteDialog);
                    Logger.e("show dialog");
                }
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentGeo != null) {
                    // currentGeo holds GPS coordinates, so it is converted on every recentre.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToMars(currentGeo), zoomLevel));
                }
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                map.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
        });

        streetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                map.setMapType(AMap.MAP_TYPE_NORMAL);
                if (currentGeo != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToMars(currentGeo), zoomLevel));
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Both DONE and UNSPECIFIED start a search. Returning false lets the editor carry
                // out its default action as well.
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    search();
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(searchWatcher);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty field just loses focus; otherwise the field is emptied and keeps focus
                // for new input.
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    searchEdit.clearFocus();
                } else {
                    searchEdit.setText("");
                    searchEdit.requestFocus();
                }
            }
        });
    }

    /**
     * search() geocodes only while this is true. readIntent sets it after its own optional search.
     * If the activity started without an intent, it stays false, so the user's first search only
     * sets it.
     */
    private boolean firstSearchDone;

    /**
     * Shows the clear button only while the search field holds text; the other two callbacks do
     * nothing.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                final int count) {
            updateClearButton();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * Empty text does nothing. Otherwise the keyboard is hidden and the trimmed text has each
     * space replaced by '+' before it goes to GeocoderTask. For example, "West Lake  Park" becomes
     * "West+Lake++Park".
     */
    public void search() {
        final CharSequence name = searchEdit.getText();
        if (!TextUtils.isEmpty(name)) {
            Utility.hideInput(this);
            searchEdit.clearFocus();
            String query = name.toString().trim().replace(" ", "+");
            // the search for the name passed in only sets the flag; geocoding starts with the next one
            if (!firstSearchDone) {
                firstSearchDone = true;
            } else {
                new GeocoderTask().execute(query);
            }
        }
    }

    /**
     * Geocodes one query off the main thread through AMapLocationUtility.geocodeAddress, using
     * only the first argument. progressDialog shows from the start of the task until its result is
     * handled.
     */
    private class GeocoderTask extends AsyncTask<String, Integer, Address> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Address doInBackground(final String... locationNames) {
            return geocode(locationNames);
        }

        protected Address geocode(final String... locationNames) {
            return AMapLocationUtility.geocodeAddress(locationNames[0]);
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            onGeocodeProgress(progress);
        }

        protected void onGeocodeProgress(final Integer... progress) {
        }

        @Override
        protected void onPostExecute(final Address address) {
            onGeocoded(address);
        }

        /**
         * The camera moves only while the dialog is still showing and an address was found. The
         * address is treated as GPS and converted before the move. A null address just closes the
         * dialog.
         */
        protected void onGeocoded(final Address address) {
            if (progressDialog.isShowing()) {
                if (address != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        convertToMars(new LatLng(address.getLatitude(), address.getLongitude())),
                        zoomLevel));
                }
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Maps the poi categories 5, 11, 10 and 6 to the food, spot, hotel and shopping labels for the
     * confirmation text. poi must be non-null here, which the caller checks before calling.
     */
    private String buildDeleteMessage() {
        String type = null;
        if (poi.category == 5) {
            type = getString(R.string.tv_food);
        } else if (poi.category == 11) {
            type = getString(R.string.tv_spot);
        } else if (poi.category == 10) {
            type = getString(R.string.tv_hotel);
        } else if (poi.category == 6) {
            type = getString(R.string.tv_shopping);
        }
        return getString(R.string.tv_confirm_del_poi_location, type);
    }

    /**
     * Lives from onCreate to onDestroy and acts only on "action_location_change"; intents without
     * an action are ignored.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("action_location_change".equals(action)) {
                Logger.e("Trip activity refresh location");
                showCurrentLocation();
            }
        }
    };

    /**
     * Reads the latest fix from locationCenter rather than from the broadcast intent. The marker
     * is added only on the first non-null fix; later broadcasts change nothing while it exists. On
     * that first fix, the progress bar gives way to the locate icon.
     */
    private void showCurrentLocation() {
        final Location location = locationCenter.getLocation();
        if (location == null) {
            return;
        }
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        final LatLng marsLatLng = convertToMars(latLng);
        Logger.e("mLocation = " + location + "----- locationMarker = " + locationMarker);
        if (location != null && locationMarker == null) {
            locationMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                    .fromBitmap(markerBitmap)).anchor(0.5f, 0.5f).position(marsLatLng));
            progressBar.setVisibility(View.GONE);
            locationImage.setVisibility(View.VISIBLE);

            if (!hasInitialGeo) {
                // Stored as raw GPS to match the intent coordinates; it is converted only when the
                // camera moves.
                currentGeo = new LatLng(location.getLatitude(), location.getLongitude());
                Logger.e("locationMarker = " + locationMarker + " , latLng = " + marsLatLng);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToMars(currentGeo), zoomLevel));
            }
        }
    }

    private void setCancelResult() {
        // Returns currentGeo, either as passed in or from the first fix, rather than the map
        // centre, so any panning is discarded.
        setResult(RESULT_CANCELED, AMapLocationUtility.toIntent(currentGeo));
    }

    private void updateClearButton() {
        final boolean enabled = !TextUtils.isEmpty(searchEdit.getText());
        clearButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

}
