/*
 * A preference category whose title text is colored with the app's main color each time its view
 * is bound. The three constructors only pass through to the platform class, so the category can be
 * created in code or from preference XML.
 */
package de.pelsavia.framework.module.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * PreferenceCategory, deren Titel in der Hauptfarbe angezeigt wird.
 */

public class FcmsPreferenceCategory extends PreferenceCategory {

    public FcmsPreferenceCategory(Context context) {

        super(context);
    }

    public FcmsPreferenceCategory(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public FcmsPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        // Applied after the base binding, with the color resolved from the bound view's context on
        // each bind.
        titleView.setTextColor(new UiHelperClass().getColor(view.getContext(), R.color.mainColor));
    }
}
