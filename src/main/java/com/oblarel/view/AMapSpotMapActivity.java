/*
 * Shows one place on an AMap 2D map with a category icon marker, an info-window card and a
 * hand-off to external navigation apps. Intent extras read in onCreate choose the path: mode 1
 * puts the marker at the passed coordinates at once, while any other mode asks
 * NetDestinationManager for the location with request id 1. That request's listener posts Messages
 * to a main-thread Handler, which hides the loading view, clears the map and adds the marker. The
 * activity is its own info-window adapter, filled from the same extras, and the navigation button
 * uses the shared placeLocation plus the LocationCenter position.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetPlaceLocation;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;

/**
 * 高德地图
 */
public class AMapSpotMapActivity extends BaseActivity implements AMap.InfoWindowAdapter {

	/**
	 * Obtained from mapView.getMap() in onCreate; every marker, camera and listener call goes
	 * through it.
	 */
	private AMap aMap;
	private MapView mapView;
	private String placeId;
	private String placeType;
	private String placeName;
	private String placeDescription;
	/**
	 * Passed to TipsStarLinearLayout when the info window is built.
	 */
	private double rating;
	/**
	 * Chooses the marker icon; the default of 1000 matches no case in getCategoryIcon, so it
	 * yields the generic icon.
	 */
	private int category;
	private int tipsCount;
	/**
	 * Shows the navigation text instead of the home button, and is required for map taps to toggle
	 * the info window.
	 */
	private boolean showNavigation;
	private boolean recommended;

	/**
	 * Read from the extras with -1 as the default, and used only when mode is 1.
	 */
	private double lng;
	private double lat;

	private int screenWidth;
	private int screenHeight;

	private ImageButton backButton;
	private ImageButton homeButton;
	private TextView titleView;
	private TextView navigationView;
	private LoadAnimationView loadAnimationView;

	/**
	 * Null until onCreate (mode 1) or the Handler sets it; navigation code checks for null before
	 * reading it.
	 */
	private NetPlaceLocation placeLocation;
	private NetDestinationManager destinationManager;
	private Bitmap markerIcon;

	/**
	 * Defaults to 16 and is used for every camera move in this activity.
	 */
	private int zoomLevel;
	/**
	 * 1 means use the passed lat/lng; the default of -1 triggers the network lookup.
	 */
	private int mode;

	/**
	 * The listener puts either errorCode or the request id into arg1, so successCode (1) in the
	 * Handler also matches request id 1.
	 */
	private final int errorCode = -1;
	private final int successCode = 1;
	private final int neutralCode = 0;
	private final int defaultCode = 1;
	/**
	 * Created on the main thread during construction, so handleMessage runs there even when the
	 * HTTP callback comes from another thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == errorCode) {
				Utility.showToast(AMapSpotMapActivity.this, R.string.toast_error_network);
			}

			// arg1 of 1 means the location request answered; arg2 says whether the body was
			// parsed, and a neutral answer only hides the loading view.
			if (msg.arg1 == successCode) {
				loadAnimationView.stopLoading();
				loadAnimationView.setVisibility(View.GONE);
				if (msg.arg2 == successCode) {
					mapView.setVisibility(View.VISIBLE);
					placeLocation = (NetPlaceLocation) msg.obj;
					// Clearing removes any earlier markers before the single place marker is
					// added.
					aMap.clear();
					LatLng centerPoint = new LatLng(placeLocation.latitude, placeLocation.longitude);
					placeMarker = aMap.addMarker(new MarkerOptions().icon(
							BitmapDescriptorFactory.fromBitmap(markerIcon))
							.position(centerPoint).title("title").anchor(0.4f, -0.1f));
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, zoomLevel));
				}
			}
		}
	};

	private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
		@Override
		public void onStart(int requestId) {

		}

		@Override
		public void onReturnValues(String values, int requestId, int statusCode) {
			Logger.debug("debug", "requestCode = " + requestId);
			Logger.debug("debug", "values = " + values);
			Message msg = new Message();
			// A status of 0 posts a separate error Message first; a new Message is needed because
			// a sent Message may not be reused. Example: request 1 with status 0 gives a toast,
			// then arg1=1 and arg2=0, which hides the loading view without a marker.
			if (statusCode == 0) {
				msg.arg1 = errorCode;
				messageHandler.sendMessage(msg);
				msg = new Message();
			}
			msg.arg1 = requestId;
			if (requestId == 1) {
				if (statusCode == HttpURLConnection.HTTP_OK) {
					msg.arg2 = successCode;
					// Parsing happens on the listener's thread; the Handler casts obj back to
					// NetPlaceLocation.
					msg.obj = BeanFactory.parsePlaceLocation(values);
				} else {
					msg.arg2 = neutralCode;
				}
			}
			messageHandler.sendMessage(msg);
		}

		@Override
		public void onReturnBytes(byte[] values, int requestCode, int responseCode) {

		}
	};

	private LocationCenter locationCenter;
	private Location currentLocation;
	private LatLng currentLatLng;
	private Bitmap locationIcon;
	private Marker locationMarker;
	private ImageButton locationButton;
	/**
	 * 高德地图Marker
	 */
	private Marker placeMarker;

