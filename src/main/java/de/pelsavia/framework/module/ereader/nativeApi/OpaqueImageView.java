package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.widget.ImageView;

import de.pelsavia.framework.module.ereader.render.Quality;

/**
 * An image that covers what lies behind it: the page background or one zoom patch. It remembers
 * the quality of its image and whether its patch is rendered.
 */
public class OpaqueImageView extends ImageView {

    private Quality quality = Quality.LOW;
    private boolean rendered = false;

    public OpaqueImageView(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    public Quality quality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }

    public void clear() {
        setImageDrawable(null);
    }
}
