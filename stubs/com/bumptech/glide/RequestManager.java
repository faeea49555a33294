/*
 * Stand-in for Glide's RequestManager (see Glide.java): starts loads into image views through
 * Picasso.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class RequestManager {

    private final Picasso picasso;

    RequestManager(Picasso picasso) {
        this.picasso = picasso;
    }

    public RequestBuilder<Drawable> asDrawable() {
        return new RequestBuilder<>(picasso);
    }

    /** A local file path or a URL. */
    public RequestBuilder<Drawable> load(String path) {
        return asDrawable().load(path);
    }

    public RequestBuilder<Drawable> load(Bitmap bitmap) {
        return asDrawable().load(bitmap);
    }

    public void clear(View view) {
        if (view instanceof ImageView) {
            picasso.cancelRequest((ImageView) view);
            ((ImageView) view).setImageDrawable(null);
        }
    }
}
