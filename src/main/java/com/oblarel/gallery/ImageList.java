package com.oblarel.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of one gallery bucket (or of all buckets), read from a media store cursor. The rows
 * are read when the list is made, so the images stay available after the cursor is closed.
 */
public class ImageList {

    static final String[] PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };

    private final Cursor cursor;
    private final String bucketId;
    private final List<Image> images = new ArrayList<Image>();

    ImageList(Cursor cursor, Uri baseUri, String bucketId) {
        this.cursor = cursor;
        this.bucketId = bucketId;
        BitmapManager manager = BitmapManager.getInstance();
        Thread thread = Thread.currentThread();
        while (cursor.moveToNext() && manager.canThreadDecoding(thread)) {
            images.add(readImage(cursor, baseUri));
        }
    }

    private static Image readImage(Cursor cursor, Uri baseUri) {
        Image image = new Image();
        long id = cursor.getLong(0);
        image.setmId(id);
        image.setmUri(Uri.withAppendedPath(baseUri, String.valueOf(id)));
        image.setmDataPath(cursor.getString(1));
        image.setmDateTaken(cursor.getLong(2));
        image.setmMimeType(cursor.getString(3));
        image.setLatitude(cursor.getDouble(4));
        image.setLongitude(cursor.getDouble(5));
        image.setOrientation(cursor.getInt(6));
        image.setSize(cursor.getInt(7), cursor.getInt(8));
        return image;
    }

    /** The bucket of this list; null for the list of all images. */
    public String getBucketId() {
        return bucketId;
    }

    public int getCount() {
        return images.size();
    }

    public boolean isEmpty() {
        return images.isEmpty();
    }

    /** The image at index, or null outside the list. */
    public Image getImageAt(int index) {
        return index >= 0 && index < images.size() ? images.get(index) : null;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void release() {
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }
}
