/*
 * Saves and loads the user's trips in the trips table of the Database helper, mapping Trip objects
 * to rows and back. insertTrip also stores the new row id as trip_id in the private "application"
 * preferences. getTrip reads the first trip for a user and type, while updateTrip and deleteTrip
 * find rows by _id. toValues and getTrip use the same column mapping, with flags stored as 1 or 0.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblarel.bean.Trip;

/**
 * 行程的逻辑操作类
 * 
 */
public class TripDBManager {
	private Context context;

	private Database mDatabase;

	/**
	 * The Context is used only for the SharedPreferences write in insertTrip.
	 */
	public TripDBManager(Context context) {
		mDatabase = Database.getInstance(context);
		this.context = context;
	}

	/**
	 * 插入行程数据
	 * 
	 * @param trip
	 *            行程
	 */
	public synchronized long insertTrip(Trip trip) {
		// Unlike the other writers, this returns the raw row id, not 1. The id is narrowed to int
		// and committed as trip_id; a failed insert returns -1 and leaves the stored trip_id
		// unchanged.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		result = db.insert("trips", null, this.toValues(trip));
		if (result > 0) {
			SharedPreferences.Editor preferences = this.context
					.getSharedPreferences("application",
							Context.MODE_PRIVATE).edit();
			preferences.putInt("trip_id", (int) result);
			preferences.commit();
		}
		return result;
	}

	/**
	 * 获取行程
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            行程类型
	 */
	public synchronized Trip getTrip(int userId, int type) {
		// Returns the first row that matches both userId and type, or null. Any exception while
		// reading is swallowed and leaves the result null, and the finally block closes the
		// cursor.
		Trip trip = null;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("trips", null,
				"userId = ? and type = ? ", new String[] { userId + "",
						type + "" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String cover = cursor.getString(cursor
							.getColumnIndex("cover"));

					double earthLatitude = cursor.getDouble(cursor
							.getColumnIndex("earthLatitude"));
					double earthLongitude = cursor.getDouble(cursor
							.getColumnIndex("earthLongitude"));
					double marsLatitude = cursor.getDouble(cursor
							.getColumnIndex("marsLatitude"));
					double marsLongitude = cursor.getDouble(cursor
							.getColumnIndex("marsLongitude"));

					long startTime = cursor.getLong(cursor
							.getColumnIndex("startTime"));
					long endTime = cursor.getLong(cursor
							.getColumnIndex("endTime"));
					// Any nonzero stored value reads as true, though toValues only writes 1 or 0.
					boolean needUpload = cursor.getInt(cursor
							.getColumnIndex("needUpload")) == 0 ? false : true;
					boolean pending = cursor.getInt(cursor
							.getColumnIndex("pending")) == 0 ? false : true;
					int privacySettings = cursor.getInt(cursor
							.getColumnIndex("privacySettings"));

					boolean wifiSync = cursor.getInt(cursor
							.getColumnIndex("wifiSync")) == 0 ? false : true;

					int shown = cursor.getInt(cursor.getColumnIndex("shown"));
					boolean isSinaShare = cursor.getInt(cursor
							.getColumnIndex("isSinaShare")) == 0 ? false
							: true;
					boolean isTencentShare = cursor.getInt(cursor
							.getColumnIndex("isTencentShare")) == 0 ? false
							: true;
					boolean isEnd = cursor.getInt(cursor.getColumnIndex("isEnd")) == 0 ? false
							: true;
					int tripType = cursor.getInt(cursor.getColumnIndex("type"));
					long netId = cursor.getLong(cursor.getColumnIndex("netId"));

					// The constructor takes longitude before latitude for both coordinate pairs,
					// and userId comes from the argument, which the where clause makes equal to
					// the row's. isTencentShare has no constructor slot, so it is set afterwards.
					trip = new Trip(id, name, cover, userId, startTime,
							endTime, earthLongitude, earthLatitude,
							marsLongitude, marsLatitude, privacySettings,
							wifiSync, pending, shown, needUpload, isSinaShare,
							isEnd, tripType, netId);
					trip.isTencentShare = isTencentShare;
					break;
				}
			} catch (Exception e) {

			} finally {
				cursor.close();
			}
		}
		return trip;
	}

	/**
	 * 更新行程
	 * 
	 * @param trip
	 *            行程
	 */
	public synchronized int updateTrip(Trip trip) {
		int result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		// Matches trip.id against _id and rewrites every toValues column; returns 0 when trip.id
		// names no row.
		int value = db.update("trips", this.toValues(trip), "_id = ?", new String[] { trip.id
				+ "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * 删除行程
	 * 
	 * @param id
	 *            Trip Id
	 */
	public synchronized int deleteTrip(int id) {
		int result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		// Deletes by _id, not by netId.
		int value = db.delete("trips", "_id=?", new String[] { id
				+ "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * 转换Trip到ContentValues
	 * 
	 * @param trip
	 */
	private ContentValues toValues(Trip trip) {
		// Some names differ: longitude and latitude go to earthLongitude and earthLatitude,
		// privacy to privacySettings, and ended to isEnd. No _id is written, so updates keep the
		// key and inserts leave it to the table.
		ContentValues values = new ContentValues();
		values.put("name", trip.name);
		values.put("cover", trip.cover);
		values.put("userId", trip.userId);

		values.put("earthLongitude", trip.longitude);
		values.put("earthLatitude", trip.latitude);
		values.put("marsLongitude", trip.marsLongitude);
		values.put("marsLatitude", trip.marsLatitude);

		values.put("startTime", trip.startTime);
		values.put("endTime", trip.endTime);

		values.put("needUpload", trip.needUpload ? 1 : 0);
		values.put("pending", trip.pending ? 1 : 0);
		values.put("wifiSync", trip.wifiSync ? 1 : 0);
		values.put("shown", trip.shown);
		values.put("privacySettings", trip.privacy);
		values.put("type", trip.type);
		values.put("isSinaShare", trip.isSinaShare ? 1 : 0);
		values.put("isTencentShare", trip.isTencentShare ? 1 : 0);
		values.put("isEnd", trip.ended ? 1 : 0);
		values.put("netId", trip.netId);
		return values;
	}

}
