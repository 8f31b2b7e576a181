package com.baidu.weipai.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps the most recently used bitmaps, up to a number of entries. Safe to use from any thread.
 */
public class BitmapLruCache<K> {
    private final LruCache<K, Bitmap> cache;

    public BitmapLruCache(int maxEntries) {
        cache = new LruCache<K, Bitmap>(maxEntries);
    }

    public Bitmap getBitmapFromMemoryCache(K key) {
        return cache.get(key);
    }

    public void addBitmapToMemoryCache(K key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
