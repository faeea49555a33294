package de.pelsavia.framework.module.brochure;

import android.graphics.Bitmap;

/**
 * A brochure ("Prospekt") that came with an e-paper: its id and its preview picture.
 */
public class Brochure {

    private final int id;
    private final Bitmap preview;

    public Brochure(int id, Bitmap preview) {
        this.id = id;
        this.preview = preview;
    }

    public int getId() {
        return id;
    }

    public Bitmap getPreview() {
        return preview;
    }
}
