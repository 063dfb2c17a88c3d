/*
 * Stores and reads a trip's flights and hotels in the "flights" and "hotels" tables. Public
 * methods get a database from the Database helper. On the way in, beans become ContentValues
 * through flightToValues, flightSyncValues or hotelToValues. On the way out, cursor rows become
 * beans through cursorToFlight or cursorToHotel. Booleans are written as 1 or 0 and read back with
 * any nonzero value meaning true. Every public method is synchronized on the manager, so calls
 * through one instance run one at a time.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;

import java.util.ArrayList;
import java.util.List;

/**
 * 行程Flight和Hotel的表操作。
 */

public class JourneyDBManager {
	/**
	 * Helper obtained once in the constructor; every method asks it for a readable or writable
	 * database and never closes that database afterwards.
	 */
	private Database database;

	public JourneyDBManager(Context mContext) {
		database = Database.getInstance(mContext);
	}

	/**
	 * 插入一条航班记录。
	 * 
	 * @param flight
	 * @return 新记录的行ID
	 */
	public synchronized long insertFlight(Flight flight) {
		SQLiteDatabase db = database.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row ID, or -1 if the insert failed, and that value
		// is passed straight back to the caller.
		long result = db.insert("flights", null,
				flightToValues(flight));
		return result;
	}

	/**
	 * Hotel counterpart of insertFlight; returns the new row ID or -1.
	 */
	public synchronized long insertHotel(Hotel hotel) {
		SQLiteDatabase db = database.getWritableDatabase();
		long result = db.insert("hotels", null, hotelToValues(hotel));
		return result;
	}

	/**
	 * Looks up a stored hotel by the argument's hotelId, checkInDate and checkOutDate only,
	 * ignoring its other fields; returns the first matching row as a new Hotel, or null if none
	 * matches.
	 */
	public synchronized Hotel findHotel(Hotel hotel) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = null;
		Hotel hotelForFind = null;
		
		// Each key becomes a selection argument by string concatenation, e.g. hotelId 42 becomes
		// "42", and is bound to a ? placeholder rather than spliced into the SQL text.
		cursor = db.query(
				"hotels",
				null,
				"hotel_id = ? and check_in_date = ? and check_out_date = ? ",
				new String[] { "" + hotel.hotelId, "" + hotel.checkInDate, "" + hotel.checkOutDate}, null,
				null, null);
		
		if (cursor != null) {
			// A single moveToNext rather than a loop, so only the first row is used when several
			// share the same id and dates.
			if (cursor.moveToNext()) {
				hotelForFind = cursorToHotel(cursor);
			}
			cursor.close();
		}
		
