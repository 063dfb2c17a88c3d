/*
 * Stores offline-downloaded trips and route maps in the Database helper, using three tables:
 * offlineTrips, offlineMaps and offline, a list whose entries each point at one trip or map by its
 * netId. insertTrip also adds an offline entry of status 0, and getOffLines pages those entries
 * newest first, with readOffLine loading the trip (status 0) or map (status 1) behind each one.
 * Trips and maps are read two ways: queryTrip and queryMap fill the summary fields, while getTrip
 * and getMap also load bulky columns such as the packed tracksJson or the map's route summary,
 * points of interest and progress. Every query method is synchronized on the manager; updates and
 * deletes return 1 when a row changed and 0 otherwise, while inserts return 1 or the -1 that
 * SQLiteDatabase.insert gives on failure.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblarel.bean.OffLine;
import com.oblarel.bean.OffLineTrip;
import com.oblarel.net.bean.NetRouteMap;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OffLineDBManager {

	private Database mDatabase;
	private final int version = 1;
	/**
	 * Projection used by queryTrip, which leaves out tracksJson and scheduleJson. readTrip looks
	 * each column up by the name at a fixed position in this array, so reordering it (for example
	 * moving name away from index 6) sends values into the wrong fields.
	 */
	private String[] columns = { "_id", "cover", "days", "lastModified",
			"trivialLastModified", "mileages", "name", "netId",
			"recommendations", "startTime", "tracks", "downEnd" };

	public OffLineDBManager(Context context) {
		mDatabase = Database.getInstance(context);
	}

	/**
	 * insert offLineTrip.
	 * 
	 * @param offLineTrip
	 */
	public synchronized long insertTrip(OffLineTrip offLineTrip) {
		// The offline entry is added only when SQLite returns a positive row id, so a failed
		// insert returns -1 and lists nothing. The entry gets status 0, this trip's netId and the
		// current time as add_time, and its own insert result is ignored.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		result = db.insert("offlineTrips", null, toValues(offLineTrip));
		if (result > 0) {
			result = 1;
			OffLine offLine = new OffLine();
			// OffLine.updateTime carries the netId here; toValues(OffLine) writes it to net_id and
			// readOffLine uses it to find the trip again.
			offLine.updateTime = offLineTrip.netId;
			offLine.status = 0;
			offLine.createTime = System.currentTimeMillis();
			insertOffLine(offLine);
		}
		return result;
	}

	/**
	 * update map.
	 * 
	 * @param routeMap
	 */
	public synchronized long updateMap(NetRouteMap routeMap) {
		// Rewrites the offlineMaps row with this netId from toValues(NetRouteMap), which also
		// stamps lastModified with the current time. status, download_process, route_map_poi and
		// route_map_summary are not in those values, so they keep what was stored.
		long value = 0;
		SQLiteDatabase database = mDatabase.getWritableDatabase();
		value = database.update("offlineMaps", toValues(routeMap),
				"netId=?", new String[] { routeMap.netId + "" });
		if (value > 0) {
			value = 1;
		}
		return value;
	}

	/**
	 * insert offLine
	 * 
	 * @param offLine
	 */
	public synchronized long insertOffLine(OffLine offLine) {
		// Only positive row ids are collapsed to 1, so a failed insert returns -1.
		long value = 0;
		SQLiteDatabase database = mDatabase.getWritableDatabase();
		value = database.insert("offline", null, toValues(offLine));
		if (value > 0) {
			value = 1;
		}
		return value;
	}

	/**
	 * update offline trip
	 * 
	 * @param offLineTrip
	 */
	public synchronized long updateTrip(OffLineTrip offLineTrip) {
		// Rewrites every column from toValues(OffLineTrip), including the packed tracksJson, on
		// rows with this netId. scheduleJson is not among them and keeps its value.
		long value = 0;
		SQLiteDatabase database = mDatabase.getWritableDatabase();
		value = database.update("offlineTrips", toValues(offLineTrip),
				"netId=?", new String[] { offLineTrip.netId + "" });
		if (value > 0) {
			value = 1;
		}
		return value;
	}

	/**
	 * update offLineTrip's schedule.
	 * 
	 * @param netID
	 * @param value
	 */
	public synchronized long updateSchedule(long netID, String value) {
		// The schedule text is stored as given, unlike tracksJson, which is packed;
		// getScheduleJson reads it back.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("scheduleJson", value);
		result = db.update("offlineTrips", values, "netId=?",
				new String[] { netID + "" });
		if (result > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * update offLineTrip's trackJson.
	 * 
	 * @param netID
	 * @param value
	 */
	public synchronized long updateTracks(long netID, String value) {
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Packed the same way as in toValues(OffLineTrip), so readTripWithTracks can unpack it
		// with Utility.unzipToString.
		values.put("tracksJson", Utility.zipString(value));
		result = db.update("offlineTrips", values, "netId=?",
				new String[] { netID + "" });
		if (result > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * Returns an empty string when no row has this netId; if several rows share it, the loop keeps
	 * the last one.
	 */
	public synchronized String getScheduleJson(long netID) {
		String ret = "";
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips", new String[]{"scheduleJson"}, "netId=?", new String[]{netID + ""}, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ret = cursor.getString(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Full read: every column of the first row for netID, with tracksJson unpacked by
	 * readTripWithTracks. Returns null when nothing matches; queryTrip is the lighter variant that
	 * skips the tracks.
	 */
	public synchronized OffLineTrip getTrip(long netID) {
		OffLineTrip offLineTrip = null;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips", null, "netId=?",
				new String[] { netID + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				offLineTrip = readTripWithTracks(cursor);
			}
			cursor.close();
		}
		return offLineTrip;
	}

	/**
	 * Detailed read through readMapDetail, adding route summary, points of interest, progress, map
	 * URL and map file size to the readMap fields. Returns null when no row matches.
	 */
	public synchronized NetRouteMap getMap(long netID) {
		NetRouteMap map = null;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineMaps", null, "netId=?",
				new String[] { netID + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				map = readMapDetail(cursor);
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * Light read limited to the columns array, so tracksJson and scheduleJson are never loaded;
	 * readOffLine uses it for status-0 entries.
	 */
	public synchronized OffLineTrip queryTrip(long netId) {
		OffLineTrip trip = null;
		SQLiteDatabase database = mDatabase.getReadableDatabase();
		Cursor cursor = database.query("offlineTrips", columns,
				"netId=?", new String[] { netId + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				trip = readTrip(cursor);
			}
			cursor.close();
		}
		return trip;
	}

	/**
	 * query map by netId.
	 * 
	 * @param netId
	 */
	public synchronized NetRouteMap queryMap(long netId) {
		// Selects all columns but fills only the readMap subset, leaving progress, route summary
		// and points of interest unset; readOffLine uses it for status-1 entries.
		NetRouteMap map = null;
		SQLiteDatabase database = mDatabase.getReadableDatabase();
		Cursor cursor = database.query("offlineMaps", null,
				"netId=?", new String[] { netId + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				map = readMap(cursor);
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * query offLine byLimit.
	 * 
	 * @param start
	 * @param length
	 */
	public synchronized List<OffLine> getOffLines(int start, int length) {
		// The limit string is SQLite's "offset, count" form: start 20 and length 10 give "20, 10",
		// the 21st to 30th entries by add_time, newest first. readOffLine runs another query for
		// each row while this cursor is open, and re-entering the synchronized queryTrip or
		// queryMap works because Java monitors are reentrant.
		List<OffLine> offLines = new ArrayList<OffLine>();
		SQLiteDatabase database = mDatabase.getReadableDatabase();
		Cursor cursor = database.query("offline", null, null, null,
				null, null, "add_time DESC", start + ", " + length);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				offLines.add(readOffLine(cursor));
			}
			cursor.close();
		}
		return offLines;
	}

	/**
	 * query offLine count.
	 */
	public synchronized int countOffLines() {
		// Loads every _id of the offline table and takes the cursor's row count; returns 0 if the
		// query gives no cursor.
		int count = 0;
		SQLiteDatabase database = mDatabase.getReadableDatabase();
		Cursor cursor = database.query("offline",
				new String[] { "_id" }, null, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * update offLineTrip's downEnd flag.
	 * 
	 * @param netId
	 * @param downEnd
	 */
	public synchronized long updateTripDownEnd(long netId, int downEnd) {
		// netId is written back with its own value, so the row's key stays the same. isTripDownEnd
		// treats only the value 1 as finished.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("netId", netId);
		values.put("downEnd", downEnd);
		long value = db.update("offlineTrips", values, "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * update map status.
	 * 
	 * @param netId
	 * @param status
	 */
	public synchronized long updateMapStatus(long netId, int status) {
		// In this class only this method and updateMapProgress write status; toValues(NetRouteMap)
		// never does.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		long value = db.update("offlineMaps", values, "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * update map downLoad progress.
	 * 
	 * @param netId
	 * @param status
	 * @param progress
	 */
	public synchronized long updateMapProgress(long netId, int status,
			long progress) {
		// Progress and status change in one update statement. readMapDetail reads progress back
		// into downloadProcess.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("download_process", progress);
		values.put("status", status);
		long value = db.update("offlineMaps", values, "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * check offLineTrip exists.
	 * 
	 * @param netID
	 */
	public synchronized boolean hasTrip(long netID) {
		// True when at least one row has this netId, judged by the cursor's row count alone.
		boolean ret = false;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips",
				new String[] { "_id" }, "netId=?",
				new String[] { netID + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				ret = true;
			}
			cursor.close();
		}
		return ret;
	}

	public synchronized boolean isTripDownEnd(long netID) {
		// Only the first matching row is checked, and only a stored 1 counts: 0, any other number
		// or a missing row all give false.
		boolean ret = false;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips",
				new String[] { "downEnd" }, "netId=?",
				new String[] { netID + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext() && cursor.getInt(0) == 1) {
				ret = true;
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * get OffLineTrip lastModified.
	 * 
	 * @param netID
	 */
	public synchronized long getTripLastModified(long netID) {
		// Returns -1 when no trip has this netId, so a missing trip can be told apart from a
		// stored 0.
		long ret = -1;
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips",
				new String[] { "lastModified" }, "netId=?",
				new String[] { netID + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * delete trip by netId
	 * 
	 * @param id
	 */
	public synchronized long deleteTrip(long id) {
		// The parameter is matched against netId, not _id. The offline entry with that net_id
		// stays until deleteOffLine removes it.
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		long value = db.delete("offlineTrips", "netId=?",
				new String[] { id + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * delete offline
	 * 
	 * @param netId
	 */
	public synchronized long deleteOffLine(long netId) {
		// Matches the offline table's net_id column, which toValues(OffLine) fills from
		// updateTime.
		long value = 0;
		SQLiteDatabase database = mDatabase.getWritableDatabase();
		value = database.delete("offline", "net_id=?",
				new String[] { netId + "" });
		if (value > 0) {
			value = 1;
		}
		return value;
	}

	/**
	 * delete map.
	 * 
	 * @param netId
	 */
	public synchronized long deleteMap(long netId) {
		long value = 0;
		SQLiteDatabase database = mDatabase.getWritableDatabase();
		value = database.delete("offlineMaps", "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			value = 1;
		}
		return value;
	}

	/**
	 * query all netIds with their trip names.
	 */
	public synchronized Map<Long, String> getTripNames() {
		// Maps each stored netId to its trip name; if two rows shared a netId, the later one read
		// would overwrite the earlier. The map is empty when there are no trips.
		Map<Long, String> nameMaps = new HashMap<Long, String>();
		SQLiteDatabase db = this.mDatabase.getReadableDatabase();
		Cursor cursor = db.query("offlineTrips", new String[] {
				"netId", "name" }, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				nameMaps.put(cursor.getLong(0), cursor.getString(1));
			}
			cursor.close();
		}
		return nameMaps;
	}

	public synchronized long updateMapRoutePoi(long netId, String routePoi) {
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("route_map_poi", routePoi);
		long value = db.update("offlineMaps", values, "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * route_map_summary is a different column from summary, which toValues(NetRouteMap) sets;
	 * readMapDetail is what reads it back.
	 */
	public synchronized long updateMapSummary(long netId, String summary) {
		long result = 0;
		SQLiteDatabase db = this.mDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("route_map_summary", summary);
		long value = db.update("offlineMaps", values, "netId=?",
				new String[] { netId + "" });
		if (value > 0) {
			result = 1;
		}
		return result;
	}

	/**
	 * OffLineTrip to ContentValues.
	 * 
	 * @param offLineTrip
	 */
	public ContentValues toValues(OffLineTrip offLineTrip) {
		// Used by insertTrip and updateTrip. _id and scheduleJson are left out, and tracksJson is
		// packed through Utility.zipString.
		ContentValues values = new ContentValues();
		values.put("cover", offLineTrip.cover);
		values.put("days", offLineTrip.days);
		values.put("lastModified", offLineTrip.lastModified);
		values.put("mileages", offLineTrip.mileages);
		values.put("name", offLineTrip.name);
		values.put("netId", offLineTrip.netId);
		values.put("recommendations", offLineTrip.recommendations);
		values.put("startTime", offLineTrip.startTime);
		values.put("tracks", offLineTrip.tracks);
		values.put("tracksJson", Utility.zipString(offLineTrip.tracksJson));
		values.put("trivialLastModified", offLineTrip.trivialLastModified);
		values.put("downEnd", offLineTrip.downEnd);
		return values;
	}

	/**
	 * OffLine to ContentValues.
	 * 
	 * @param offLine
	 */
	public ContentValues toValues(OffLine offLine) {
		// Field and column names differ: status goes to type, createTime to add_time, and
		// updateTime (the target's netId) to net_id. readOffLine maps type and net_id back but not
		// add_time, which only orders getOffLines.
		ContentValues values = new ContentValues();
		values.put("type", offLine.status);
		values.put("add_time", offLine.createTime);
		values.put("net_id", offLine.updateTime);
		return values;
	}

	/**
	 * NetRouteMap to ContentValues。
	 * 
	 * @param map
	 */
	public ContentValues toValues(NetRouteMap map) {
		// lastModified comes from the clock at each call, not from the map object, so each
		// updateMap refreshes it.
		ContentValues values = new ContentValues();
		values.put("summary", map.summary);
		values.put("last_modified_summary", map.last_modified_summary);
		values.put("last_modified_map_file", map.last_modified_map_file);
		values.put("size_summary", map.size_summary);
		values.put("last_modified_points", map.last_modified_points);
		values.put("size_points", map.size_points);
		values.put("size_map_file", map.size_map_file);
		values.put("size_basic_info", map.size_basic_info);
		values.put("last_modified_basic_info", map.last_modified_basic_info);
		values.put("cover", map.cover);
		values.put("subTitle", map.subTitle);
		values.put("size", map.size);
		values.put("name", map.name);
		values.put("netId", map.netId);
		values.put("map_url", map.map_url);
		values.put("lastModified", System.currentTimeMillis());
		return values;
	}

	/**
	 * cursor => OffLineTrip。
	 * 
	 * @param cursor
	 */
	public OffLineTrip readTrip(Cursor cursor) {
		// The cursor must hold every column named in the array, which both queryTrip's projection
		// and getTrip's select-all satisfy. tracksJson is left unset.
		OffLineTrip offLineTrip = new OffLineTrip();
		offLineTrip.id = cursor.getLong(cursor.getColumnIndex("_id"));
		offLineTrip.cover = cursor
				.getString(cursor.getColumnIndex(columns[1]));
		offLineTrip.days = cursor.getInt(cursor.getColumnIndex(columns[2]));
		offLineTrip.lastModified = cursor.getLong(cursor.getColumnIndex(columns[3]));
		offLineTrip.mileages = cursor.getInt(cursor.getColumnIndex(columns[5]));
		offLineTrip.name = cursor.getString(cursor.getColumnIndex(columns[6]));
		offLineTrip.netId = cursor.getLong(cursor.getColumnIndex(columns[7]));
		offLineTrip.recommendations = cursor.getInt(cursor.getColumnIndex(columns[8]));
		offLineTrip.startTime = cursor.getLong(cursor.getColumnIndex(columns[9]));
		offLineTrip.tracks = cursor.getInt(cursor.getColumnIndex(columns[10]));
		offLineTrip.trivialLastModified = cursor.getLong(cursor.getColumnIndex(columns[4]));
		offLineTrip.downEnd = cursor.getInt(cursor.getColumnIndex(columns[11]));
		return offLineTrip;
	}

	/**
	 * cursor=>NetRoutemap
	 * 
	 * @param cursor
	 */
	public NetRouteMap readMap(Cursor cursor) {
		// Fills the list-level fields only; the cursor must include each named column.
		NetRouteMap map = new NetRouteMap();
		map.id = cursor.getLong(cursor.getColumnIndex("_id"));
		map.cover = cursor.getString(cursor.getColumnIndex("cover"));
		map.subTitle = cursor.getString(cursor.getColumnIndex("subTitle"));
		map.name = cursor.getString(cursor.getColumnIndex("name"));
		map.netId = cursor.getLong(cursor.getColumnIndex("netId"));
		map.size = cursor.getLong(cursor.getColumnIndex("size"));
		map.status = cursor.getInt(cursor.getColumnIndex("status"));
		map.last_modified_points = cursor.getLong(cursor
				.getColumnIndex("last_modified_points"));
		map.last_modified_basic_info = cursor.getLong(cursor
				.getColumnIndex("last_modified_basic_info"));
		map.last_modified_map_file = cursor.getLong(cursor
				.getColumnIndex("last_modified_map_file"));
		map.last_modified_summary = cursor.getLong(cursor
				.getColumnIndex("last_modified_summary"));
		return map;
	}

	/**
	 * cursor=>tripWithTracks.
	 * 
	 * @param cursor
	 */
	public OffLineTrip readTripWithTracks(Cursor cursor) {
		// The cursor must include tracksJson, which queryTrip's projection lacks, so getTrip is
		// the caller in this class.
		OffLineTrip trip = readTrip(cursor);
		trip.tracksJson = Utility.unzipToString(cursor.getBlob(cursor.getColumnIndex("tracksJson")));
		return trip;
	}

	/**
	 * cursor==>netRoutemap.
	 * 
	 * @param cursor
	 */
	public NetRouteMap readMapDetail(Cursor cursor) {
		// getMap is the caller in this class; its select-all cursor supplies these extra columns.
		NetRouteMap map = readMap(cursor);
		map.route_map_summary = cursor.getString(cursor
				.getColumnIndex("route_map_summary"));
		map.route_map_poi = cursor.getString(cursor
				.getColumnIndex("route_map_poi"));
		map.downloadProcess = cursor.getLong(cursor
				.getColumnIndex("download_process"));
		map.map_url = cursor.getString(cursor.getColumnIndex("map_url"));
		map.size_map_file = cursor.getLong(cursor.getColumnIndex("size_map_file"));
		return map;
	}

	public OffLine readOffLine(Cursor cursor) {
		// Each entry finds its target by net_id: status 0 loads the trip and status 1 the map, and
		// any other status leaves both null. If the target row has been deleted, the lookup also
		// gives null.
		OffLine offLine = new OffLine();
		offLine.id = cursor.getLong(cursor.getColumnIndex("_id"));
		offLine.status = cursor.getInt(cursor.getColumnIndex("type"));
		offLine.updateTime = cursor.getLong(cursor.getColumnIndex("net_id"));
		if (offLine.status == 0) {
			offLine.trip = queryTrip(offLine.updateTime);
		} else if (offLine.status == 1) {
			offLine.route = queryMap(offLine.updateTime);
		}
		return offLine;
	}
}
