/*
 * Serves key-to-value lookups from a prebuilt SQLite file at databasePath, which is assembled by
 * joining two asset parts. getInstance copies the file when it cannot be opened, then creates the
 * helper it keeps in instance. lookupValue queries the "mars" table. If that query throws,
 * lookupValue closes and discards the helper, deletes the file and copies it again. The static
 * copy flag and instance are guarded by the class lock, which lookupValue's recovery block also
 * takes.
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

/**
 * 打开外部的Mars.db数据库, 如果检测出无此数据的表, 重新复制数据库
 */

public class MarsDatabase extends SQLiteOpenHelper {
	private static boolean databaseCopied = false;
	public static final String databasePath = PathUtility.getDbDir().getPath() + "/Mars";
	private static MarsDatabase instance;
	private boolean lookupDisabled = false;
	private Context context;
	
	private MarsDatabase(Context context) {
		// Version 1 with empty onCreate and onUpgrade: the schema comes entirely from the copied
		// file.
		super(context, databasePath, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {
		
	}

	/**
	 * Returns the stored value for key, or key itself when lookups are disabled, no row matches or
	 * the query fails; e.g. key 7 with no row gives 7. The database is closed after each
	 * successful lookup.
	 */
	public synchronized int lookupValue(int key) {
		if (lookupDisabled) {
			return key;
		}
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			int rlt = key;
			
			Cursor c = db.query("mars", null, "key = ?", new String[]{"" + key}, null, null, null);
			if (c != null && c.moveToNext()) {
				rlt = c.getInt(c.getColumnIndex("value"));
			}
			
			if (c != null) {
				c.close();
			}
			db.close();
			
			return rlt;
		} catch (SQLiteException e) {
			Logger.debug("debug", "no table!!");
			// Takes the class lock, the same one the static synchronized methods hold, so
			// re-copying cannot interleave with getInstance or another copy.
			synchronized (MarsDatabase.class) {
				this.close();
				if (instance == this) {
					// Clearing the instance makes the next getInstance build a new helper over the
					// re-copied file.
					instance = null;
				}
				
				File file = new File(databasePath);
				if (file.exists()) {
					file.delete();
				}
				try {
					// Reset so copyBigDataBase does not skip the copy.
					databaseCopied = false;
					copyBigDataBase(context);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return key;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}

	public static synchronized void copyBigDataBase(Context context) throws IOException {
		if (databaseCopied) {
			return;
		}
		
		databaseCopied = true;
		
		OutputStream outstream = new FileOutputStream(databasePath);
		// 数据库在assets中分成两部分存放，依次拼接
		copyAssetPart(context, outstream, 100);
		copyAssetPart(context, outstream, 101);
		outstream.close();
	}
	
	private static void copyAssetPart(Context context, OutputStream outstream, int part) throws IOException {
		String part_file_name = "Mars.db" + "." + part;
		InputStream instream = context.getAssets().open(part_file_name);
		
		byte[] buffer = new byte[1024];
		int readed;
		// Copies in 1024-byte chunks until read returns 0 or -1 at end of stream.
		while ((readed = instream.read(buffer)) > 0) {
			outstream.write(buffer, 0, readed);
		}
		outstream.flush();
		
		instream.close();
	}
		
	/** check database exists or not */
	public static boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			// Here existence means the file opens read-only as a database; any SQLiteException
			// counts as absent.
			db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database does not exist
		}
		if (db != null) {
			db.close();
		}
		
		return db == null ? false : true;
	}
	
	public static synchronized MarsDatabase getInstance(Context context) {
		if (instance == null) {
			boolean exists = databaseExists();
			Logger.debug("debug", "check database = " + exists);
			if (!exists) {
				try {
					copyBigDataBase(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			instance = new MarsDatabase(context);
		}
		
		return instance;
	}
	
}