	// 国家
	private String countryType;
	// 百度导航、高德导航弹出框
	private PopDialog navigationDialog;
	private Context activityContext;
	private Bitmap placeholderBitmap;

	private String coverUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_spot_map_activity);

		mapView = (MapView)findViewById(R.id.mapView);
        // MapView needs its onCreate with the saved state before getMap and the other map calls
        // below.
        mapView.onCreate(savedInstanceState); 
        // 初始化地图控制器对象
        aMap = mapView.getMap();
        // 设置缩放控件
        aMap.getUiSettings().setZoomControlsEnabled(false); 
        // 加载世界网格地图
        MapsInitializer.loadWorldGridMap(true); 
        // 设置自定义弹出窗的Adapter
        aMap.setInfoWindowAdapter(this);

		// Order matters: initViews reads category, placeName and showNavigation set here, and
		// bindListeners needs the views found in initViews.
		initParamsFromIntent();
        initViews();
        bindListeners();
        
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// 直接使用传入的坐标
		if (mode == 1) {
			// In this mode no request is made, the marker has no title and map taps are ignored
			// (onMapClick checks mode != 1).
			placeLocation = new NetPlaceLocation();
			placeLocation.latitude = lat;
			placeLocation.longitude = lng;
			loadAnimationView.stopLoading();
			loadAnimationView.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			// 标记
			placeMarker = aMap.addMarker(new MarkerOptions().icon(
					BitmapDescriptorFactory.fromBitmap(markerIcon))
					.position(new LatLng(placeLocation.latitude, placeLocation.longitude)).anchor(0.4f, -0.1f));
			if (!isFinishing()) {
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(placeLocation.latitude, placeLocation.longitude), zoomLevel));
			}
		} else {
			// Request id 1 is the only id the listener and Handler act on.
			destinationManager.getPlaceLocation(placeType, placeId, 1, eventListener);
		}
	}

	private void initParamsFromIntent() {
		Intent intent = this.getIntent();
		placeId = intent.getStringExtra("id");
		placeType = intent.getStringExtra("type");
		placeName = intent.getStringExtra("name");
		placeDescription = intent.getStringExtra("description");
		category = intent.getIntExtra("category", 1000);
		rating = intent.getDoubleExtra("rating", 0);
		tipsCount = intent.getIntExtra("tips_count", 0);
		coverUrl = intent.getStringExtra("cover_url");
		recommended = intent.getBooleanExtra("recommended", false);
		showNavigation = intent.getBooleanExtra("show_navigation", false);
		countryType = intent.getStringExtra("country_type");
		mode = intent.getIntExtra("mode", -1);
		zoomLevel = intent.getIntExtra("zoom_level", 16);
		lat = intent.getDoubleExtra("lat", -1);
		lng = intent.getDoubleExtra("lng", -1);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.btnBack);
		homeButton = (ImageButton) findViewById(R.id.btnHome);
		locationButton = (ImageButton) findViewById(R.id.ibLocation);
		titleView = (TextView) findViewById(R.id.tvTitle);
		navigationView = (TextView) findViewById(R.id.tvNavigation);
		loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);

		// Depends on category having been read from the Intent already.
		markerIcon = getCategoryIcon(category);

		destinationManager = new NetDestinationManager(this);

		// Shared singleton, taken from the application context so it does not hold this activity.
		locationCenter = LocationCenter.getInstance(getApplicationContext());
		locationIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.map_blue_cycle);

		if (placeholderBitmap == null) {
			placeholderBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.photo_placeholder);
		}
		titleView.setText(placeName);
		if (showNavigation) {
			navigationView.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.GONE);
		} else {
			navigationView.setVisibility(View.GONE);
			homeButton.setVisibility(View.VISIBLE);
		}
		activityContext = this;
	}

	private void bindListeners() {
		// 点击地图后，展现详细信息
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				// Toggles the card only for network-loaded places with navigation shown, gated by
				// Utility.isIntervalElapsed(200); showing it also recentres the map on the marker.
				if (showNavigation && mode != 1 && Utility.isIntervalElapsed(200)) {
					if (placeMarker.isInfoWindowShown()) {
						placeMarker.hideInfoWindow();
					} else {
						placeMarker.showInfoWindow();
						aMap.animateCamera(CameraUpdateFactory.changeLatLng(placeMarker.getPosition()));
					}
				}
			}
		});

		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Tapping the card closes the activity.
				finish();
			}
		});

		// 返回上页
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 返回主页
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.toHomePage(activityContext);
			}
		});

		// 定位
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no current location this returns early; if an earlier call stored
				// currentLatLng, the camera still moves to that older point.
				locateCurrentPosition();
				if (currentLatLng == null) {
					return;
				}
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
			}
		});

		// 导航
		navigationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Country codes CN, HK, TW and MO, compared ignoring case, take the domestic map
				// apps path; null or any other code takes the Google Maps path.
				if (countryType != null
						&& (countryType.equalsIgnoreCase("CN")
								|| countryType.equalsIgnoreCase("HK")
								|| countryType.equalsIgnoreCase("TW") || countryType
									.equalsIgnoreCase("MO"))) {
					String[] baseIntem = {
							AMapSpotMapActivity.this
									.getString(R.string.btn_baidu_map_navigation),
							AMapSpotMapActivity.this
									.getString(R.string.btn_amap_map_navigation) };
					navigationDialog = new PopDialog(activityContext, baseIntem);
					navigationDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// Item order follows baseIntem: position 0 is the Baidu label and
							// starts mode 2, position 1 is the AMap label and starts mode 1.
							switch (arg2) {
							case 0:
								navigationDialog.dismiss();
								startNavigation(2);
								break;
							case 1:
								navigationDialog.dismiss();
								startNavigation(1);
								break;
							default:
								navigationDialog.dismiss();
								break;
							}
						}
					});
					// The web flag wins over installed apps; otherwise both apps installed shows
					// the chooser, one app launches that app, and none falls back to Baidu web
					// (mode 3).
					boolean useWebNavigation = Utility.useWebNavigation();
					if (useWebNavigation) {
						// 使用百度网页导航
						startNavigation(3);
					} else {
						// 两个都安装了
						if (isPackageInstalled("com.autonavi.minimap")
								&& isPackageInstalled("com.baidu.BaiduMap")) {
							navigationDialog.show();
							// 仅安了百度
						} else if (!isPackageInstalled("com.autonavi.minimap")
								&& isPackageInstalled("com.baidu.BaiduMap")) {
							startNavigation(2);
							// 仅安了高德
						} else if (!isPackageInstalled("com.baidu.BaiduMap")
								&& isPackageInstalled("com.autonavi.minimap")) {
							startNavigation(1);
							// 两个都没安
						} else if (!isPackageInstalled("com.autonavi.minimap")
								&& !isPackageInstalled("com.baidu.BaiduMap")) {
							startNavigation(3);

						}

					}

				} else {
					// Without the Google Maps app, a plain ACTION_VIEW on a map web address opens
					// in whatever handles it.
					if (isPackageInstalled("com.google.android.apps.maps")) {
						// 使用谷歌地图导航
						startNavigation(0);
					} else {
						if (placeLocation == null) {
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ placeLocation.latitude + "," + placeLocation.longitude));
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 启动三方地图
	 * 
	 * @param mode 0 谷歌地图，1 高德地图，2 百度地图客户端，3 百度网页版
	 */
	private void startNavigation(int mode) {
		Intent intent = null;
		currentLocation = locationCenter.getLocation();
		// Without a current fix the Baidu modes start nothing; modes 0 and 1 never read it.
		if (currentLocation == null && mode > 1) {
			return;
		}
		// The Baidu URIs below read index 1 as latitude and index 0 as longitude.
		double[] location = currentLocation == null ? null : AMapLocationUtility.correctCoordinate(
				currentLocation.getLongitude(), currentLocation.getLatitude(), this);
		switch (mode) {
		case 0:
			// A latitude or longitude of exactly 0 counts as no location, and in every mode
			// nothing is launched.
			if (placeLocation == null || placeLocation.latitude == 0 || placeLocation.longitude == 0) {
				break;
			}
			Uri gmmIntentUri = Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
					+ placeLocation.latitude + "," + placeLocation.longitude);
			intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			intent.addFlags(0);
			// Pins the Google Maps activity; the caller has checked that this package is
			// installed.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(intent);
			break;
		case 1:
			if (placeLocation == null || placeLocation.latitude == 0 || placeLocation.longitude == 0) {
				break;
			}
			// The place name is URI-encoded because it goes into a query parameter; the
			// coordinates are appended as plain doubles.
			gmmIntentUri = Uri
					.parse("androidamap://viewMap?sourceApplication=appname&poiname="
							+ Uri.encode(placeName) + "&lat=" + placeLocation.latitude + "&lon="
							+ placeLocation.longitude + "&dev=0");
			intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			intent.addFlags(0);
			intent.setPackage("com.autonavi.minimap");
			startActivity(intent);
			break;
		case 2:
			if (placeLocation == null || placeLocation.latitude == 0 || placeLocation.longitude == 0) {
				break;
			}
			try {                                           
				// Intent.getIntent parses the intent: URI, whose trailing Intent section sets the
				// scheme and the target package; coord_type declares the coordinates as GCJ-02.
				intent = Intent.getIntent("intent://map/direction?origin=latlng:"
						+ location[1] + "," + location[0] 
						+ "|name:当前位置&destination=" + placeLocation.latitude + ","
						+ placeLocation.longitude + 
						"&mode=driving" + "&coord_type=gcj02&" +
						"src=yourCompanyName|yourAppName#Intent;" + "scheme=bdapp;"
						+ "package=com.baidu.BaiduMap;" + "end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case 3:
			if (placeLocation == null || placeLocation.latitude == 0 || placeLocation.longitude == 0) {
				break;
			}
			try {
				// A plain web address here turns into an ACTION_VIEW Intent for a browser.
				intent = Intent.getIntent("http://api.map.baidu.com/direction?"
						+ "origin=latlng:" + location[1] + "," + location[0]
						+ "|name:当前位置&destination=" + placeLocation.latitude + ","
						+ placeLocation.longitude + "&mode=driving&region=北京"
						+
						"&output=html&src=yourCompanyName|yourAppName");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;

		default:

			break;
		}
	}

	/*
	 * 判断是否安装了某应用
	 * @param packageName 应用包名
	 */
	private boolean isPackageInstalled(String packageName) {
		// getApplicationInfo throws NameNotFoundException for unknown packages, which becomes
		// false.
		boolean result = false;
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Decodes a new Bitmap on each call; codes 5, 11, 10, 6, 19, 15, 9, 7, 1, 14 and 21 have their
	 * own drawables, and any other code gets the generic one.
	 */
	private Bitmap getCategoryIcon(int category) {
		Bitmap mapTypeIcon = null;
		switch (category) {
		case 5:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_restaurant);
			break;
		case 11:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_attraction);
			break;
		case 10:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_hotel);
			break;
		case 6:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_shoping);
			break;
		case 19:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_street);
			break;
		case 15:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_traffic);
			break;
		case 9:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_hospital);
			break;
		case 7:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_life);
			break;
		case 1:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_car);
			break;
		case 14:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_education);
			break;
		case 21:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_relaxation);
			break;
		default:
			mapTypeIcon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.im_poi_category_map_na);
			break;
		}
		return mapTypeIcon;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Location updates run only while the activity is in the foreground; onResume starts them
		// again.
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
		// Drops the singleton reference after the map view is destroyed.
		locationCenter = null;
	}

	/**
	 * Each call with a fix replaces the previous location marker with a new one. The
	 * button listener moves the camera again after this.
	 */
	private void locateCurrentPosition() {
		currentLocation = locationCenter.getLocation(); 
		if (currentLocation != null) {
			Logger.e("mLocation = " + currentLocation);
			// The raw location is converted with AMapLocationUtility.toGpsCoordinate before it is
			// used as a map position.
			currentLatLng = AMapLocationUtility.toGpsCoordinate(new LatLng(currentLocation
					.getLatitude(), currentLocation.getLongitude()));
			if (locationMarker != null) {
				locationMarker.remove();
			}
			locationMarker = aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, -0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(locationIcon)).title("title")
					.position(currentLatLng));
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow;
		// Inflated fresh on each call and filled from the activity's fields, not from the marker,
		// so every marker shows the same card; a non-null view here replaces the whole window, so
		// getInfoContents is not consulted.
		infoWindow = getLayoutInflater().inflate(R.layout.destination_place_popup, null);

		RelativeLayout rlPopup = (RelativeLayout) infoWindow;
		// The card takes 86% of the screen width, e.g. 1080 px gives 928 (928.8 truncated).
		int width = (int) (DisplayUtils.getScreenWidth(this) * 0.86);
		rlPopup.setLayoutParams(new ViewGroup.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		SimpleDraweeView sdvCover = (SimpleDraweeView) infoWindow
				.findViewById(R.id.ivCover);
		TipsStarLinearLayout tsllRating = (TipsStarLinearLayout) infoWindow
				.findViewById(R.id.rbPoi);
		TextView tvPlaceName = (TextView) infoWindow.findViewById(R.id.tvPoiName);
		TextView tvDescription = (TextView) infoWindow
				.findViewById(R.id.tvDescription);
		TextView tvTipsCount = (TextView) infoWindow.findViewById(R.id.tvTipsCount);
		ImageView ivRecommended = (ImageView) infoWindow
				.findViewById(R.id.ivRecommended);

		Log.d("mmm", "ivCover width = " + sdvCover.getLayoutParams().width);
		// The description gets the card width minus the cover width minus 45 dp, e.g. 928 - 300 -
		// 135 (45 dp at density 3) = 493 px.
		int descRelWidth = width - sdvCover.getLayoutParams().width
				- DisplayUtils.dpToPx(this, 45);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				descRelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.tvTipsCount);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlContent);
		tvDescription.setLayoutParams(layoutParams);
		tvDescription.setLines(4);

		// The cover is loaded only for a non-empty URL; otherwise the view keeps its layout
		// default.
		if (coverUrl != null && !coverUrl.isEmpty()) {
			FrescoManager.load(coverUrl)
					.placeholder(R.drawable.photo_placeholder).into(sdvCover);
		}

		tsllRating.setRating(rating,
				R.drawable.rb_destination_poi_item_press,
				R.drawable.rb_destination_poi_item_half,
				R.drawable.rb_destination_poi_item_normal);
		tvPlaceName.setText(placeName);
		tvDescription.setText(placeDescription);

		// A count of 0 shows the no-tip text instead of a formatted count.
		if (tipsCount == 0) {
			tvTipsCount.setText(getString(R.string.tv_no_tip));
		} else {
			tvTipsCount.setText(getString(R.string.tv_tips_count, tipsCount));
		}
		// Only ever made visible here; the hidden case relies on the layout's initial state.
		if (recommended) {
			ivRecommended.setVisibility(View.VISIBLE);
		}
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// Never called in practice, because getInfoWindow always returns a view.
		return null;
	} 

}
