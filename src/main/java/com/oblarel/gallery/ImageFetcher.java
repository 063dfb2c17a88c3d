package com.oblarel.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.oblarel.tempt.Util;
import com.oblarel.utility.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails of gallery images into image views off the main thread, through a memory
 * cache. A thumbnail is decoded from the image file when its path is known, otherwise taken from
 * the media store by image id. Scrolling screens pause the work while flinging.
 */
public class ImageFetcher {

    private final ContentResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private final Object pauseLock = new Object();
    private ImageCache imageCache;
    private int imageWidth;
    private int imageHeight;
    private int loadingImageId;
    private boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public ImageFetcher(Context context, int imageSize) {
        this.resolver = context.getContentResolver();
        this.imageWidth = imageSize;
        this.imageHeight = imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingImageId = resId;
    }

    /**
     * Sets the thumbnail size and creates the cache.
     */
    public void initImageCache(int width, int height, ImageCache.ImageCacheParams params) {
        imageWidth = width;
        imageHeight = height;
        imageCache = new ImageCache(params);
    }

    public void loadImage(long imageId, ImageView view) {
        loadImage(imageId, view, null);
    }

    /**
     * Shows the thumbnail of the image with imageId, decoded from path when path is given.
     */
    public void loadImage(final long imageId, final ImageView view, final String path) {
        final String key = TextUtils.isEmpty(path) ? String.valueOf(imageId) : path;
        Bitmap cached = imageCache == null ? null : imageCache.get(key);
        if (cached != null) {
            synchronized (pending) {
                pending.remove(view);
            }
            view.setImageBitmap(cached);
            return;
        }
        synchronized (pending) {
            pending.put(view, key);
        }
        if (loadingImageId != 0) {
            view.setImageResource(loadingImageId);
        } else {
            view.setImageDrawable(null);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                waitWhilePaused();
                if (exitTasksEarly || !isCurrent(view, key)) {
                    return;
                }
                final Bitmap bitmap = decode(imageId, path);
                if (bitmap != null && imageCache != null) {
                    imageCache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !exitTasksEarly && isCurrent(view, key)) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private boolean isCurrent(ImageView view, String key) {
        synchronized (pending) {
            return key.equals(pending.get(view));
        }
    }

    private Bitmap decode(long imageId, String path) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Bitmap bitmap = BitmapUtil.decodeScaledFile(path, BitmapUtil.readBounds(path),
                    imageWidth, imageHeight);
            return Util.rotateBitmap(bitmap, exifRotation(path));
        }
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    private static int exifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (pauseWork && !exitTasksEarly) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Holds queued work back, e.g. while a grid is flung.
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Makes queued work end without loading, e.g. while the screen is paused.
     */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        setPauseWork(false);
    }

    /**
     * The cache lives in memory only; nothing needs writing out when the screen pauses.
     */
    public void flushCache() {
    }

    /**
     * Empties the cache and stops the worker threads; the fetcher is not used afterwards.
     */
    public void closeCache() {
        executor.shutdownNow();
        if (imageCache != null) {
            imageCache.clear();
        }
    }
}
