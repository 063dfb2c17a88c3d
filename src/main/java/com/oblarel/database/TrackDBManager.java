/*
 * Stores and reads trip moments ("tracks") and places ("pois") in two SQLite tables through the
 * shared Database helper. Each public method is synchronized on this manager, opens a readable or
 * writable handle, and runs one query, update or delete. Writes turn a Track into column values
 * with toContentValues, and reads rebuild it with cursorToTrack. cursorToTrack looks up the linked
 * poi row for each track, and when that poi is gone it writes the track back with its poi cleared
 * and marked for upload, so some read methods also write. updatePoi also flags every track that
 * refers to the changed poi for upload again.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.oblarel.bean.Track;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * track数据库管理类
 */
public class TrackDBManager {
    /**
     * Helper from Database.getInstance; each method gets its readable or writable SQLiteDatabase
     * from it on every call rather than keeping a handle.
     */
    private Database database;
    /**
     * In this class it is used only by getTracksByTrip, which passes it to
     * AMapLocationUtility.correctCoordinate.
     */
    private Context context;

    /**
     * Callers should share one manager per thread group, because the synchronized methods lock
     * only this instance, not the database.
     */
    public TrackDBManager(Context context) {
        super();
        database = Database.getInstance(context);
        this.context = context;
    }

    /**
     * 添加一个track
     * 
     * @param track
     * @return 
     */
    public synchronized long insertTrack(Track track) {
        // Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed; the
        // track's own id field is not written to the row and is not updated here.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = toContentValues(track);

        return db.insert("tracks", null, values);
    }

