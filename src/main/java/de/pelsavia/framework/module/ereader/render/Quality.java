package de.pelsavia.framework.module.ereader.render;

/**
 * Quality of the image a page shows: LOW for the thumbnail preview, NORMAL for the rendered page.
 */
public enum Quality {
    LOW, NORMAL
}
