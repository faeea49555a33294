/*
 * Stand-in for Glide (com.bumptech.glide, not served): the image caches the app clears. Images
 * themselves are loaded with Picasso (ImageDownloader); this keeps a Picasso memory cache and a disk
 * cache directory, and clears them as Glide would, on the threads Glide demands.
 */
package com.bumptech.glide;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import com.squareup.picasso.LruCache;

import java.io.File;

public class Glide implements ComponentCallbacks2 {

    private static Glide glide;

    private final LruCache memoryCache;
    private final File diskCacheDir;

    private Glide(Context context) {
        memoryCache = new LruCache(context);
        diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    public static synchronized Glide get(Context context) {
        if (glide == null) {
            glide = new Glide(context.getApplicationContext());
            context.getApplicationContext().registerComponentCallbacks(glide);
        }
        return glide;
    }

    /** Main thread only, as in Glide. */
    public void clearMemory() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
        memoryCache.clear();
    }

    /** Background thread only, as in Glide. */
    public void clearDiskCache() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        delete(diskCacheDir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            memoryCache.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        memoryCache.clear();
    }
}
