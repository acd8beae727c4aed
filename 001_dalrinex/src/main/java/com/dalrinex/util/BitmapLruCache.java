/*
 * An LRU bitmap cache for Volley's ImageLoader, keyed by URL. Capacity and entry sizes are both
 * counted in kilobytes, and the least recently used bitmaps are evicted once the total exceeds the
 * budget.
 */
package com.dalrinex.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public static int defaultCacheSize() {

        final int cacheSize = 1024 * 200;  // 200 MB, in the kB that bitmapSize counts

        return cacheSize;
    }


    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {

        return bitmapSize(key, value);
    }

    protected int bitmapSize(String key, Bitmap value) {

        // Integer kB: 4000 row bytes × 500 rows = 2,000,000 bytes, which gives 1953. A bitmap
        // under 1 kB counts as 0.
        return value.getRowBytes()* value.getHeight() / 1024;  // measures in kB
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
