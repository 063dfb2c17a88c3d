/*
 * Stands in for the media store's image table. add writes a small JPEG into the external storage
 * camera folder and records a row for it. install clears the rows and registers MediaStoreStandIn
 * under the media store authority. The provider answers each query from the shared PHOTOS list,
 * keeping only the requested columns and, when selection arguments are given, only the rows of the
 * bucket named in the first argument. Because install empties the list, photos added before it are
 * dropped.
 */
package com.oblarel.life;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.oblarel.gallery.ImageManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo library as the media store shows it: photos in the camera folder, each a
 * real small picture on the storage card with the time and place it was taken.
 */
final class PhotoLibraryFixture {

    /**
     * Holds one Object[] per photo, its values in the order of MediaStoreStandIn.COLUMNS; it is
     * static, so add and the registered provider share it.
     */
    private static final List<Object[]> PHOTOS = new ArrayList<>();

    private PhotoLibraryFixture() {
    }

    /** Empties the library and installs it as the device's media store. */
    static void install() {
        PHOTOS.clear();
        // Registers a fresh MediaStoreStandIn for MediaStore.AUTHORITY, so media store queries
        // reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Takes a photo at the time and place; returns its file. */
    static File add(long id, long takenMillis, double latitude, double longitude) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        // Files are named by id, so adding the same id twice overwrites the file but adds a second
        // row.
        File file = new File(folder, "IMG_" + id + ".jpg");
        // A 40 by 30 solid blue picture, compressed to JPEG at quality 90, so readers get a real,
        // decodable image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Width and height match the bitmap, orientation is 0, and every photo goes in the camera
        // bucket.
        PHOTOS.add(new Object[] {id, file.getPath(), takenMillis, "image/jpeg", latitude, longitude, 0, 40, 30,
                ImageManager.CAMERA_BUCKET_ID, "Camera"});
        return file;
    }

    /** Answers image queries from the photos taken, oldest first, optionally of one bucket. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Column names in the same order as the values in each PHOTOS row.
         */
        private static final String[] COLUMNS = {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The result's columns are the caller's projection, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] photo : PHOTOS) {
                // Only the first selection argument is compared, against the bucket id. The
                // selection text and sort order are not read, so rows come back in the order they
                // were added.
                if (selectionArgs != null && !selectionArgs[0].equals(photo[9])) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                // Copies each requested column from the photo's row; names not in COLUMNS stay
                // null. For example, a projection of {DATA, _ID} gives {path, id}.
                for (int i = 0; i < projection.length; i++) {
                    for (int c = 0; c < COLUMNS.length; c++) {
                        if (COLUMNS[c].equals(projection[i])) {
                            row[i] = photo[c];
                        }
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not kept: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
