/*
 * Adapts a string-keyed LruCache to Volley's ImageLoader.ImageCache. The image loader reads and
 * writes bitmaps through get and put, and entries are evicted by the sizes sizeOf reports.
 */
package com.dalrinex.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley adapter for a LruCache use as an in-memory cache for bitmaps.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    /** 200 MB, in the kilobytes that sizeOfBitmap counts. */
    public static int defaultCacheSize() {
        return 200 * 1024;
    }

    public BitmapCache() {
        this(defaultCacheSize());
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Integer division by 1024 gives kilobytes rounded down. For example, 400 row bytes times a
     * height of 100 is 40000 bytes, which gives 39.
     */
    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return this.sizeOfBitmap(key, value);
    }
}
