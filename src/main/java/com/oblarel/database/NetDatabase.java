package com.oblarel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of id pairs: which server id a local trip, track, flight or hotel row has,
 * kept per type in the "ids" table.
 */
public class NetDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public NetDatabase(Context context) {
        super(context, "OblaRelNetIds", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ids ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "lId INTEGER,"
                + "nId INTEGER,"
                + "type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
