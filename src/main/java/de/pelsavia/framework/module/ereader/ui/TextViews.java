/*
 * Makes and styles the text labels around a slider's thumbnails. The layout-param helpers place a
 * title above a thumbnail and page numbers below it, and configureTextViews fills in the numbers.
 * fillMapOfTextViews gathers the TextViews of each gallery child under its 1-based page.
 * Highlighting works only on that map, so the map must be filled after the gallery children exist:
 * set all pages inactive first, then set the page on screen active. Pages missing from the map are
 * skipped.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The labels of the slider's thumbnails: the section title above a thumbnail, the printed page
 * number (two for a double page) below it. The labels of the page on screen are highlighted.
 */
public class TextViews {

    /**
     * Maps each page (1-based) to the TextViews found in that page's gallery child;
     * fillMapOfTextViews rebuilds it in full.
     */
    private final Map<Integer, List<TextView>> labelsOfPage = new HashMap<>();
    private final UiHelperClass uiHelperClass = new UiHelperClass();

    public void configureTextViews(TextView left, TextView center, TextView right, int epaperPage, boolean isPanorama) {
        left.setText(String.valueOf(epaperPage));
        // For a double page the second number is the next page, so page 4 shows "4" and "5". A
        // single page leaves the center empty.
        center.setText(isPanorama ? String.valueOf(epaperPage + 1) : "");
        right.setGravity(isPanorama ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    public void setRessortString(String ressort, TextView textView) {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(ressort == null ? "" : ressort);
    }

    public RelativeLayout.LayoutParams getLPForRessortName(TextView textView, boolean isPanorama, int thumbId) {
        RelativeLayout.LayoutParams params = wrap();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Aligning both edges to the thumbnail makes the label exactly as wide as the thumbnail,
        // so the end-ellipsizing from setRessortString cuts long titles at that width.
        params.addRule(RelativeLayout.ALIGN_LEFT, thumbId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, thumbId);
        return params;
    }

    public RelativeLayout.LayoutParams getLPForPageNumber(int thumbId) {
        RelativeLayout.LayoutParams params = wrap();
        params.addRule(RelativeLayout.BELOW, thumbId);
        params.addRule(RelativeLayout.ALIGN_LEFT, thumbId);
        return params;
    }

    public RelativeLayout.LayoutParams getLPForPanoramaPageNumber(int thumbId) {
        RelativeLayout.LayoutParams params = wrap();
        params.addRule(RelativeLayout.BELOW, thumbId);
        // Aligns to the right edge rather than the left, so this label sits under the thumbnail's
        // right end, opposite the label placed by getLPForPageNumber.
        params.addRule(RelativeLayout.ALIGN_RIGHT, thumbId);
        return params;
    }

    private RelativeLayout.LayoutParams wrap() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Collects the labels of the slider's count thumbnails; child i holds page i + 1. */
    public void fillMapOfTextViews(int count, Slider slider) {
        // Clearing first drops pages from an earlier, longer gallery; with count 3, only keys 1 to
        // 3 remain.
        labelsOfPage.clear();
        for (int i = 0; i < count; i++) {
            ViewGroup wrapper = slider.getChildOfGallery(i);
            List<TextView> labels = new ArrayList<>();
            // A missing child still gets an empty list, so its page is in the map but styling it
            // changes nothing.
            for (int c = 0; wrapper != null && c < wrapper.getChildCount(); c++) {
                View child = wrapper.getChildAt(c);
                if (child instanceof TextView) {
                    labels.add((TextView) child);
                }
            }
            labelsOfPage.put(i + 1, labels);
        }
    }

    public void setAllTextviewsToInactive() {
        for (Integer page : labelsOfPage.keySet()) {
            style(page, R.color.epaper_slider_text_inactive, Typeface.NORMAL);
        }
    }

    public void setCertainTextviewsToActive(int page) {
        style(page, R.color.epaper_slider_text_active, Typeface.BOLD);
    }

    private void style(int page, int color, int typeface) {
        List<TextView> labels = labelsOfPage.get(page);
        if (labels != null) {
            for (TextView label : labels) {
                label.setTextColor(uiHelperClass.getColor(label.getContext(), color));
                label.setTypeface(null, typeface);
            }
        }
    }

    public void clear() {
        labelsOfPage.clear();
    }
}
