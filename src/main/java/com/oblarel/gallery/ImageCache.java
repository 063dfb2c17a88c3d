/*
 * Keeps decoded thumbnails in an LruCache keyed by text, with both the limit and each entry
 * measured in kilobytes. The limit is a share of the heap the runtime may grow to, taken from the
 * params.
 */
package com.oblarel.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded gallery thumbnails, sized as a share of the app's memory.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> memoryCache;

    ImageCache(ImageCacheParams params) {
        // With a 256 MB heap and 0.1: 268435456 × 0.1 / 1024 ≈ 26214 KB.
        int sizeKb = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        // LruCache rejects a max size of zero or less, so the limit is at least 1 KB.
        memoryCache = new LruCache<String, Bitmap>(Math.max(sizeKb, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the limit, and at least 1 so even tiny bitmaps count
                // toward eviction.
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    Bitmap get(String key) {
        return memoryCache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        // LruCache.put throws on a null key or value, so such pairs are skipped.
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    void clear() {
        memoryCache.evictAll();
    }

    /**
     * Settings of an ImageCache.
     */
    public static class ImageCacheParams {
        final String uniqueName;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * The share of the app's maximum memory given to the cache, between 0.01 and 0.8.
         */
        public void setMemCacheSizePercent(float percent) {
            // Values outside 0.01 to 0.8 throw and keep the previous share, 0.1 by default.
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizePercent = percent;
        }
    }
}
