package com.oblarel.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Queries the device gallery: the list of buckets (albums) and the images of one bucket.
 */
public class ImageManager {

    /** Where images are looked for. */
    public enum DataLocation {
        /** Every bucket of the shared media storage. */
        ALL
    }

    /** Inclusion flag: photos. */
    public static final int INCLUDE_IMAGES = 1;
    public static final int IMAGE_SOURCE = INCLUDE_IMAGES;

    /** Sort orders of makeImageList, by date taken. */
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    /** The bucket of the camera's own photos. */
    public static final String CAMERA_BUCKET_ID = getBucketId(
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera");

    /** Bucket id that stands for all images. */
    public static final String ALL_IMAGES_BUCKET_ID = null;

    /**
     * A bucket id is the hash of the lower-cased folder path, as the media store computes it.
     */
    public static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }

    /**
     * The images of bucketId (all images for null), sorted by date taken. The returned list
     * holds an open cursor that the caller closes.
     */
    public static ImageList makeImageList(ContentResolver resolver, DataLocation location,
                                          int inclusion, int sort, String bucketId) {
        String selection = null;
        String[] selectionArgs = null;
        if (bucketId != null) {
            selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[]{bucketId};
        }
        String order = MediaStore.Images.Media.DATE_TAKEN
                + (sort == SORT_ASCENDING ? " ASC" : " DESC") + ", "
                + MediaStore.Images.Media._ID + (sort == SORT_ASCENDING ? " ASC" : " DESC");
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = query(resolver, uri, ImageList.PROJECTION, selection, selectionArgs, order);
        return new ImageList(cursor, uri, bucketId);
    }

    /**
     * Every bucket holding images, as bucket id to folder name.
     */
    public static HashMap<String, String> getBucketIds(ContentResolver resolver, int inclusion) {
        HashMap<String, String> buckets = new LinkedHashMap<String, String>();
        String[] projection = new String[]{
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        Cursor cursor = query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        try {
            while (cursor.moveToNext()) {
                buckets.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return buckets;
    }

    /**
     * Queries the media store; never returns null.
     */
    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
                                String selection, String[] selectionArgs, String order) {
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, order);
        return cursor == null ? new MatrixCursor(projection) : cursor;
    }
}
