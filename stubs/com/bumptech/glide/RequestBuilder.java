/*
 * Stand-in for Glide's RequestBuilder (see Glide.java): collects the options of one load and hands
 * it to Picasso in into().
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class RequestBuilder<T> {

    private final Picasso picasso;
    private Key signature;
    private String path;
    private Bitmap bitmap;
    private boolean skipMemoryCache;
    private int width;
    private int height;
    private boolean fitCenter;

    RequestBuilder(Picasso picasso) {
        this.picasso = picasso;
    }

    public RequestBuilder<T> signature(Key signature) {
        this.signature = signature;
        return this;
    }

    public Key getSignature() {
        return signature;
    }

    public RequestBuilder<T> load(String path) {
        this.path = path;
        return this;
    }

    RequestBuilder<T> load(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /** Picasso keeps local files in no disk cache, so NONE is what the loads do anyway. */
    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder<T> skipMemoryCache(boolean skip) {
        this.skipMemoryCache = skip;
        return this;
    }

    public RequestBuilder<T> override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestBuilder<T> fitCenter() {
        this.fitCenter = true;
        return this;
    }

    public void into(ImageView view) {
        if (bitmap != null) {
            // an image already in memory needs no loading
            picasso.cancelRequest(view);
            view.setImageBitmap(bitmap);
            return;
        }
        if (path == null) {
            return;
        }
        RequestCreator request = path.contains("://") ? picasso.load(Uri.parse(path)) : picasso.load(new File(path));
        if (skipMemoryCache) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        // fitCenter only has an effect here together with a positive override size. Glide also
        // applies it when the size comes from the view.
        if (width > 0 && height > 0) {
            request.resize(width, height);
            if (fitCenter) {
                request.centerInside();
            }
        }
        request.noFade().into(view);
    }
}
