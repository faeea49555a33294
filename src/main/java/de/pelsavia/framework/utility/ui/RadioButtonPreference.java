/*
 * Each of the three constructors, matching those of CheckBoxPreference, swaps the checkbox widget
 * for the radio layout right after the super call. Checked state and persistence stay as in
 * CheckBoxPreference. Keeping all three allows creation both in code and from preference XML.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * CheckBoxPreference, die als Radio-Button erscheint; die Gruppe hält der Screen selbst.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_radio_widget);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_radio_widget);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_radio_widget);
    }
}
