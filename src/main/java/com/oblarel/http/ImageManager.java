package com.oblarel.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.oblarel.net.okhttp.OkHttpClientManager;
import com.oblarel.utility.BitmapUtil;
import com.oblarel.utility.ImageUtility;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Image helpers of the story screens: uris for the kinds of image source, showing an image in a
 * drawee view at a given size, and decoding or downloading small bitmaps for sharing. autoRotate
 * turns photos upright by their EXIF orientation.
 */
public class ImageManager {

    // ---- uris ----

    public static Uri getFileUri(String path) {
        return TextUtils.isEmpty(path) ? Uri.EMPTY : UriUtil.getUriForFile(new File(path));
    }

    public static Uri getRemoteUri(String url) {
        return TextUtils.isEmpty(url) ? Uri.EMPTY : Uri.parse(url);
    }

    /**
     * A uri naming a drawable of the given package, e.g. "res://com.oblarel/2130837504".
     */
    public static Uri getResourceUri(String packageName, int resId) {
        return UriUtil.getUriForQualifiedResource(packageName, resId);
    }

    // ---- showing ----

    public static void displayImage(SimpleDraweeView view, int placeholderId, Uri uri, int width,
                                    int height, boolean autoRotate) {
        FrescoManager.loadUri(uri).placeholder(placeholderId).resize(width, height)
                .autoRotate(autoRotate).into(view);
    }

    public static void displayImage(SimpleDraweeView view, int placeholderId, Uri uri, int width,
                                    int height) {
        displayImage(view, placeholderId, uri, width, height, false);
    }

    public static void displayImage(SimpleDraweeView view, Uri uri, int width, int height,
                                    boolean autoRotate) {
        displayImage(view, 0, uri, width, height, autoRotate);
    }

    /**
     * Like displayImage, and the placeholder also stands in when the image fails to load.
     */
    public static void loadFallbackImage(SimpleDraweeView view, int placeholderId, Uri uri,
                                         int width, int height, boolean autoRotate) {
        FrescoManager.loadUri(uri).placeholder(placeholderId).failureImage(placeholderId)
                .resize(width, height).autoRotate(autoRotate).into(view);
    }

    /**
     * Shows only the placeholder, dropping any image the view had.
     */
    public static void displayPlaceholder(SimpleDraweeView view, int placeholderId) {
        view.getHierarchy().setPlaceholderImage(placeholderId);
        view.setController(null);
    }

    // ---- bitmaps ----

    /**
     * Decodes the local file at path, sampled down to about width x height; null when it cannot
     * be decoded.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return BitmapUtil.decodeScaledFile(path, BitmapUtil.readBounds(path), width, height);
    }

    /**
     * Downloads the image at url, sampled down to about width x height. Blocks on the network, so
     * it must not run on the main thread. Returns null when it fails.
     */
    public static Bitmap downloadBitmap(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = OkHttpClientManager.getInstance().getClient().newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                byte[] data = response.body().bytes();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = ImageUtility.computeInSampleSize(bounds, width, height);
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } finally {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A local file when path names one, otherwise a download; see decodeBitmap and
     * downloadBitmap.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return decodeBitmap(path, width, height);
        }
        return downloadBitmap(path, width, height);
    }
}
