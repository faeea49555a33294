/*
 * Stand-in for Glide 4 (com.bumptech.glide, not served by the registry). It hands on to Picasso,
 * which is served: images are loaded through one Picasso of the application with its own memory
 * cache. Only the members the app calls.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class Glide {

    private static Glide glide;

    private final LruCache memoryCache;
    final Picasso picasso;

    private Glide(Context context) {
        memoryCache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(memoryCache).build();
    }

    public static synchronized Glide get(Context context) {
        if (glide == null) {
            glide = new Glide(context.getApplicationContext());
        }
        return glide;
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(get(activity).picasso);
    }

    public void clearMemory() {
        memoryCache.clear();
    }

    /** Picasso keeps local files in no disk cache of its own, so there is nothing on disk to clear. */
    public void clearDiskCache() {
    }
}
