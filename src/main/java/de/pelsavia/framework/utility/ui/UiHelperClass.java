/*
 * Instance helpers for small view and preference tweaks: visibility, size, progress bar tint, a
 * one-shot re-layout, and colored titles and summaries. No method keeps state, so any instance
 * serves equally well.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.pelsavia.framework.utility.BasicClass;

public class UiHelperClass extends BasicClass {

    public int getColor(Context context, int colorRes) {
        // ContextCompat resolves the color with the context's theme on old and new API levels
        // alike.
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Versteckt die View (INVISIBLE, sie behält ihren Platz); ohne View geschieht nichts.
     */
    public void hide(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void showView(View view) {
        // Unlike hide, this expects a non-null view.
        view.setVisibility(View.VISIBLE);
    }

    public void setVisible(View view, boolean visible) {
        // false hides with INVISIBLE rather than GONE, so the view keeps its space in the layout.
        if (visible) {
            showView(view);
        } else {
            hide(view);
        }
    }

    public void setWidthAndHeight(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has not been added to a parent may have no params yet, so plain LayoutParams
        // are created. The values may be pixel sizes or MATCH_PARENT/WRAP_CONTENT.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /**
     * @param colorHex Farbe als Text, z. B. "#ff0a3c78"
     */
    public void setColorOnProgressbarCircle(ProgressBar progressBar, String colorHex) {
        // parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for other
        // text. SRC_IN keeps the drawable's shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fordert ein neues Layout an, sobald die View das nächste Mal ausgelegt wurde.
     */
    public void requestLayoutOnGlobalLayoutEvent(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it fires only once; otherwise each
                // requestLayout would trigger another global layout and call it again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view.requestLayout();
            }
        });
    }

    public AlertDialog.Builder getAlertDialogBuilder(Context context, int themeRes) {
        return new AlertDialog.Builder(context, themeRes);
    }

    public void setColorOnPreferenceSummary(Preference preference, int color) {
        if (preference != null && preference.getSummary() != null) {
            // The summary is replaced by a colored copy; any spans it had are lost through
            // toString.
            preference.setSummary(colored(preference.getSummary(), color));
        }
    }

    public void setColorOnPreferenceTitle(Preference preference, int color) {
        if (preference != null && preference.getTitle() != null) {
            preference.setTitle(colored(preference.getTitle(), color));
        }
    }

    private Spannable colored(CharSequence text, int color) {
        SpannableString span = new SpannableString(text.toString());
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE leaves text later inserted at either
        // end uncolored.
        span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
