package de.pelsavia.framework.module.brochure;

import android.graphics.Bitmap;

/**
 * A brochure ("Prospekt") that came with an e-paper: its preview picture.
 */
public class Brochure {

    private final Bitmap preview;

    public Brochure(Bitmap preview) {
        this.preview = preview;
    }

    public Bitmap getPreview() {
        return preview;
    }
}
