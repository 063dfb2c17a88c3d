/*
 * Gives read access to a prebuilt time-zone database that is copied from the app asset "TimeZone"
 * into the directory from PathUtility.getDbDir, not built by SQLite. getInstance creates a single
 * helper, copying the asset first when the file cannot be opened and marking the helper
 * unavailable if the copy throws. findNearestZone takes the timezone rows inside a
 * latitude/longitude box and returns the value of the row nearest by great-circle distance. If
 * that query throws an SQLiteException, the method deletes the file, copies the asset again and
 * ends the process.
 */
package com.oblarel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TimeZoneDatabase extends SQLiteOpenHelper {

	public static final String databasePath = PathUtility.getDbDir().getPath()
			+ "/TimeZone";

	private static TimeZoneDatabase instance = null;

	private Context context;

	/**
	 * Set by getInstance when the asset copy fails; findNearestZone then returns null straight
	 * away.
	 */
	private boolean unavailable = false;

	private TimeZoneDatabase(Context context) {
		super(context, databasePath, null, 1);
		this.context = context;
	}

	/**
	 * onCreate and onUpgrade are empty because the tables and rows come from the copied asset.
	 */
	@Override
	public void onCreate(SQLiteDatabase arg0) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	public synchronized String findNearestZone(double latitude,
			double longitude, double minLatitude, double minLongitude,
			double maxLatitude, double maxLongitude) {

		// Stays null when the helper is unavailable, when no row falls inside the box, or when a
		// low bound exceeds its high bound, since BETWEEN then matches nothing. The result is the
		// nearest point inside the box, not necessarily the nearest overall.
		String ret = null;

		if (unavailable) {
			return ret;
		}

		SQLiteDatabase db = this.getReadableDatabase();

		double minDistance = Double.MAX_VALUE;
		double tempDis = 0;

		try {
			Cursor cursor = db.query("timezone", null,
					"lat BETWEEN ? AND  ?  and lng BETWEEN ?  AND ?",
					new String[] { minLatitude + "", maxLatitude + "",
							minLongitude + "", maxLongitude + "" }, null, null,
					null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String value = cursor.getString(cursor
							.getColumnIndex("value"));
					double pointLat = cursor.getDouble(cursor
							.getColumnIndex("lat"));
					double pointLng = cursor.getDouble(cursor
							.getColumnIndex("lng"));
					tempDis = distance(latitude, longitude, pointLat, pointLng);
					// The starting distance is the largest double, so the first row in
					// the box is always taken.
					if (tempDis < minDistance) {
						minDistance = tempDis;
						ret = value;
					}
				}
				cursor.close();
			}
			cursor.close();
			db.close();
		} catch (SQLiteException e) {
			Logger.debug("debug", "no table!!");
			this.close();
			TimeZoneDatabase.instance = null;
			// replace the broken database file with the bundled asset, then exit
			File f = new File(TimeZoneDatabase.databasePath);
			if (f.exists()) {
				f.delete();
			}
			try {
				copyBigDataBase(this.context);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.exit(-1);
		} 
		return ret;
	}

	public String findTimeZone(double latitude, double longitude, double minLatitude,
			double minLongitude, double maxLatitude, double maxLongitude) {
		return findNearestZone(latitude, longitude, minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * Great-circle distance in meters, rounded to four decimals.
	 */
	public double distance(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		// Haversine on a sphere of radius 6378137 m, with temp converting degrees to radians. For
		// example, two points one degree of latitude apart on one meridian give s6 of about
		// 7.6152e-5, so 2·r·asin(sqrt(s6)) is about 111319.49 m.
		double r = 6378137;
		double temp = 0.017453292519943295;
		double p1 = latitude1 * temp;
		double p2 = latitude2 * temp;
		double s2 = Math.sin((p1 - p2) / 2);
		double s3 = Math.pow(s2, 2);
		double s4 = Math.cos(p1) * Math.cos(p2);
		double s5 = Math.sin(((longitude1 - longitude2) * temp) / 2);
		double s6 = s4 * Math.pow(s5, 2) + s3;
		double s7 = Math.round(2 * r * Math.asin(Math.sqrt(s6)) * 10000);
		return s7 / 10000;
	}

	public static void copyBigDataBase(Context context) throws IOException {
		// Writes over any file at databasePath. The nested finally blocks close both streams even
		// when copying throws, and the IOException still reaches the caller.
		OutputStream myOutput = new FileOutputStream(databasePath);
		try {
			InputStream myInput = context.getAssets().open("TimeZone");
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				myInput.close();
			}
		} finally {
			myOutput.close();
		}
	}

	public static boolean databaseExists() {
		// Counts the database as present only if SQLite can open the path read-only; that handle
		// is closed straight away.
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database doesn't exist yet.

		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB == null ? false : true;
	}

	public synchronized static TimeZoneDatabase getInstance(Context context) {
		// Builds the single helper under the class lock. The Context from the first call is kept
		// for the re-copy in findNearestZone.
		if (instance == null) {

			boolean dbIsExist = TimeZoneDatabase.databaseExists();
			Logger.debug("debug", "check database = " + dbIsExist);
			boolean copyFailed = false;
			if (!dbIsExist) {
				// A failed copy is printed, and the helper is created but marked unavailable.
				try {
					TimeZoneDatabase.copyBigDataBase(context);
				} catch (IOException e) {
					e.printStackTrace();
					copyFailed = true;
				}
			}
			instance = new TimeZoneDatabase(context);
			instance.unavailable = copyFailed;
		}

		return instance;
	}

}
