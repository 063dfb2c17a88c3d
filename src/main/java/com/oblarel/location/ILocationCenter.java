/*
 * Base for location sources: it holds the system LocationManager and the application context,
 * leaves fetching, starting and stopping to subclasses, and offers helpers to check GPS, open
 * location settings and broadcast a fix.
 */
package com.oblarel.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.oblarel.CrashApplication;

public abstract class ILocationCenter {

	public LocationManager locationManager;
	public Context appContext;
	public ILocationCenter(Context context) {
		locationManager = (LocationManager) context
		.getSystemService(Context.LOCATION_SERVICE);
		// The passed context is used only for the LocationManager; appContext comes from
		// CrashApplication.
		appContext = CrashApplication.getAppContext();
	}
	public abstract Location getLocation();
	public abstract void startLocating();
	public abstract void stopLocating();
	public boolean isGpsEnabled(){
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	public void openGPSSetting(Activity activity){
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if(activity != null){
			// With an activity, the settings screen is started for a result with request code 10;
			// otherwise it is started from the application context.
			activity.startActivityForResult(intent, 10);
		}else{
			appContext.startActivity(intent);
		}
	}
	public void sendLocationChangeAction(Location location) {
		Intent intent = buildLocationIntent(location);
		intent.setAction("action_location_change");
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intent);
	}
	public static Intent buildLocationIntent(Location location) {
		Intent intent = new Intent();
		if (location != null) {
			// Stored as integer microdegrees with truncation toward zero, e.g. 39.9042 becomes
			// 39904200; a null location gets only a "type" extra.
			intent.putExtra("Latitude", (int) (location.getLatitude() * 1E6));
			intent.putExtra("Longitude", (int) (location.getLongitude() * 1E6));
		} else {
			intent.putExtra("type", "null");
		}
		return intent;
	}	
}