    /**
     * 批量插入track
     * 
     * @param insertTracks
     * @return 插入track的数量
     */
    public synchronized int insertTracks(List<Track> insertTracks) {
        // Every Track is converted before the transaction starts, so an exception from
        // toContentValues (such as null notes) stops the call before any row is written.
        SQLiteDatabase db = database.getWritableDatabase();
        List<ContentValues> values = new ArrayList<ContentValues>();

        int length = insertTracks.size();
        for (int i = 0; i < length; i++) {
            values.add(toContentValues(insertTracks.get(i)));
        }
        int count = 0;
        // The inserts run inside one transaction so a large list is committed in one go instead of
        // one commit per row.
        db.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                // SQLiteDatabase.insert returns -1 on a failed row instead of throwing, so failed
                // rows are skipped and only successful ones are counted; for 5 tracks with one
                // rejected the result is 4.
                if (db.insert("tracks", null, values.get(i)) != -1) count++;
                // If another thread is waiting for the database, this commits the rows inserted so
                // far and starts a new transaction, so rows before a yield stay saved even if a
                // later step throws.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs even when an insert throws; without setTransactionSuccessful having been
            // reached, the open part of the transaction is rolled back.
            db.endTransaction();
        }
        return count;
    }

    /**
     * 批量插入track
     *
     * @param insertTracks
     * @return 插入track的数量
     */
    public synchronized int insertTrackBatch(List<Track> insertTracks) {
        // Follows the same steps as insertTracks: convert all tracks first, insert them in one
        // yielding transaction, and return how many inserts did not return -1.
        SQLiteDatabase db = database.getWritableDatabase();
        List<ContentValues> values = new ArrayList<ContentValues>();

        int length = insertTracks.size();
        for (int i = 0; i < length; i++) {
            values.add(toContentValues(insertTracks.get(i)));
        }
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                // A failed insert returns -1 and is left out of the count rather than stopping the
                // loop.
                if (db.insert("tracks", null, values.get(i)) != -1) count++;
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * 更新一个track
     * 
     * @param track
     * @return
     */
    public synchronized int updateTrack(Track track) {
        // Overwrites every column toContentValues writes for the row whose _id matches track.id;
        // video columns are left unchanged when the track is not a video, because toContentValues
        // only adds them for videos.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = toContentValues(track);
        long nRet = db.update("tracks", values, "_id = ?",
                              new String[] { "" + track.id });

        // Collapses the affected row count to 1 or 0, so callers learn only whether any row
        // matched.
        return nRet > 0 ? 1 : 0;
    }

    /**
     * Matches on both the local _id and netTripId, so nothing is written when the row has since
     * been moved to a different netTripId; returns 1 if a row changed, else 0.
     */
    public synchronized int updateTrackByIdAndNetTrip(Track trackInfo) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = toContentValues(trackInfo);
        long nRet = db.update("tracks", values,
                "_id =? and netTripId =?", new String[]{String.valueOf(trackInfo.id),
                        String.valueOf(trackInfo.netTripId)});

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 批量更新track的needUpload
     * 
     * @param track
     * @param new_trip_id
     * @return
     */
    public synchronized int updateUploadStateByNetTrack(Track track, long new_trip_id) {
        // Copies only the upload flags of one track to every row with the same netTrackId that
        // belongs to a different local trip, leaving all other columns alone.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("needUpload", track.needUpload ? 1 : 0);
        // The video flags and progress are copied only for a video track; mVideoInfo must then be
        // non-null.
        if (track.isVideo) {
            VideoInfo videoInfo = track.mVideoInfo;
            values.put("videoNeedUpload", videoInfo.videoNeedUpload ? 1 : 0);
            values.put("videoUploadStatus", videoInfo.uploadStatus);
            values.put("trackVideoProgress", videoInfo.videoProgress);
        }
        // The tripId != new_trip_id clause skips the rows of the trip given by new_trip_id, so
        // only the other local copies of the same remote track are changed.
        long nRet = db.update("tracks", values, "netTrackId =? and tripId != ?", new String[] {String.valueOf(track.netTrackId), String.valueOf(new_trip_id)});
        return nRet > 0 ? 1 : 0;
    }

    /**
     * Writes the full column set of the track to every row sharing its netTrackId, which may be
     * several rows in different local trips; returns 1 if at least one row changed.
     */
    public synchronized int updateTrackByNetTrackId(Track trackInfo) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = toContentValues(trackInfo);
        int nRet = db.update("tracks", values, "netTrackId =? ", new String[] { String.valueOf(trackInfo.netTrackId) });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 批量更新Track
     * 
     * @param updateTracks
     * @return 更新成功数量
     */
    public synchronized int updateTracks(List<Track> updateTracks) {
        // Unlike updateTrack, this returns the total number of rows changed across the list, not 1
        // or 0.
        SQLiteDatabase db = database.getWritableDatabase();
        List<ContentValues> values = new ArrayList<ContentValues>();

        int length = updateTracks.size();
        for (int i = 0; i < length; i++) {
            values.add(toContentValues(updateTracks.get(i)));
        }
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                // Each track is matched by its local _id; a track whose id has no row adds 0 to
                // the count.
                count += db.update("tracks",
                                   toContentValues(updateTracks.get(i)), "_id = ?",
                                   new String[] { "" + updateTracks.get(i).id });
                // May commit the updates done so far if another thread is waiting, so a later
                // failure does not undo them.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * 将moment标记为已经执行过“获取数据”动作的状态
     * 
     * @param photoPath
     * @param isReady
     * @return 更新成功返回1，否则返回0
     */
    public synchronized int setDataReadyByPhoto(String photoPath, boolean isReady) {
        // Sets only the dataReady column on every row whose photo path equals photoPath; several
        // rows sharing the same photo are all changed.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dataReady", isReady ? 1 : 0);
        boolean success = false;
        // photoPath is used as a bind argument, so a null value is not allowed by the platform's
        // bind rules.
        int count = db.update("tracks", values, "photo = ?",
                new String[] { photoPath });
        success = count > 0;
        Logger.e("updata track by photoPath = " + (success ? 1 : 0));
        return success ? 1 : 0;
    }

    /**
     * 批量设置是否需要上传
     * 
     * @param trip_id
     * @param needUpload
     * @return
     */
    public synchronized int setNeedUploadByTrip(int trip_id, boolean needUpload) {
        // Only rows of type 0 are changed, which getTracksByUploadState and countUnuploadedTracks
        // (type 1 and up) never return.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("needUpload", needUpload ? 1 : 0);
        // The second bind value is the opposite of needUpload, so only rows that actually need to
        // flip are touched; the result is 1 if at least one row changed, for example 0 when every
        // type 0 row already has the wanted value.
        long nRet = db.update("tracks", values,
                "type = 0 and tripId=? and needUpload=?",
                new String[] { "" + trip_id, (needUpload ? 0 : 1) + "" });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 根据ID获取track
     * 
     * @param id
     * @return
     */
    public synchronized Track getTrackById(int id) {
        SQLiteDatabase db = database.getReadableDatabase();
        // _id is expected to be unique, so only the first row is read and null is returned when
        // none matches.
        Cursor cursor = db.query("tracks", null, "_id = ?",
                new String[] { "" + id }, null, null, null);
        Track track = null;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                track = cursorToTrack(cursor);
                break;
            }
            cursor.close();
        }
        return track;
    }

    /**
     * 根据NetTrackId获取Track（跳过photo为网络地址的记录）
     *
     * @param NetId
     * @return
     */
    public synchronized Track getTrackByNetTrackId(long NetId) {
        SQLiteDatabase db = database.getReadableDatabase();
        // Several local rows can share one netTrackId; the first acceptable row in query order is
        // returned, or null if none qualifies.
        Cursor cursor = db.query("tracks", null, "netTrackId = ?", new String[]{String.valueOf(NetId)}, null, null, null);
        Track track = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String photo = cursor.getString(cursor.getColumnIndex("photo"));
                if(photo == null || !photo.startsWith("http://")) {
                    track = cursorToTrack(cursor);
                    break;
                }
            }
            cursor.close();
        }
        return track;
    }

    /**
     * 根据TrackEditId取track
     *
     * @param editId
     * @return
     */
    public synchronized Track getTrackByEditId(int editId) {
        SQLiteDatabase db = database.getReadableDatabase();
        // Rows are matched by TrackEditId, which may include the row whose own _id equals editId.
        Cursor cursor = db.query("tracks", null, "TrackEditId = ?",
                new String[] { String.valueOf(editId) }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The row whose _id equals editId is skipped, so the result is another row
                // carrying the same edit id; if only that row exists the method returns null.
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                //排除本条数据 取其他编辑的moment
                if (id == editId)
                    continue;
                Track track = cursorToTrack(cursor);
                // The cursor is closed here because the early return skips the close after the
                // loop.
                cursor.close();
                return track;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * 根据旅行记获取Track
     * 
     * @param tripId
     * @return
     */
    public synchronized List<Track> getTracksByTrip(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> values = new ArrayList<Track>();
        // Rows are sorted by time ascending; the list is never null, only empty when nothing
        // matches.
        Cursor cursor = db.query("tracks", null, "tripId = ? ",
                new String[] { "" + tripId }, null, null, "time");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Track track = cursorToTrack(cursor);
                // A row is treated as having no coordinates only when both earth values equal
                // 2000.0; such a row is kept only if its poi can supply coordinates, otherwise it
                // is left out of the result.
                if (track.earthLatitude == 2000.0 && track.earthLongitude == 2000.0) {
                    // 无坐标时使用poi的坐标
                    if (track.poi_id > 0 && track.netPoi.lat > 0) {
                        track.earthLatitude = track.netPoi.lat;
                        track.earthLongitude = track.netPoi.lng;
                        // The poi coordinates are copied into the earth fields and then passed to
                        // correctCoordinate as longitude then latitude; the result is used only in
                        // memory and not saved.
                        double[] earth = AMapLocationUtility.correctCoordinate(track.earthLongitude,
                                                                               track.earthLatitude,
                                                                               context);
                        // The returned array holds longitude at index 0 and latitude at index 1,
                        // which is why the indexes appear swapped against the field order.
                        track.marsLatitude = earth[1];
                        track.marsLongitude = earth[0];
                        values.add(track);
                    }
                } else {
                    values.add(track);
                }
            }
            cursor.close();
        }
        return values;
    }

    /**
     * 获取已上传或未上传的track列表
     * 
     * @param tripId
     * @param isNeedUpload
     *            true 待上传的；false，已上传的
     * @return
     */
    public synchronized List<Track> getTracksByUploadState(int tripId, boolean isNeedUpload) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> values = new ArrayList<Track>();
        // Only type 1 rows are returned, sorted by time; isNeedUpload true selects rows with
        // needUpload 1, false selects needUpload 0.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and tripId=? and type=?", new String[]{(isNeedUpload ? 1 : 0) + "", "" + tripId, "1"},
                null, null, "time");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return values;
    }

    /**
     * 获取同一netId下的所有待更新trip的track（除本地外）
     *
     * @param currentTripId
     * @param netId
     * @param isNeedUpload
     *            true 待上传的；false，已上传的
     * @return
     */
    public synchronized List<Track> getOtherTracksByNetTrip(final int currentTripId, final long netId, boolean isNeedUpload) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> values = new ArrayList<>();
        // Looks across every local trip with this netTripId, limited to type 1 rows in the given
        // upload state, ordered by time.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and netTripId=? and type=?", new String[]{(isNeedUpload ? 1 : 0) + "", String.valueOf(netId), "1"},
                null, null, "time");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("tripId"));
                // Rows belonging to currentTripId are dropped in Java after the query, so the
                // result holds only the other local copies of the remote trip.
                if (currentTripId != tripId)
                    values.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return values;
    }

    /**
     * 获取type不小于指定类型的所有moment
     * 
     * @param type
     * @param id
     *            trip id
     * */

    public synchronized List<Track> getTracksByTypeAndTrip(int type, int id) {

        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> trackList = new ArrayList<Track>();
        Cursor cursor;
        // type >= ? keeps every type equal to or above the given one, so passing 0 returns every
        // row of the trip; results are in time order.
        cursor = db.query("tracks", null,
                "type >= ? and tripId = ?",
                new String[] { "" + type, "" + id }, null, null, "time");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Track track = cursorToTrack(cursor);
                trackList.add(track);
            }
            cursor.close();
        }
        return trackList;
    }

    /**
     * 根据trip的netId查询所有非当前tripId的track
     *
     * @param currentTripId
     * @param netId
     * @return
     */
    public synchronized List<Track> getOtherTracksByNetTripType(final int currentTripId, final long netId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> trackList = new ArrayList<>();
        Cursor cursor;
        // Takes every row of type 1 or higher under this netTripId regardless of upload state,
        // then drops the rows of currentTripId below.
        cursor = db.query("tracks", null,
                "type >= ? and netTripId = ?",
                new String[] { String.valueOf(1), String.valueOf(netId) }, null, null, "time");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int tripId = cursor.getInt(cursor.getColumnIndex("tripId"));
                // The filter on tripId is done per row here instead of in SQL; each kept row still
                // goes through cursorToTrack and its poi lookup.
                if (currentTripId != tripId)
                    trackList.add(cursorToTrack(cursor));
            }
            cursor.close();
        }
        return trackList;
    }

    /**
     * 获取指定上传状态、type为0的Track列表
     */
    public synchronized List<Track> getTracksByUploadStateAndType(int tripId, boolean isNeedUpload) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> values = new ArrayList<Track>();
        // Same query as getTracksByUploadState but for type 0 rows only, ordered by time.
        Cursor cursor = db.query("tracks", null,
                "needUpload = ? and tripId = ? and type = ? ", new String[]{(isNeedUpload ? 1 : 0) + "", "" + tripId, "0"},
                null, null, "time");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return values;
    }

    /**
     * 根据ID删除track
     * 
     * @param id
     * @return
     */
    public synchronized int deleteTrackById(int id) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Returns 1 if the row existed and was removed, 0 otherwise; pois linked to the track are
        // left in place.
        long nRet = db.delete("tracks", "_id = ?", new String[] { "" + id });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 根据TrackEditId删除track
     *
     * @param editId
     * @return
     */
    public synchronized int deleteTrackByEditId(int editId) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Removes every row carrying this TrackEditId, including the row whose _id equals editId,
        // unlike getTrackByEditId, which skips it.
        long nRet = db.delete("tracks", "TrackEditId = ?",
                new String[] { String.valueOf(editId) });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 根据旅行记id删除Track
     * 
     * @param tripId
     * @return
     */
    public synchronized int deleteTracksByTrip(int tripId) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Removes all tracks of the local trip whatever their upload state; returns 1 if any row
        // was deleted.
        long nRet = db.delete("tracks", "tripId = ?",
                new String[] { "" + tripId });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 通过NetTripId删除Track
     *
     * @param NetId
     * @return
     */
    public synchronized int deleteTracksByNetTrip(long NetId) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Removes the rows of every local trip linked to this remote trip id.
        long nRet = db.delete("tracks", "netTripId = ?",
                new String[]{String.valueOf(NetId)});

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 根据旅行记id删除已经上传的Track
     * 
     * @param tripId
     * @return
     */
    public synchronized int deleteUploadedTracksByTrip(int tripId) {
        SQLiteDatabase db = database.getWritableDatabase();
        // needUpload 0 limits the delete to rows not waiting for upload, so pending work of the
        // trip is kept.
        long nRet = db.delete("tracks", "tripId = ? and needUpload=?",
                new String[] { String.valueOf(tripId), String.valueOf(0) });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 删除旅行记下所有非当前tripId的已上传的Track
     *
     * @param tripId
     * @param netId
     * @return
     */
    public synchronized int deleteOtherTracksByNetTrip(int tripId, long netId) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Deletes rows not waiting for upload that share the remote trip id but belong to a
        // different local trip, keeping tripId's own rows and any pending rows.
        long nRet = db.delete("tracks", "netTripId = ? and needUpload= ? and tripId != ? ",
                new String[] { String.valueOf(netId), String.valueOf(0), String.valueOf(tripId) });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * 获取旅行记的封面照片
     * 
     * @param tripId
     * @return
     */
    public synchronized String getTripCoverPhoto(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        String coverPath = "";
        // Rows with an empty photo are excluded and the rest are sorted by time, so the earliest
        // row with a photo decides the cover.
        Cursor cursor = db.query("tracks", null,
                "tripId = ? and photo <> \"\"", new String[] { "" + tripId }, null, null,
                "time");
        if (cursor != null) {
            // Only the first row is read; when no row qualifies the method returns the empty
            // string it started with.
            if (cursor.moveToNext()) {
                //判断是不是视频 如果是视频，取本地缩略图路径
                int isVideo = cursor.getInt(cursor.getColumnIndex("isVideo"));
                // A video row supplies its local cover column instead of its photo column, and
                // either column may be null in the database, in which case null is returned.
                if (isVideo == 1) {
                    coverPath = cursor.getString(cursor.getColumnIndex("videoCover"));
                } else {
                    coverPath = cursor.getString(cursor.getColumnIndex("photo"));
                }
            }
            cursor.close();
        }

        return coverPath;
    }

    /**
     * 获取指定旅行记中有照片的Track
     * 
     * @param tripId
     * @return
     */
    public synchronized List<Track> getTracksWithPhotoByTrip(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> trackList = new ArrayList<Track>();
        // The empty photo check is done in SQL; rows whose photo is NULL also fail the <>
        // comparison and are not returned.
        Cursor cursor = db.query("tracks", null, "photo <> ? and tripId = ?",
                new String[] { "", "" + tripId }, null, null, "time");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                trackList.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return trackList;
    }

    /**
     * 获取指定来源、指定旅行记的Track列表
     * 
     * @param tripId
     * @param sourceType
     * @return
     */
    public synchronized List<Track> getTracksWithPhotoBySourceType(int tripId, int sourceType) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> trackList = new ArrayList<Track>();
        // Adds a sourceType match to the filter of getTracksWithPhotoByTrip; results are sorted by
        // time.
        Cursor cursor = db.query("tracks", null,
                "photo <> ? and tripId = ? and sourceType = ? ",
                new String[] { "", "" + tripId, "" + sourceType }, null, null, "time");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                trackList.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return trackList;
    }

    /**
     * 获取Track中未上传的数量
     * 
     * @param tripId
     * @return
     */
    public synchronized int countUnuploadedTracks(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int nCount = 0;
        // Counts rows of type 1 or higher waiting for upload; every column is fetched only to read
        // getCount.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and tripId=? and type>=?", new String[] { "1", "" + tripId, "1" },
                null, null, null);
        if (cursor != null) {
            // getCount counts all rows of the result, so no loop over the cursor is needed.
            nCount = cursor.getCount();
            cursor.close();
        }

        return nCount;
    }

    /**
     * 获取可上传的 track 和 video 的总数
     * @param tripId
     * @return
     */
    public synchronized int countUploadableItems(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int needUpload = 0;
        // Counts rows of type 1 or higher waiting for upload, checking the disk for videos; photos
        // are counted as they are.
        Cursor cursor = db.query("tracks", null, "needUpload=? and tripId=? and type>=?", new String[]{"1", "" + tripId, "1"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int isVideo = cursor.getInt(cursor.getColumnIndex("isVideo"));
                if (isVideo == 1) {
                    String durl = cursor.getString(cursor.getColumnIndex("videoPath"));
                    String purl = cursor.getString(cursor.getColumnIndex("photo"));
                    // A video counts when its local file exists; File.exists is checked only after
                    // the path is known to be non-empty.
                    if (!TextUtils.isEmpty(durl) && new File(durl).exists()) {
                        needUpload++;
                    } else if (!TextUtils.isEmpty(purl)) {
                        needUpload++;
                    }
                } else {
                    needUpload++;
                }
            }
            cursor.close();
        }
        return needUpload;
    }


    /**
     * 获取可上传的数量（视频需有本地文件）
     *
     * @param tripId
     * @return
     */
    public synchronized int countUploadableVideos(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int uploadable = 0;
        // Same filter as countUploadableItems, but a video counts only when its local file exists;
        // a photo value does not make up for a missing file.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and tripId=? and type>=?", new String[]{"1", "" + tripId, "1"},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int isVideo = cursor.getInt(cursor.getColumnIndex("isVideo"));
                if (isVideo == 1) {
                    String durl = cursor.getString(cursor.getColumnIndex("videoPath"));
                    // For example three pending rows, one photo and two videos with only one file
                    // on disk, give 2.
                    if (!TextUtils.isEmpty(durl) && new File(durl).exists()) {
                        uploadable++;
                    }
                } else {
                    uploadable++;
                }
            }
            cursor.close();
        }
        return uploadable;
    }

    /**
     * 获取Track中未上传的数量
     *
     * @param netId
     * @return
     */
    public synchronized int countUnuploadedTracksByNetTrip(long netId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int nCount = 0;
        // Same count as countUnuploadedTracks but taken across every local trip linked to the
        // remote trip id.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and netTripId=? and type>=?", new String[] { "1", String.valueOf(netId), "1" },
                null, null, null);
        if (cursor != null) {
            nCount = cursor.getCount();
            cursor.close();
        }

        return nCount;
    }

    /**
     * 获取Track中可上传的数量 (视频可能无源文件)
     *
     * @param netId
     * @return
     */
    public synchronized int countUploadableTracksByNetTrip(long netId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int nCount = 0;
        // Counts pending rows of type 1 or higher across the remote trip, with the same file check
        // for videos as countUploadableVideos.
        Cursor cursor = db.query("tracks", null,
                "needUpload=? and netTripId=? and type>=?", new String[] { "1", String.valueOf(netId), "1" },
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int isVideo = cursor.getInt(cursor.getColumnIndex("isVideo"));
                if (isVideo == 1) {
                    String durl = cursor.getString(cursor.getColumnIndex("videoPath"));
                    // A video row adds to the count only if its videoPath is non-empty and the
                    // file is on disk.
                    if (!TextUtils.isEmpty(durl) && new File(durl).exists()) {
                        nCount++;
                    }
                } else {
                    nCount++;
                }
            }
        }
        cursor.close();

        return nCount;
    }

    /**
     * 获取旅行记下，“数据”未准备好的moment
     * 
     * @param tripId
     * @return
     */
    public synchronized List<Track> getTracksNotReadyByTrip(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> trackList = new ArrayList<Track>();
        // Returns rows whose dataReady is 0 in time order; setDataReadyByPhoto is the method here
        // that flips the flag.
        Cursor cursor = db.query("tracks", null, "dataReady = ? and tripId = ?",
                new String[] { "0", "" + tripId }, null, null, "time");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                trackList.add(cursorToTrack(cursor));
            }
            cursor.close();
        }

        return trackList;
    }

    /**
     * 计算type为0的待上传Track数量
     *
     * @param tripId
     * @return
     */
    public synchronized int countPhotoTracksToUpload(int tripId) {
        SQLiteDatabase db = database.getReadableDatabase();
        int nCount = 0;
        // Counts pending type 0 rows only, the rows setNeedUploadByTrip changes.
        Cursor cursor = db.query("tracks", null,
                "needUpload = ? and tripId = ? and type=0", new String[] {"1", "" + tripId }, null,
                null, null);

        if (cursor != null) {
            nCount = cursor.getCount();
            cursor.close();
        }

        return nCount;
    }

    /**
     * Builds the column set shared by insert and every full update; the _id column is not
     * included, so the database assigns it on insert and the where clause chooses the row on
     * update.
     */
    private ContentValues toContentValues(Track track) {
        ContentValues values = new ContentValues();
        // 连续多个换行合并为一个空行
        values.put("notes", track.notes.replaceAll("\\n{2,}","\n\n"));
        values.put("photo", track.photo);
        values.put("big_photo", track.bigPhoto);
        values.put("tripId", track.tripId);
        values.put("netTripId", track.netTripId);
        values.put("type", track.type);
        values.put("earthLatitude", track.earthLatitude);
        values.put("earthLongitude", track.earthLongitude);
        values.put("marsLatitude", track.marsLatitude);
        values.put("marsLongitude", track.marsLongitude);
        values.put("shown", track.shown);
        values.put("time", track.time);
        values.put("needUpload", track.needUpload ? 1 : 0);
        values.put("isShare", track.isShare ? 1 : 0);
        values.put("privacySettings", track.privacySettings);
        values.put("dataReady", track.dataReady ? 1 : 0);
        values.put("photoSource", track.photoSource);
        values.put("sourceType", track.sourceType);
        values.put("sync", track.sync);
        values.put("poi_id", track.poi_id);
        values.put("city", track.city);
        values.put("countrycode", track.countryCode);
        values.put("province", track.province);
        values.put("mileage_added", track.mileage_added);
        values.put("netTrackId", track.netTrackId);
        values.put("exif", track.exif);
        values.put("time_zone", track.timeZone);
        values.put("TrackEditId", track.editId);
        values.put("requestId", track.requestId);
        values.put("isVideo", track.isVideo ? 1 : 0);
        // Video columns and cosName are written only for video tracks; mVideoInfo must then be
        // non-null, and for other tracks these columns keep their stored or default values.
        if (track.isVideo) {
            VideoInfo videoInfo = track.mVideoInfo;
            values.put("videoCover", videoInfo.localCover);
            values.put("videoPath", videoInfo.videoPath);
            values.put("videoNeedUpload", videoInfo.videoNeedUpload ? 1 : 0);
            values.put("trackVideoID", videoInfo.videoId);
            values.put("videoUploadStatus", videoInfo.uploadStatus);
            values.put("trackVideoProgress", videoInfo.videoProgress);

            values.put("video_width", videoInfo.width);
            values.put("video_height", videoInfo.height);
            values.put("video_duration", videoInfo.duration);

            values.put("cosName", track.cosName);
        }
        return values;
    }

    /**
     * Reads every column by name, so each column must exist in the result; the caller must have
     * moved the cursor onto a row before calling.
     */
    private Track cursorToTrack(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String notes = cursor.getString(cursor.getColumnIndex("notes"));
        String photo = cursor.getString(cursor.getColumnIndex("photo"));
        String bigPhoto = cursor.getString(cursor.getColumnIndex("big_photo"));
        int tripId = cursor.getInt(cursor.getColumnIndex("tripId"));
        long netTripId = cursor.getLong(cursor.getColumnIndex("netTripId"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        double earthLatitude = cursor.getDouble(cursor
                .getColumnIndex("earthLatitude"));
        double earthLongitude = cursor.getDouble(cursor
                .getColumnIndex("earthLongitude"));
        double marsLatitude = cursor
                .getDouble(cursor.getColumnIndex("marsLatitude"));
        double marsLongitude = cursor
                .getDouble(cursor.getColumnIndex("marsLongitude"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));

        int needUpload = cursor.getInt(cursor.getColumnIndex("needUpload"));
        int isShare = cursor.getInt(cursor.getColumnIndex("isShare"));
        int privacySettings = cursor.getInt(cursor
                .getColumnIndex("privacySettings"));
        int shown = cursor.getInt(cursor.getColumnIndex("shown"));
        long netTrackId = cursor.getLong(cursor.getColumnIndex("netTrackId"));
        int dataReady = cursor.getInt(cursor.getColumnIndex("dataReady"));
        String photoSource = cursor.getString(cursor.getColumnIndex("photoSource"));
        int sourceType = cursor.getInt(cursor.getColumnIndex("sourceType"));
        String sync = cursor.getString(cursor.getColumnIndex("sync"));
        String exif = cursor.getString(cursor.getColumnIndex("exif"));
        String timeZone = cursor.getString(cursor.getColumnIndex("time_zone"));
        int isVideo = cursor.getInt(cursor.getColumnIndex("isVideo"));
        int videoWidth = cursor.getInt(cursor.getColumnIndex("video_width"));
        int videoHeight = cursor.getInt(cursor.getColumnIndex("video_height"));
        int editId = cursor.getInt(cursor.getColumnIndex("TrackEditId"));
        int requestId = cursor.getInt(cursor.getColumnIndex("requestId"));
        String cosName = cursor.getString(cursor.getColumnIndex("cosName"));
        //视频信息
        String videoLocalCover = cursor.getString(cursor.getColumnIndex("videoCover"));
        String videoPath = cursor.getString(cursor.getColumnIndex("videoPath"));
        int videoNeedUpload = cursor.getInt(cursor.getColumnIndex("videoNeedUpload"));
        String videoId = cursor.getString(cursor.getColumnIndex("trackVideoID"));
        int uploadStatus = cursor.getInt(cursor.getColumnIndex("videoUploadStatus"));
        int videoProgress = cursor.getInt(cursor.getColumnIndex("trackVideoProgress"));
        int duration = cursor.getInt(cursor.getColumnIndex("video_duration"));
        
        long poiId = cursor.getLong(cursor.getColumnIndex("poi_id"));
        
        // Each row with a positive poi_id costs one extra query on pois through getPoiById; the
        // monitor is reentrant, so the nested synchronized call does not block.
        NetPoi poi = null;
        if (poiId > 0){
            poi = getPoiById(poiId);
        }

        String city = cursor.getString(cursor.getColumnIndex("city"));
        String province = cursor.getString(cursor.getColumnIndex("province"));
        String countryCode = cursor.getString(cursor.getColumnIndex("countrycode"));
        double mileage_added = cursor
                .getDouble(cursor.getColumnIndex("mileage_added"));

        // Most fields go through the constructor and the rest are set below; the boolean columns
        // are stored as 1 or 0 and only 1 counts as true.
        Track track = new Track(id, notes, photo, tripId, earthLatitude, earthLongitude,
                marsLatitude, marsLongitude, type, isShare == 1, privacySettings, time, shown,
                needUpload == 1, poiId);
        track.dataReady = dataReady == 1;
        track.photoSource = photoSource;
        track.sourceType = sourceType;
        track.sync = sync;
        track.netPoi = poi;
        track.mileage_added = mileage_added;
        track.city = city;
        track.province = province;
        track.countryCode = countryCode;
        track.netTrackId = netTrackId;
        track.exif = exif;
        track.timeZone = timeZone;
        track.bigPhoto = bigPhoto;
        track.editId = editId;
        track.netTripId = netTripId;
        track.requestId = requestId;
        track.isVideo = isVideo == 1;
        // VideoInfo is built only when isVideo is 1, so mVideoInfo is left unset for other tracks
        // even if video columns hold data.
        if (track.isVideo) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.localCover = videoLocalCover;
            videoInfo.videoPath = videoPath;
            videoInfo.videoNeedUpload = videoNeedUpload == 1;
            videoInfo.videoId = videoId;
            videoInfo.uploadStatus = uploadStatus;
            videoInfo.videoProgress = videoProgress;
            videoInfo.width = videoWidth;
            videoInfo.height = videoHeight;
            videoInfo.duration = duration;
            track.mVideoInfo = videoInfo;

            track.cosName = cosName;
        }

        // A positive poi_id with no matching pois row is repaired on read: the link is cleared and
        // the track is flagged for upload.
        if (poiId > 0 && poi == null) {
            //poi已不在数据库中，清除poi并强制重新上传这个track
            track.poi_id = 0;
            track.needUpload = true;
            // This write happens inside what callers see as a read, and it converts the track with
            // toContentValues, so it also rewrites notes with the newline merge.
            updateTrack(track);
        }
        
        return track;
    }

    /**
     * _id is not included, so updatePoi matches the row by netPoi.id and insertPoi leaves the id
     * to the database.
     */
    private ContentValues poiToContentValues(NetPoi netPoi) {
        ContentValues values = new ContentValues();
        values.put("net_id", netPoi.netId);
        values.put("name", netPoi.name);
        values.put("address", netPoi.address);
        values.put("category", netPoi.category);
        values.put("province", netPoi.province);
        values.put("city", netPoi.city);
        values.put("country", netPoi.country);
        values.put("lat", netPoi.lat);
        values.put("lng", netPoi.lng);
        values.put("fee", netPoi.fee);
        values.put("description", netPoi.description);
        values.put("tel", netPoi.tel);
        values.put("time_closed", netPoi.time_closed);
        values.put("time_open", netPoi.time_open);
        values.put("currency", netPoi.currency);
        values.put("tripId", netPoi.tripId);
        // date_added is set to the current time on every insert and every update, so updating a
        // poi moves it to the front of the date_added desc lists.
        long time = System.currentTimeMillis();
        values.put("date_added", time);
        values.put("verified", netPoi.verified ? 1 : 0);
        return values;
    }

    /********************************* for POI **********************************************/
    public synchronized long insertPoi(NetPoi poi) {
        // Returns the new _id or -1 on failure; the id field of the passed NetPoi is not changed.
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = poiToContentValues(poi);

        return db.insert("pois", null, values);
    }

    /**
     * _id is expected to be unique, so only the first row is read; returns null when the poi no
     * longer exists, which cursorToTrack relies on.
     */
    public synchronized NetPoi getPoiById(long id) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("pois", null, "_id = ?",
                                 new String[] { id + "" }, null, null,
                                 null);
        NetPoi poi = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                poi = cursorToPoi(cursor);
                break;
            }
            cursor.close();
        }

        return poi;
    }

    /**
     * Every poi in the category is returned, newest date_added first.
     */
    public synchronized List<NetPoi> getPoisByCategory(int categoryId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<NetPoi> values = new ArrayList<NetPoi>();

        // Grouping by net_id leaves one row per remote poi id, so a place saved several times
        // appears once; which of its rows is returned is chosen by SQLite.
        Cursor cursor = db.query("pois", null, "category = ? ",
                                 new String[] { categoryId + "" }, "net_id",
                                 null, "date_added desc ");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(cursorToPoi(cursor));
            }
            cursor.close();
        }

        return values;
    }

    /**
     * limit is passed straight to SQLite as the LIMIT clause, for example "10"; null means no
     * limit.
     */
    public synchronized List<NetPoi> getPoisByTrip(int tripId, String limit) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<NetPoi> values = new ArrayList<NetPoi>();

        // Grouped by net_id like getPoisByCategory, so duplicates of a remote poi within the trip
        // collapse to one row, newest date_added first.
        Cursor cursor = db.query("pois", null, "tripId = ? ",
                                 new String[] { tripId + "" }, "net_id",
                                 null, "date_added desc ", limit);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(cursorToPoi(cursor));
            }
            cursor.close();
        }

        return values;
    }

    /**
     * Deletes every row of the pois table; tracks still pointing at them are repaired on their
     * next read by cursorToTrack.
     */
    public synchronized int deletePois() {
        SQLiteDatabase db = database.getWritableDatabase();
        long nRet = db.delete("pois", null, null);

        return nRet > 0 ? 1 : 0;
    }

    /**
     * Returns 1 if the row existed; tracks referring to this id are not touched here.
     */
    public synchronized int deletePoiById(long poiId) {
        SQLiteDatabase db = database.getWritableDatabase();
        long nRet = db.delete("pois", "_id = ?", new String[] { poiId
                                                                + "" });

        return nRet > 0 ? 1 : 0;
    }

    /**
     * Removes all pois saved for the trip; returns 1 if at least one row was deleted.
     */
    public synchronized int deletePoisByTrip(long tripId) {
        SQLiteDatabase db = database.getWritableDatabase();
        long nRet = db.delete("pois", "tripId = ?", new String[] { tripId
                                                                   + "" });

        return nRet > 0 ? 1 : 0;

    }

    /**
     * Returns 1 if the pois row with netPoi.id was found and rewritten, else 0.
     */
    public synchronized int updatePoi(NetPoi netPoi) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The full column set is rewritten, so every field of netPoi must be filled, not only the
        // changed ones.
        ContentValues values = poiToContentValues(netPoi);

        boolean bRet = db.update("pois", values, "_id = ?",
                                 new String[] { netPoi.id
                                         + "" }) > 0;
        // Only after a successful update is every track using this poi marked for upload and
        // written back one by one with updateTrack, outside any transaction.
        if (bRet) {
            List<Track> result = getTracksByPoiId(netPoi.id);
            if (result != null && result.size() > 0) {
                for (Track track : result) {
                    track.needUpload = true;
                    updateTrack(track);
                }
            }
        }
        return bRet ? 1 : 0;
    }

    /**
     * Each returned track runs getPoiById through cursorToTrack, so this one query also performs
     * one pois lookup per row.
     */
    public synchronized List<Track> getTracksByPoiId(long poiId) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Track> values = new ArrayList<Track>();
        Cursor cursor = db.query("tracks", null, "poi_id = ?",
                                 new String[] { poiId + "" }, null,
                                 null, null);

        if (cursor != null) {
            
            while (cursor.moveToNext()) {
                values.add(cursorToTrack(cursor));
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Only the columns read below are copied; fee, description and tripId are not read, so those
     * fields keep the values new NetPoi() gives them.
     */
    private NetPoi cursorToPoi(Cursor cursor) {
        NetPoi poi = new NetPoi();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int verified = cursor.getInt(cursor.getColumnIndex("verified"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String tel = cursor.getString(cursor.getColumnIndex("tel"));
        String country = cursor.getString(cursor.getColumnIndex("country"));
        String province = cursor.getString(cursor.getColumnIndex("province"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String timeOpen = cursor.getString(cursor.getColumnIndex("time_open"));
        String timeClosed = cursor.getString(cursor.getColumnIndex("time_closed"));
        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        int category = cursor.getInt(cursor.getColumnIndex("category"));
        String currency = cursor.getString(cursor.getColumnIndex("currency"));
        long netId = cursor.getLong(cursor.getColumnIndex("net_id"));
        poi.id = id;
        poi.address = address;
        poi.province = province;
        poi.category = category;
        poi.city = city;
        poi.name = name;
        poi.category = category;
        poi.netId = netId;
        // Any non-zero stored value counts as verified, matching the 1 or 0 written by
        // poiToContentValues.
        poi.verified = verified == 0 ? false : true;
        poi.tel = tel;
        poi.currency = currency;
        poi.lat = lat;
        poi.lng = lng;
        poi.country = country;
        poi.time_open = timeOpen;
        poi.time_closed = timeClosed;
        return poi;
    }

}
