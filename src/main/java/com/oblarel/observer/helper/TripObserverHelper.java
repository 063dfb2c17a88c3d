/*
 * Fetches the trip list, parses the JSON reply into NetTrip objects and publishes them to
 * TripObservable observers. requestTrips asks NetTripManager for the list. Its listener marks the
 * status ONGOING on start; on a reply it runs parseTrips, copies the result into the shared
 * tripList and force-notifies TripObservable with that same list object. parseTrips also sets
 * status and oldTripCount as side effects, so getStatus and getOldTripCount reflect the last
 * parsed reply. The helper is a lazily created singleton built on the application context.
 */
package com.oblarel.observer.helper;

import android.text.TextUtils;

import com.oblarel.CrashApplication;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.observer.observable.TripObservable;
import com.oblarel.utility.ISODateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripObserverHelper {

	/**
	 * Starts as FAIL, so callers see FAIL before any request has run.
	 */
	private Status status;
	private NetTripManager tripManager = null;
	private List<NetTrip> tripList;// 旅游行程的集合
	/**
	 * Set from data.old_trip_count only when a reply parses as a success, and stays 0 until then.
	 */
	private int oldTripCount;
	private static TripObserverHelper instance = null;

	public static enum Status {
		ONGOING, SUCCESS, FAIL
	}

	private TripObserverHelper() {
		status = Status.FAIL;
		tripManager = new NetTripManager(CrashApplication.getInstance()
				.getApplicationContext());
		tripList = new ArrayList<NetTrip>();
	}

	public static synchronized TripObserverHelper getInstance() {
		if (instance == null) {
			instance = new TripObserverHelper();
		}
		return instance;
	}

	public void requestTrips() {
		// 获取内容
		tripManager.getTripList(0, new HttpTask.EventListener() {
			@Override
			public void onStart(int requestCode) {
				status = Status.ONGOING;
			}

			@Override
			public void onReturnValues(String values, int requestCode, int statusCode) {
				// On failure parseTrips returns an empty list, which clears tripList, so observers
				// see no trips after a bad reply.
				setTripList(parseTrips(values));
				// Forces the notification because the list object is the same on every reply;
				// setData would compare the list to itself and stay silent.
				TripObservable.getInstance().setDataAndForceNotify(tripList);
			}

			@Override
			public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {

			}
		});
	}

	/**
	 * Returns the live list, not a copy, and later replies change its contents in place.
	 */
	public List<NetTrip> getTripList() {
		return tripList;
	}

	/**
	 * Keeps the same list object and replaces its contents, so references already handed out see
	 * the new trips.
	 */
	public void setTripList(List<NetTrip> list) {
		tripList.clear();
		tripList.addAll(list);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public int getOldTripCount() {
		return oldTripCount;
	}

	/**
	 * Expects a reply shaped as {status, data: {old_trip_count, trip_list: [...]}}; an empty or
	 * unparsable reply returns an empty list and sets FAIL.
	 */
	public List<NetTrip> parseTrips(String json) {
		List<NetTrip> trips = new ArrayList<NetTrip>();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jo = new JSONObject(json);
				// optInt returns 0 when status is absent, so a reply without a status field counts
				// as a success.
				if (jo.optInt("status") == 0) {
					// Set before data is read; if data is missing, getJSONObject throws and the
					// catch below turns this back to FAIL.
					status = Status.SUCCESS;
					JSONObject joData = jo.getJSONObject("data");
					oldTripCount = joData.optInt("old_trip_count");
					// A missing trip_list leaves the result empty while the status stays SUCCESS.
					JSONArray jaTrip = joData.optJSONArray("trip_list");
					if (jaTrip != null) {
						int length = jaTrip.length();
						for (int i = 0; i < length; i++) {
							// Entries that are not objects are skipped instead of failing the
							// whole list.
							JSONObject joTrip = jaTrip.optJSONObject(i);
							if (joTrip != null) {
								NetTrip trip = new NetTrip();
								// The opt getters fill missing fields with 0, an empty string or
								// false instead of throwing.
								trip.id = joTrip.optLong("id");
								trip.name = joTrip.optString("name");
								trip.coverImage = joTrip.optString("cover_image");
								trip.description = joTrip.optString("description");
								trip.dayCount = joTrip.optInt("day_count");
								trip.dateAdded = ISODateUtils.parse(joTrip.optString("date_added")).getTime();
								trip.privacySettings = joTrip.optInt("privacy");
								trip.spotCount = joTrip.optInt("spot_count");
								trip.imagePath = joTrip.optString("image_path");
								trip.isDefault = joTrip.optBoolean("default");
								trips.add(trip);
							}
						}
					}
				} else {
					status = Status.FAIL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				status = Status.FAIL;
			}
		} else {
			status = Status.FAIL;
		}
		return trips;
	}
}
