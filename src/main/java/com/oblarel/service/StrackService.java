/*
 * Records GPS tracks for the current trip while the service runs. onCreate starts locating and
 * registers a receiver for location-change broadcasts. onStartCommand picks a mode from the
 * intent: mode 1 sets a 30 spacing and 30 accuracy limit, mode 2 a 300 spacing and 100 limit, and
 * any other value stops the service. For each broadcast the receiver reads the latest fix, filters
 * it by spacing, accuracy and speed, then adds a Track to the local list and to CurrentTripCenter
 * and broadcasts "track_updata". onDestroy unregisters the receiver and stops locating.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class StrackService extends Service {
	private CurrentTripCenter tripCenter;
	private List<Track> tracks;
	private LocationCenter locationCenter;

	/**
	 * Fixes whose speed from the last track is 200 or more are rejected, except when no track
	 * exists yet.
	 */
	private final int maxSpeed;//取得最大平均速度
	private final int modeOneDistance;
	private final int modeTwoDistance;

	private final int fallbackDistance;
	private final int fallbackAccuracy;

	private float accuracyLimit;
	private static int currentMode;

	public StrackService() {
		maxSpeed = 200;
	    modeOneDistance = 30;
		modeTwoDistance = 300;
		fallbackDistance = 30;
		fallbackAccuracy = 100;

		// Holds until onStartCommand sets the limit for mode 1 or 2.
		accuracyLimit = fallbackDistance;
		locationReceiver = new BroadcastReceiver() {
			Intent trackIntent;
			// Device clock reading taken when the last track was added; the fixes carry no time.
			long lastTrackRealtime;

			@Override
			public void onReceive(Context context, Intent intent) {
				Location location = locationCenter.getLocation();
				if (location != null) {
					double[] marsCoord = AMapLocationUtility.correctLocation(
							location, context);

					float locationAccuracy = location.getAccuracy();
					int speed = 0;
					// The first fix has no previous track, so the spacing and speed checks are
					// skipped and speed stays 0.
					if(tracks.size() > 0){
						Track lastTrack = tracks.get(tracks.size() - 1);
						// Elapsed time runs from the moment the last track was added.
						long elapsedTime = SystemClock.elapsedRealtime() - lastTrackRealtime;//返回的是毫秒
                        //用于距离速度跟过滤比较
						double distance = AMapLocationUtility.distanceBetween(
								lastTrack.earthLatitude, lastTrack.earthLongitude,
								location.getLatitude(), location.getLongitude());
						// In mode 1 a fix closer than 30 to the last track is ignored, in mode 2
						// one closer than 300; mode 0 skips this filter.
						if (currentMode == 1 && distance < modeOneDistance
								|| currentMode == 2 && distance < modeTwoDistance) {
							return;
						}
						// Elapsed time is taken in fractional seconds; 450 over 2500 ms
						// gives 450 / 2.5 = 180.
						speed = (int) (distance / (elapsedTime / 1000.0));
					}

					Logger.e("service is receive location; tracks size is " + tracks.size());
					// The accuracy check is strict: in mode 2 an accuracy of 80 passes and 120 is
					// rejected.
					if (locationAccuracy < accuracyLimit
							&& (speed < maxSpeed || tracks.size() == 0)) {
						Trip trip = tripCenter.getCurrentTrip();
						if (trip != null) {
							Track track = new Track();
							track.isShare = false;
							track.earthLatitude = location.getLatitude();
							track.earthLongitude = location.getLongitude();
							// correctLocation's array is read with longitude at index 0 and
							// latitude at index 1.
							track.marsLatitude = marsCoord[1];
							track.marsLongitude = marsCoord[0];
							track.needUpload = true;
							track.privacySettings = 0;
							track.shown = 0x1;
							track.time = System.currentTimeMillis();
							// Updated only for accepted tracks, so the next speed is measured from
							// the last accepted fix, not the last received one.
							lastTrackRealtime = SystemClock.elapsedRealtime();
							track.tripId = trip.id;
							track.type = 0;
							track.dataReady = true;
							tracks.add(track);

							// One intent is created on first use and reused for every later update
							// broadcast.
							if(trackIntent == null){
								trackIntent = new Intent("track_updata");
							}
							Logger.e("addtrack la, lo = " + track.earthLatitude + ", " + track.earthLongitude);
							tripCenter.addTrack(track);

							sendBroadcast(trackIntent);
						}
					}
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
		tracks = new ArrayList<Track>();
		locationCenter = LocationCenter.getInstance(this.getApplicationContext());
		locationCenter.startLocating();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_location_change");
		// Mode 0 until onStartCommand delivers the requested mode.
		currentMode = 0;
		registerReceiver(locationReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing mode extra gives 0, which stops the service.
			currentMode = intent.getIntExtra("mode", 0);
			Logger.e("StartService currentMode is " + currentMode);
			switch (currentMode) {
			case 1:
				accuracyLimit = 30;
				break;
			case 2:
				accuracyLimit = 100;
				break;
			default:
				stopSelf();
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver locationReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e("Strack service is destroy!!!");
		this.unregisterReceiver(locationReceiver);
		locationCenter.stopLocating();
        currentMode = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Static so other components can read the recording mode; it is 0 when the service is not
	 * running.
	 */
	public static int getCurrentMode(){
		return currentMode;
	}
}
