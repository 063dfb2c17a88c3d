/*
 * Keeps a two-way mapping between local ids and network ids in the "ids" table of a NetDatabase
 * owned by this manager, with each pair tagged by an int type. Each method opens the database,
 * does one insert, query or delete, and closes it before returning.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NetIdDBManager {
    private NetDatabase database;
    
    public NetIdDBManager(Context context) {
        database = new NetDatabase(context);
    }
    
    /**
     * Returns 1 when insert reports a positive row id and 0 otherwise, including the -1 that
     * insert gives on failure.
     */
    public synchronized int insertIdPair(long lId, long nId, int type) {
        SQLiteDatabase db = database.getWritableDatabase();
        int rlt = 0;
        
        ContentValues values = new ContentValues();
        values.put("lId", lId);
        values.put("nId", nId);
        values.put("type", type);
        
        long id = db.insert("ids", null, values);
        if (id > 0) {
            rlt = 1;
        }
        if (db != null) {
            db.close();
        }
        return rlt;
    }

    /**
     * Returns the nId of the first row matching lId and type, or -1 when there is none.
     */
    public synchronized long getNetId(long lId, int type) {
        SQLiteDatabase db = database.getReadableDatabase();
        
        long rlt = -1;
        Cursor c = db.query("ids", null, "lId=? and type=?", new String[]{"" + lId, "" + type}, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                rlt = c.getLong(c.getColumnIndex("nId"));
            }
            c.close();
        }
        if (db != null) {
            db.close();
        }
        return rlt;
    }
    
    /**
     * Returns 1 if at least one pair was deleted, 0 if none matched.
     */
    public synchronized int deleteIdPair(long lId, int type) {
        SQLiteDatabase db = database.getWritableDatabase();
        int rlt = 1;

        int count = db.delete("ids", "lId=? and type=?", new String[]{"" + lId, "" + type});
        if (count <= 0) {
            rlt = 0;
        }
        
        if (db != null) {
            db.close();
        }
        
        return rlt;
    }

    /**
     * Reverse lookup by nId and type; lId is read as an int, and -1 means no mapping.
     */
    public synchronized int getLocalId(long nId, int type) {
        SQLiteDatabase db = database.getReadableDatabase();
        
        int lId = -1;
        Cursor c = db.query("ids", null, "nId=? and type=?", new String[]{"" + nId, "" + type}, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                lId = c.getInt(c.getColumnIndex("lId"));
            }
            c.close();
        }
        if (db != null) {
            db.close();
        }
        return lId;
    }
    
}
