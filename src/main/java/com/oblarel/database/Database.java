/*
 * Opens the app's SQLite database through SQLiteOpenHelper and keeps its schema at version 14.
 * Callers share one helper from getInstance. For a new file the helper calls onCreate, which
 * builds all eleven tables in one transaction. When the stored version is lower, onUpgrade runs
 * applyVersionUpgrade once for each missing version in ascending order, adding columns or tables
 * and sometimes rebuilding offlineTrips by rename, recreate and copy. The videoInfo and
 * center_point tables come from the same statement text on the create path and the upgrade path.
 */
package com.oblarel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.oblarel.utility.Logger;

public class Database extends SQLiteOpenHelper  {
    /**
     * The single shared helper, set on the first getInstance call and reused afterwards. Access to
     * it goes through the synchronized getInstance.
     */
    private static Database instance;
    /**
     * One statement used both by onCreate and by the version 14 upgrade, so new and upgraded
     * installs get videoInfo from identical SQL. Any change here reaches both paths, and both are
     * run with execSQL directly.
     */
    String videoInfoTableSql = "CREATE TABLE videoInfo (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "videoId TEXT," +
            "videoTitle TEXT," +
            "videoTag TEXT," +
            "videoDes TEXT," +
            "videoPath TEXT," +
            "videoCID TEXT," +
            "videoUID TEXT," +
            "server TEXT," +
            "videoServiceType TEXT," +
            "creationTime TEXT," +
            "priority TEXT," +
            "Encodetype TEXT," +
            "fileName TEXT," +
            "uploadOrResume TEXT," +
            "videoMD5 TEXT," +
            "FileByteSize TEXT," +
            "videoTrackID INTEGER," +
            "isCrop INTEGER," +
            "Range INTEGER" +
            ")";
    /**
     * Private, so the only way to get a helper is getInstance, which keeps one instance per
     * process for this file.
     */
    private Database(Context context) {
        // The file is named "OblaRel" and the schema version is 14. Raising this number needs a
        // matching branch in applyVersionUpgrade and the same change in onCreate. Otherwise fresh
        // installs and upgraded installs end up with different schemas.
        super(context, "OblaRel", null, 14);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, on the first
     * getWritableDatabase or getReadableDatabase call. It builds the full current schema directly,
     * so none of the applyVersionUpgrade branches run for a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.e("create database");
        // Wrapping every CREATE in one transaction means a failure partway leaves no half-built
        // schema: without setTransactionSuccessful, endTransaction rolls back the tables created
        // so far.
        db.beginTransaction();
        try {
            // Users
            db.execSQL("CREATE TABLE users ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "account TEXT NOT NULL,"
                    + "isUsing INTEGER NOT NULL,"
                    + "netId INTEGER,"
                    + "isBindSina INTEGER,"
                    + "isBindTencent INTEGER,"
                    + "isBindQq INTEGER,"
                    + "isHunter INTEGER,"
                    + "isBindWechat INTEGER,"
                    + "userName TEXT DEFAULT '',"
                    + "avatarNorm TEXT DEFAULT '',"
                    + "avatarSmall TEXT DEFAULT '',"
                    + "cookie TEXT " + ")");
            // Trips
            db.execSQL("CREATE TABLE trips ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT NOT NULL,"
                    + "userId INTEGER NOT NULL,"
                    + "cover TEXT,"
                    + "startTime INTEGER NOT NULL,"
                    + "endTime INTEGER NOT NULL,"
                    + "earthLatitude INTEGER,"
                    + "earthLongitude INTEGER,"
                    + "marsLatitude REAL,"
                    + "marsLongitude REAL,"
                    + "privacySettings INTEGER NOT NULL,"
                    + "pending INTEGER NOT NULL,"
                    + "shown INTEGER NOT NULL,"
                    + "needUpload INTEGER NOT NULL,"
                    + "isSinaShare INTEGER,"
                    + "isTencentShare INTEGER,"
                    + "isEnd INTEGER NOT NULL,"
                    + "type INTEGER NOT NULL,"
                    + "netId INTEGER,"
                    + "wifiSync INTEGER NOT NULL "
                    + ")");
            // Tracks
            db.execSQL("CREATE TABLE tracks ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "notes TEXT,"
                    + "photo TEXT,"
                    + "big_photo TEXT,"
                    + "tripId INTEGER NOT NULL,"
                    + "netTripId INTEGER NOT NULL,"
                    + "type INTEGER NOT NULL,"
                    + "earthLatitude REAL NOT NULL,"
                    + "earthLongitude REAL NOT NULL,"
                    + "marsLatitude REAL,"
                    + "marsLongitude REAL,"
                    + "time INTEGER NOT NULL,"
                    + "privacySettings INTEGER NOT NULL,"
                    + "needUpload INTEGER NOT NULL,"
                    + "shown INTEGER NOT NULL,"
                    + "dataReady INTEGER NOT NULL DEFAULT 0,"
                    + "photoSource TEXT,"
                    + "sourceType INTEGER,"
                    + "sync TEXT,"
                    + "poi_id ,"
                    + "countrycode TEXT,"
                    + "city TEXT,"
                    + "province TEXT,"
                    + "mileage_added REAL,"
                    + "netTrackId INTEGER,"
                    + "exif TEXT,"
                    + "time_zone TEXT,"
                    + "isShare INTEGER NOT NULL ,"
                    + "isVideo INTEGER, videoCover TEXT, videoUploadStatus INTEGER, trackVideoProgress INTEGER," +
                    " video_width INTEGER, video_height INTEGER, videoNeedUpload INTEGER," +
                    "video_duration INTEGER,TrackEditId INTEGER,requestId INTEGER,trackVideoID TEXT,cosName TEXT,videoPath TEXT "
                    + ")");
            // Flights
            db.execSQL("CREATE TABLE flights ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "flightNo TEXT,"
                    + "tripId INTEGER NOT NULL,"
                    + "needUpload INTEGER NOT NULL,"
                    + "flight_id INTEGER,"
                    + "isSync INTEGER NOT NULL,"
                    + "arrival_iata TEXT,"
                    + "departure_iata TEXT,"
                    + "stopovers_need_set INTEGER,"
                    + "stopovers_airports TEXT,"
                    + "departure_city TEXT,"
                    + "arrival_city TEXT,"
                    + "status INTEGER,"
                    + "departure_id INTEGER,"
                    + "arrival_id INTEGER,"
                    + "flightTime INTEGER NOT NULL "
                    + ")");
            // Hotels
            db.execSQL("CREATE TABLE hotels ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "hotel_id INTEGER NOT NULL,"
                    + "hotel_verified INTEGER NOT NULL,"
                    + "check_in_date INTEGER NOT NULL,"
                    + "check_out_date INTEGER NOT NULL,"
                    + "currency TEXT,"
                    + "fee REAL,"
                    + "name TEXT NOT NULL,"
                    + "tripId INTEGER NOT NULL,"
                    + "poi_id INTEGER NOT NULL,"
                    + "hotel_netid INTEGER,"
                    + "needUpload INTEGER NOT NULL "
                    + ")");
            // Pois
            db.execSQL("CREATE TABLE pois ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "country TEXT,"
                    + "city TEXT,"
                    + "province TEXT,"
                    + "tel TEXT,"
                    + "time_open TEXT,"
                    + "time_closed TEXT,"
                    + "name TEXT NOT NULL,"
                    + "address TEXT,"
                    + "category INTEGER NOT NULL,"
                    + "fee REAL,"
                    + "lat REAL,"
                    + "lng REAL,"
                    + "description TEXT,"
                    + "currency TEXT,"
                    + "verified INTEGER NOT NULL,"
                    + "date_added INTEGER NOT NULL,"
                    + "tripId INTEGER,"
                    + "net_id INTEGER NOT NULL "
                    + ")");

            // OfflineTrips
            db.execSQL("CREATE TABLE offlineTrips ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "cover TEXT,"
                    + "days INTEGER,"
                    + "lastModified INTEGER,"
                    + "trivialLastModified INTEGER,"
                    + "mileages INTEGER,"
                    + "name TEXT,"
                    + "netId INTEGER,"
                    + "recommendations INTEGER,"
                    + "startTime INTEGER,"
                    + "tracks INTEGER,"
                    + "downEnd INTEGER,"
                    + "tracksJson BLOB,"
                    + "scheduleJson TEXT"
                    + ")");

            //offline
            db.execSQL("CREATE TABLE offline ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "type INTEGER,"
                    + "net_id INTEGER,"
                    + "add_time INTEGER"
                    + ")");

            //offline map
            db.execSQL("CREATE TABLE offlineMaps ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "summary TEXT,"
                    + "last_modified_summary INTEGER,"
                    + "last_modified_map_file INTEGER,"
                    + "size_summary INTEGER,"
                    + "map_url TEXT,"
                    + "last_modified_points INTEGER,"
                    + "size INTEGER,"
                    + "netId INTEGER,"
                    + "size_points INTEGER,"
                    + "cover TEXT,"
                    + "size_map_file INTEGER,"
                    + "size_basic_info INTEGER,"
                    + "last_modified_basic_info INTEGER,"
                    + "subTitle INTEGER,"
                    + "lastModified INTEGER,"
                    + "status INTEGER,"
                    + "name TEXT,"
                    + "route_map_summary TEXT,"
                    + "download_process INTEGER,"
                    + "route_map_poi TEXT" + ")");
            // Uses the same IF NOT EXISTS text as the version 12 upgrade, so the table definition
            // matches whichever path created it.
            db.execSQL("CREATE TABLE IF NOT EXISTS center_point ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "center_centerArea TEXT,"
                    + "center_secondary TEXT,"
                    + "center_latitude TEXT,"
                    + "center_key TEXT,"
                    + "center_longitude TEXT" + ")");
            // Shares videoInfoTableSql with the version 14 branch rather than repeating the column
            // list.
            db.execSQL(videoInfoTableSql);

            // Reached only when every statement above succeeded. If one throws, this is skipped,
            // the finally block rolls back, and the exception leaves onCreate because there is no
            // catch.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure, closing the transaction opened above. It commits
            // only if setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is below 14. The schema is brought
     * forward one version at a time rather than jumping to the final shape.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i("database", "updata now!!! oldVersion = " + oldVersion + "; newVersion = " + newVersion);
        // Only a higher target runs any steps. Equal or lower versions fall through with nothing
        // applied here.
        if (newVersion > oldVersion) {
            // Applies each intermediate version in order. For example, stored version 11 and
            // target 14 calls applyVersionUpgrade with 12, then 13, then 14. Each branch assumes
            // the ones before it already ran, so the order matters: version 4 alters pois, which
            // version 3 creates.
            for (int i = oldVersion+1; i <= newVersion; i++) {
                this.applyVersionUpgrade(db, i);
            }
        }
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default onDowngrade, which throws. Opening a file
     * whose stored version is above 14 therefore proceeds with its schema untouched.
     */
    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Moves the schema from version minus one to version. The if blocks are independent and each
     * tests one number, so one call runs at most one branch. A number with no matching branch,
     * such as 1, does nothing.
     */
    private void applyVersionUpgrade(SQLiteDatabase db, int version) {
        Logger.i("database", "updata version is "+version);

        // Adds the three profile columns that onCreate also declares with an empty-string default.
        // Existing user rows read '' for them.
        if (version == 2) {
            db.execSQL("ALTER TABLE users ADD userName TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD avatarNorm TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD avatarSmall TEXT DEFAULT ''");
        }

        // Adds trip and track columns, then creates flights, hotels, pois and offlineTrips in an
        // earlier, narrower shape. Later branches widen them: versions 4 and 5 add columns, and
        // versions 8 and 11 rebuild offlineTrips.
        if (version == 3) {
            db.execSQL("ALTER TABLE trips ADD isSinaShare INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE trips ADD isEnd INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE tracks ADD countrycode TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE tracks ADD city TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE tracks ADD province TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE tracks ADD poi_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE tracks ADD mileage_added REAL DEFAULT 0");

            // Flights
            db.execSQL("CREATE TABLE flights ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "flightNo TEXT,"
                    + "tripId INTEGER NOT NULL,"
                    + "needUpload INTEGER NOT NULL,"
                    + "flight_id INTEGER,"
                    + "isSync INTEGER NOT NULL,"
                    + "arrival_iata TEXT,"
                    + "departure_iata TEXT,"
                    + "flightTime INTEGER NOT NULL "
                    + ")");
            // Hotels
            db.execSQL("CREATE TABLE hotels ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "hotel_id INTEGER NOT NULL,"
                    + "hotel_verified INTEGER NOT NULL,"
                    + "check_in_date INTEGER NOT NULL,"
                    + "check_out_date INTEGER NOT NULL,"
                    + "currency TEXT,"
                    + "fee REAL,"
                    + "name TEXT NOT NULL,"
                    + "tripId INTEGER NOT NULL,"
                    + "poi_id INTEGER NOT NULL,"
                    + "needUpload INTEGER NOT NULL "
                    + ")");
            // Pois
            db.execSQL("CREATE TABLE pois ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "country TEXT,"
                    + "city TEXT,"
                    + "province TEXT,"
                    + "tel TEXT,"
                    + "time_open TEXT,"
                    + "time_closed TEXT,"
                    + "name TEXT NOT NULL,"
                    + "address TEXT,"
                    + "category INTEGER NOT NULL,"
                    + "fee REAL,"
                    + "lat REAL,"
                    + "lng REAL,"
                    + "description TEXT,"
                    + "currency TEXT,"
                    + "verified INTEGER NOT NULL,"
                    + "date_added INTEGER NOT NULL,"
                    + "net_id INTEGER NOT NULL "
                    + ")");

            // OfflineTrips
            db.execSQL("CREATE TABLE offlineTrips ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "cover TEXT,"
                    + "days INTEGER,"
                    + "lastModified INTEGER,"
                    + "trivialLastModified INTEGER,"
                    + "mileages INTEGER,"
                    + "name TEXT,"
                    + "netId INTEGER,"
                    + "recommendations INTEGER,"
                    + "startTime INTEGER,"
                    + "tracks INTEGER,"
                    + "downEnd INTEGER,"
                    + "tracksJson TEXT,"
                    + "scheduleJson TEXT"
                    + ")");
        }

        // New columns default to 0, so every row that already exists reads 0 for trip type, net
        // ids and pois.tripId until rewritten.
        if (version == 4) {
            db.execSQL("ALTER TABLE trips ADD type INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE trips ADD netId INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE pois ADD tripId INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE tracks ADD netTrackId INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE hotels ADD hotel_netid INTEGER DEFAULT 0");
        }

        // Extends flights from the version 3 shape toward the onCreate column list, with 0 or ''
        // for rows already stored.
        if (version == 5) {
            db.execSQL("ALTER TABLE users ADD isBindTencent INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE flights ADD stopovers_need_set INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE flights ADD stopovers_airports TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE flights ADD departure_city TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE flights ADD arrival_city TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE flights ADD status INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE flights ADD departure_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE flights ADD arrival_id INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE trips ADD isTencentShare INTEGER DEFAULT 0");
        }

        // Existing users read isBindQq as 0.
        if (version == 6) {
            db.execSQL("ALTER TABLE users ADD isBindQq INTEGER DEFAULT 0");
        }

        // Existing tracks read exif and time_zone as empty strings.
        if (version == 7) {
            db.execSQL("ALTER TABLE tracks ADD exif TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE tracks ADD time_zone TEXT DEFAULT ''");
        }

        // Rebuilds offlineTrips, since SQLite's ALTER TABLE cannot redefine an existing table's
        // columns. The steps are: rename the old table aside, create the new one, copy rows, reset
        // lastModified, then drop the old one. The order matters because the copy reads from the
        // renamed table.
        if (version == 8) {
            db.beginTransaction();
            try {
                // Frees the name offlineTrips so the CREATE below can reuse it, while the rows
                // stay readable under temp_offlineTrips.
                db.execSQL("ALTER TABLE offlineTrips RENAME TO temp_offlineTrips");
                db.execSQL("CREATE TABLE offlineTrips (_id INTEGER PRIMARY KEY AUTOINCREMENT,cover TEXT,days INTEGER,lastModified INTEGER,trivialLastModified INTEGER,mileages INTEGER,name TEXT,netId INTEGER,recommendations INTEGER,startTime INTEGER,tracks INTEGER,downEnd INTEGER,tracksJson TEXT,scheduleJson TEXT)");
                // Copies every column by name and keeps _id, so the primary keys stay the same
                // after the rebuild.
                db.execSQL("INSERT INTO offlineTrips(_id, cover, days, lastModified, trivialLastModified, mileages, name, netId, recommendations, startTime, tracks, downEnd, tracksJson, scheduleJson) SELECT _id, cover, days, lastModified, trivialLastModified, mileages, name, netId, recommendations, startTime, tracks, downEnd, tracksJson, scheduleJson FROM temp_offlineTrips");
                // Sets lastModified to 1 in every copied row, whatever value it held before.
                db.execSQL("UPDATE offlineTrips SET lastModified=1");
                // Dropped only after the copy, so the rows have a new home before the old table
                // goes.
                db.execSQL("DROP TABLE temp_offlineTrips");
                // If any statement above throws, the empty catch skips this line. endTransaction
                // then rolls back this branch's steps, and onUpgrade continues with the next
                // version.
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }

        // Existing tracks read big_photo as an empty string.
        if (version == 9) {
            db.execSQL("ALTER TABLE tracks ADD big_photo TEXT DEFAULT ''");
        }
        // Creates the offline index table and the offlineMaps table in one transaction. A failure
        // in any statement rolls back both, and the empty catch lets the loop continue.
        if (version == 10) {
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE offline ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "type INTEGER,"
                        + "net_id INTEGER,"
                        + "add_time INTEGER"
                        + ")");
                // Creates one offline row per offlineTrips row, taking add_time from
                // trivialLastModified and net_id from netId. For example, a trip with netId 7 and
                // trivialLastModified 1000 becomes an offline row with net_id 7 and add_time 1000.
                // The AUTOINCREMENT _id assigns fresh ids.
                db.execSQL("INSERT INTO offline(add_time, net_id) SELECT trivialLastModified add_time, netId net_id FROM offlineTrips");
                // The table was created just above, so only the copied trip rows exist, and each
                // gets type 0. A null type would be left otherwise, because the INSERT does not
                // set it.
                db.execSQL("UPDATE offline SET type=0");
                //offline map
                db.execSQL("CREATE TABLE offlineMaps ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "summary TEXT,"
                        + "last_modified_summary INTEGER,"
                        + "last_modified_map_file INTEGER,"
                        + "size_summary INTEGER,"
                        + "map_url TEXT,"
                        + "last_modified_points INTEGER,"
                        + "size INTEGER,"
                        + "netId INTEGER,"
                        + "size_points INTEGER,"
                        + "cover TEXT,"
                        + "size_map_file INTEGER,"
                        + "size_basic_info INTEGER,"
                        + "last_modified_basic_info INTEGER,"
                        + "subTitle INTEGER,"
                        + "lastModified INTEGER,"
                        + "status INTEGER,"
                        + "name TEXT,"
                        + "route_map_summary TEXT,"
                        + "download_process INTEGER,"
                        + "route_map_poi TEXT" + ")");
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
        // Rebuilds offlineTrips again with the same rename, create, copy, drop pattern as version
        // 8. Here the new table declares tracksJson as BLOB, matching onCreate.
        if (version == 11) {
            String newtablename = "newOfflineTrips";
            String oldTabaleName = "offlineTrips";
            String sql = "ALTER TABLE " + oldTabaleName + " RENAME TO " + newtablename;
            // Leaves tracksJson out of the column list, so every copied row has tracksJson null.
            // The literal 0 in the SELECT writes lastModified 0 into every row. For example, a row
            // with lastModified 1 and some tracksJson comes back with lastModified 0 and
            // tracksJson null, keeping its _id and other fields.
            String insertAllDataSql = "INSERT INTO " + oldTabaleName + " (_id, cover, days, lastModified, trivialLastModified, mileages, name, netId, recommendations, startTime, tracks, downEnd, scheduleJson) SELECT _id, cover, days, 0, trivialLastModified, mileages, name, netId, recommendations, startTime, tracks, downEnd, scheduleJson FROM " + newtablename;
            String dropTable = "DROP TABLE " + newtablename;

            // beginTransaction sits inside the try, so the finally always has a transaction to end
            // once execution gets past it.
            try {
                Logger.i("debug", "version == 11 update");
                db.beginTransaction();

                db.execSQL(sql);

                // Offline_Trips
                db.execSQL("CREATE TABLE offlineTrips ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "cover TEXT,"
                        + "days INTEGER,"
                        + "lastModified INTEGER,"
                        + "trivialLastModified INTEGER,"
                        + "mileages INTEGER,"
                        + "name TEXT,"
                        + "netId INTEGER,"
                        + "recommendations INTEGER,"
                        + "startTime INTEGER,"
                        + "tracks INTEGER,"
                        + "downEnd INTEGER,"
                        + "tracksJson BLOB,"
                        + "scheduleJson TEXT"
                        + ")");
                // Must run after the CREATE and before the DROP. It reads from newOfflineTrips,
                // the name the old table was renamed to.
                db.execSQL(insertAllDataSql);
                db.execSQL(dropTable);
                db.setTransactionSuccessful();
                Logger.i("debug", "version == 11 update successful");
            } catch (Exception e) {
                // On any failure this calls setVersion(10), the version this branch starts from,
                // and prints the stack trace. The transaction stays unmarked, so endTransaction
                // rolls back the rename and copy.
                db.setVersion(10);
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // IF NOT EXISTS makes this a no-op when center_point already exists, so running it against
        // a file that already has the table does not throw.
        if (version == 12) {
            try {
                Logger.debug("database", "execSQL");
                db.beginTransaction();
                db.execSQL("CREATE TABLE IF NOT EXISTS center_point ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "center_centerArea TEXT,"
                        + "center_secondary TEXT,"
                        + "center_latitude TEXT,"
                        + "center_key TEXT,"
                        + "center_longitude TEXT"
                        + ")");
                db.setTransactionSuccessful();
                Logger.debug("database", "----onUpgrade createCenterPointTable");
            } catch (Exception e) {
                e.printStackTrace();
                // Logs an error through android.util.Log. The exception is not rethrown, so the
                // loop goes on to version 13.
                Log.e("database", "创建中心点数据库失败");
            } finally {
                db.endTransaction();
            }
        }
        // Existing users read isHunter as 0.
        if (version == 13) {
            db.execSQL("ALTER TABLE users ADD isHunter INTEGER DEFAULT 0");
        }

        // Adds the video-related track columns in one transaction, then creates videoInfo from the
        // shared statement.
        if (version == 14) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE tracks ADD isVideo INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD videoCover TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE tracks ADD videoPath TEXT DEFAULT ''");
                // The only added column here that defaults to 1, so every track that existed
                // before the upgrade reads videoNeedUpload as 1. All the others read 0 or ''.
                db.execSQL("ALTER TABLE tracks ADD videoNeedUpload INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE tracks ADD trackVideoID TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE tracks ADD videoUploadStatus INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD trackVideoProgress INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD video_width INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD video_height INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD video_duration INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD TrackEditId INTEGER DEFAULT 0");
                // Pre-existing tracks get netTripId 0. onCreate declares this column NOT NULL, so
                // the upgrade path gives it a default value.
                db.execSQL("ALTER TABLE tracks ADD netTripId INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD requestId INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE tracks ADD cosName TEXT DEFAULT ''");
                // Any throw above skips this line, so the whole column batch rolls back together.
                // No track ends up with only some of the video columns.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("database", "数据库升级失败");
            } finally {
                db.endTransaction();
            }
            // Runs after the transaction has ended and outside the try, so it runs whether or not
            // the column batch committed. An exception here propagates out of onUpgrade.
            db.execSQL(videoInfoTableSql);
        }
    }


    /**
     * Synchronized, so concurrent first calls cannot build two helpers. Only the first call's
     * context is used, and later calls ignore their argument.
     */
    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            // Stores the application context instead of the caller's context. The long-lived
            // singleton therefore does not keep an Activity or other short-lived context
            // reachable.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }
}