		return hotelForFind;
	}
	
	/**
	 * 根据行程ID获取航班记录，按航班时间排序。
	 * 
	 * @param tripId
	 *            行程ID
	 * @return
	 */
	public synchronized List<Flight> getFlightsByTripId(int tripId) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = null;
		List<Flight> flightList = new ArrayList<Flight>();
		// Sorted by flightTime ascending, so flights come back in time order; an unknown tripId
		// yields an empty list, not null.
		cursor = db.query("flights", null, "tripId = ? ",
				new String[] { "" + tripId }, null, null,
				"flightTime");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				flightList.add(cursorToFlight(cursor));
			}
			cursor.close();
		}
		return flightList;
	}

	public synchronized List<Hotel> getHotelsByTripId(int tripId) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = null;
		List<Hotel> hotelList = new ArrayList<Hotel>();
		// Sorted by check_in_date ascending; a trip with no hotels gives an empty list.
		cursor = db.query("hotels", null, "tripId = ? ",
				new String[] { "" + tripId }, null, null,
				"check_in_date");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				hotelList.add(cursorToHotel(cursor));
			}
			cursor.close();
		}
		return hotelList;
	}

	/** 计算待同步Flight数量 */
	public synchronized int countFlightsToUpload(int tripId) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = null;
		int cnt = 0;

		// Counts this trip's flights whose needUpload column is 1, as flightToValues writes for
		// needUpload true; the result is the cursor's row count, which the sort order does not
		// change.
		cursor = db.query("flights", null,
				"needUpload = ? and tripId = ? ", new String[] { "1", "" + tripId }, null,
				null, "flightTime");

		if (cursor != null) {
			cnt += cursor.getCount();
			cursor.close();
		}

		return cnt;
	}
	
	/** 计算待同步Hotel数量 */
	public synchronized int countHotelsToUpload(int tripId) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = null;
		int cnt = 0;

		// Same count for the trip's hotels flagged needUpload; 0 when none are pending.
		cursor = db.query("hotels", null,
				"needUpload = ? and tripId = ? ", new String[] { "1", "" + tripId }, null,
				null, "check_in_date");

		if (cursor != null) {
			cnt += cursor.getCount();
			cursor.close();
		}

		return cnt;
	}

	/**
	 * Full column set for insertFlight and updateFlight; _id is never written here, so
	 * updateFlight matches on it without changing it.
	 */
	private ContentValues flightToValues(Flight flight) {
		ContentValues values = new ContentValues();
		values.put("tripId", flight.tripId);
		values.put("flightNo", flight.flightNo);
		values.put("flightTime", flight.flightTime);
		values.put("needUpload", flight.needUpload ? 1 : 0);
		values.put("isSync", flight.isSync ? 1 : 0);
		values.put("flight_id", flight.flightId);
		values.put("arrival_iata", flight.arrivalIata);
		values.put("departure_iata", flight.departureIata);
		values.put("stopovers_need_set", flight.stopoversNeedSet ? 1 : 0);
		values.put("departure_city", flight.departureCity);
		values.put("arrival_city", flight.arrivalCity);
		values.put("status", flight.status);
		values.put("departure_id", flight.departureId);
		values.put("stopovers_airports", flight.stopoversAirports);
		values.put("arrival_id", flight.arrivalId);
		return values;
	}

	/**
	 * Subset for updateFlightByFlightId: it leaves out tripId, flightNo, flightTime, needUpload,
	 * departure_id and arrival_id, so those columns keep their stored values on a sync update.
	 */
	private ContentValues flightSyncValues(Flight flight) {
		ContentValues values = new ContentValues();
		values.put("isSync", flight.isSync ? 1 : 0);
		values.put("flight_id", flight.flightId);
		values.put("arrival_iata", flight.arrivalIata);
		values.put("departure_iata", flight.departureIata);
		values.put("departure_city", flight.departureCity);
		values.put("arrival_city", flight.arrivalCity);
		values.put("stopovers_need_set", flight.stopoversNeedSet ? 1 : 0);
		values.put("stopovers_airports", flight.stopoversAirports);
		values.put("status", flight.status);
		return values;
	}
	
	/**
	 * Shared by insertHotel and updateHotel; like flightToValues it never writes _id.
	 */
	private ContentValues hotelToValues(Hotel hotel) {
		ContentValues values = new ContentValues();
		values.put("hotel_id", hotel.hotelId);
		// verified is passed as a Boolean. cursorToHotel reads this column as an int and
		// treats nonzero as true.
		values.put("hotel_verified", hotel.verified);
		values.put("name", hotel.name);
		values.put("check_in_date", hotel.checkInDate);
		values.put("check_out_date", hotel.checkOutDate);
		values.put("tripId", hotel.tripId);
		values.put("fee", hotel.fee);
		values.put("currency", hotel.currency);
		values.put("hotel_netid", hotel.hotelNetId);
		values.put("needUpload", hotel.needUpload ? 1 : 0);
		values.put("poi_id", hotel.poiId);
		return values;
	}

	/**
	 * Reads every column by name through getColumnIndex, so the column order of the query result
	 * does not matter; the queries pass null for columns and so return all of them.
	 */
	private Flight cursorToFlight(Cursor cursor) {
		Flight flight = new Flight();
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String flight_num = cursor.getString(cursor
				.getColumnIndex("flightNo"));
		long departure_time = cursor.getLong(cursor
				.getColumnIndex("flightTime"));
		int need_upload = cursor.getInt(cursor
				.getColumnIndex("needUpload"));
		int trip_id = cursor.getInt(cursor.getColumnIndex("tripId"));
		int has_synced = cursor.getInt(cursor
				.getColumnIndex("isSync"));
		String arrival_iata = cursor.getString(cursor
				.getColumnIndex("arrival_iata"));
		String departure_iata = cursor.getString(cursor
				.getColumnIndex("departure_iata"));
		long flight_id = cursor.getLong(cursor
				.getColumnIndex("flight_id"));
		int stopoverneedtoset = cursor.getInt(cursor
				.getColumnIndex("stopovers_need_set"));
		String arrivalCity = cursor.getString(cursor
				.getColumnIndex("arrival_city"));
		String departureCity = cursor.getString(cursor
				.getColumnIndex("departure_city"));
		String stopoverairports = cursor.getString(cursor
				.getColumnIndex("stopovers_airports"));
		int flightStatus = cursor.getInt(cursor
				.getColumnIndex("status"));
		long departurePoiId = cursor.getLong(cursor
				.getColumnIndex("departure_id"));
		long arrivalPoiId = cursor.getLong(cursor
				.getColumnIndex("arrival_id"));

		flight.id = id;
		flight.flightNo = flight_num;
		flight.flightTime = departure_time;
		// Integer flags become booleans: 0 is false and any other value, e.g. 1, is true.
		flight.needUpload = need_upload == 0 ? false : true;
		flight.tripId = trip_id;
		flight.departureIata = departure_iata;
		flight.flightId = flight_id;
		flight.arrivalIata = arrival_iata;
		flight.isSync = has_synced == 0 ? false : true;
		flight.stopoversNeedSet = stopoverneedtoset == 0 ? false : true;
		flight.arrivalCity = arrivalCity;
		flight.departureCity = departureCity;
		flight.stopoversAirports = stopoverairports;
		flight.status = flightStatus;
		flight.departureId = departurePoiId;
		flight.arrivalId = arrivalPoiId;

		return flight;
	}
	
	/**
	 * Mirror of hotelToValues: fee is read as a double, and hotel_verified and needUpload become
	 * booleans with nonzero meaning true.
	 */
	private Hotel cursorToHotel(Cursor cursor) {
		Hotel hotel = new Hotel();
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		long check_in_date = cursor.getLong(cursor
				.getColumnIndex("check_in_date"));
		long check_out_date = cursor.getLong(cursor
				.getColumnIndex("check_out_date"));
		long hotel_id = cursor.getLong(cursor.getColumnIndex("hotel_id"));
		long hotel_net_id = cursor.getLong(cursor.getColumnIndex("hotel_netid"));
		int hotel_verified = cursor.getInt(cursor.getColumnIndex("hotel_verified"));
		double fee = cursor.getDouble(cursor.getColumnIndex("fee"));
		String currency = cursor.getString(cursor
				.getColumnIndex("currency"));
		int need_upload = cursor.getInt(cursor
				.getColumnIndex("needUpload"));
		int trip_id = cursor.getInt(cursor.getColumnIndex("tripId"));
		String hotel_name = cursor.getString(cursor.getColumnIndex("name"));
		long poi_id = cursor.getLong(cursor.getColumnIndex("poi_id"));

		
		hotel.id = id;
		hotel.checkInDate = check_in_date;
		hotel.checkOutDate = check_out_date;
		hotel.hotelId = hotel_id;
		hotel.verified = hotel_verified == 0 ? false : true;
		hotel.needUpload = need_upload == 0 ? false : true;
		hotel.fee = fee;
		hotel.currency = currency;
		hotel.tripId = trip_id;
		hotel.name = hotel_name;
		hotel.poiId = poi_id;
		hotel.hotelNetId = hotel_net_id;
		
		return hotel;
	}
	
	/**
	 * 根据id更新一条航班的记录。
	 * 
	 * @param flight
	 * @return 更新成功返回1，否则返回0
	 */
	public synchronized int updateFlight(Flight flight) {
		SQLiteDatabase db = database.getWritableDatabase();
		// Matches on the local _id; returns 1 when at least one row changed and 0 when no row has
		// that id.
		int result = db.update("flights", flightToValues(flight),
				"_id = ?", new String[] { "" + flight.id });
		return result <= 0 ? 0 : 1;
	}

	public synchronized int updateFlightByFlightId(Flight flight) {
		SQLiteDatabase db = database.getWritableDatabase();
		// Matches on flight_id instead of _id and updates every row carrying it; three matching
		// rows still return 1, so the result only says whether any row changed.
		int result = db.update("flights",
				flightSyncValues(flight), "flight_id = ?",
				new String[] { "" + flight.flightId });
		return result <= 0 ? 0 : 1;
	}

	/**
	 * Rewrites the hotelToValues columns of the row whose _id equals hotel.id; returns 1 or 0 as
	 * updateFlight does.
	 */
	public synchronized int updateHotel(Hotel hotel) {
		SQLiteDatabase db = database.getWritableDatabase();
		int result = db.update("hotels",
				hotelToValues(hotel), "_id = ?",
				new String[] { "" + hotel.id });
		return result <= 0 ? 0 : 1;
	}
	
	public synchronized int deleteHotel(long id) {
		SQLiteDatabase db = database.getWritableDatabase();
		int result = db.delete("hotels", 
				"_id = ?", new String[] { "" + id });
		return result <= 0 ? 0 : 1;
	}
	
	public synchronized int deleteFlight(long id) {
		SQLiteDatabase db = database.getWritableDatabase();
		int result = db.delete("flights", 
				"_id = ?", new String[] { "" + id });
		return result <= 0 ? 0 : 1;
	}
	
	/**
	 * Removes every hotel of the trip. A trip with 4 hotels returns 1 and a trip with none returns
	 * 0, so 0 alone does not signal an error.
	 */
	public synchronized int deleteHotelsByTripId(int tripId) {
		SQLiteDatabase db = database.getWritableDatabase();
		int result = db.delete("hotels", 
				"tripId = ?", new String[] { "" + tripId });
		return result <= 0 ? 0 : 1;
	}
	
	/**
	 * Flight counterpart of deleteHotelsByTripId, with the same 1 or 0 result.
	 */
	public synchronized int deleteFlightsByTripId(int tripId) {
		SQLiteDatabase db = database.getWritableDatabase();
		int result = db.delete("flights", 
				"tripId = ?", new String[] { "" + tripId });
		return result <= 0 ? 0 : 1;
	}

}
