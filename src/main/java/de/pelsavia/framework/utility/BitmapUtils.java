package de.pelsavia.framework.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapUtils extends BasicClass {

    public Bitmap getBitmapFromResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    public Bitmap getBitmapFromDisk(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @return Breite / Höhe
     */
    public float getAspectRatio(Bitmap bitmap) {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    /**
     * Schneidet den oberen Teil des Bildes aus.
     *
     * @param cut Höhe des Ausschnitts in Prozent (höchstens 100)
     */
    public Bitmap getPartOfBitmap(Bitmap bitmap, int cut) {
        int percent = Math.max(1, Math.min(100, cut));
        int height = Math.max(1, bitmap.getHeight() * percent / 100);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
    }

    /**
     * Skaliert auf die Breite unter Beibehaltung des Seitenverhältnisses; das Ergebnis ist
     * veränderbar.
     */
    public Bitmap scaleBitmapByWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(width / getAspectRatio(bitmap)));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (!scaled.isMutable()) {
            scaled = scaled.copy(Bitmap.Config.ARGB_8888, true);
        }
        return scaled;
    }

    public Bitmap setMeasure(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Zeichnet top an die Stelle (left, topMargin) auf base.
     */
    public Bitmap makeOverlay(Bitmap base, Bitmap top, int left, int topMargin) {
        new Canvas(base).drawBitmap(top, left, topMargin, null);
        return base;
    }
}
