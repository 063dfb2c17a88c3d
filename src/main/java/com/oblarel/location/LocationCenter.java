/*
 * Process-wide singleton that runs the Baidu LocationClient, keeps the ten most recent fixes and
 * picks one on request. Each accepted fix is turned into a Location whose provider string is the
 * numeric location type, passed through AMapLocationUtility, stored and broadcast. startLocating
 * and stopLocating are counted, so the client keeps running while any caller still holds a start.
 */
package com.oblarel.location;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;
import com.growingio.android.sdk.agent.VdsAgent;

import java.util.ArrayList;
import java.util.List;

public class LocationCenter extends ILocationCenter {
	private static LocationCenter instance = null;
	private List<Location> locationHistory;
	/**
	 * Sixty seconds in milliseconds, compared in getLocation with the time gap between a "161"
	 * entry and an older "61" entry.
	 */
	private long maxLocationAge = 60*1000;
	private LocationClient locationClient;
	private int connectCount = 0;

	private LocationCenter(Context context) {
		super(context);
		locationClient = new LocationClient(appContext);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("gcj02");
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setScanSpan(2500);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(locationListener);
		locationHistory = new ArrayList<Location>();
	}
	public static synchronized LocationCenter getInstance(Context context) {
		if (instance == null) {
			instance = new LocationCenter(context);
		}
		return instance;
	}

	@Override
	public synchronized Location getLocation() {
		int size = locationHistory.size();
		Location temp = null;
		Location networkLocation = null;
		boolean hasNetworkFix = false;
		Logger.e("location size is "+locationHistory.size());
		for (int i = size - 1; i >= 0; i--) {

			temp = locationHistory.get(i);
			String type = temp.getProvider();
			if(type != null){
				if (type.equals("161") && !hasNetworkFix){
					hasNetworkFix = true;
					networkLocation = temp;
				}
				if (type.equals("61")){
					if(!hasNetworkFix)
						return temp;	// This is a high accuracy gps
					else {
						if(networkLocation != null && Math.abs(networkLocation.getTime() - temp.getTime()) > maxLocationAge){
							return networkLocation;
						}
					}
				}
				if(!hasNetworkFix && type.equals("66"))	 // This is an offline location
					return temp;
			}
		}
		return networkLocation;
	}
	@Override
	public synchronized void startLocating() {
		// Only the first holder starts the client, but every call asks for a fresh fix; after
		// start, start, stop the count is 1 and the client keeps running.
		if(connectCount == 0){
			locationClient.start();
		}
		locationClient.requestLocation();
		connectCount ++;
		Logger.e("RequestLocationUpdates connect is "+connectCount);
	}
	@Override
	public synchronized void stopLocating() {
		// The count never goes below zero, and the client is stopped whenever the count is zero
		// after this call.
		if(connectCount>0)
			connectCount--;
		if(connectCount == 0){
			locationClient.stop();
		}
		Logger.e("removeListener connect is "+connectCount);
	}
	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			VdsAgent.onReceiveLocation(this, bdLocation);
			int type = bdLocation.getLocType();
			// Results of any other type are not stored; another request is made instead.
			if(type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation || type == BDLocation.TypeOffLineLocation){
				// The type number becomes the provider string that getLocation matches against.
				Location location = new Location(type+"");
				location.setAccuracy(bdLocation.getRadius());

				// The returned array holds longitude at index 0 and latitude at index 1.
				double[] bd = AMapLocationUtility.reverseCorrectCoordinate(bdLocation.getLongitude(), bdLocation.getLatitude(), appContext);
				location.setLatitude(bd[1]);
				location.setLongitude(bd[0]);
				addLocation(location);
				sendLocationChangeAction(location);
			}else{
				locationClient.requestLocation();
			}

		}

		@Override
		public void onConnectHotSpotMessage(String message, int connectType) {

		}
	};
	private synchronized void addLocation(Location location) {
		// At most ten entries are kept; once full, the oldest at index 0 is dropped first, so list
		// order stays arrival order.
		if (locationHistory.size() < 10) {
			locationHistory.add(location);
		} else {
			locationHistory.remove(0);
			locationHistory.add(location);
		}
	}

}
