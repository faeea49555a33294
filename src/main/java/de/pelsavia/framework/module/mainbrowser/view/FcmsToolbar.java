package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Die Toolbar des Main-Browsers (Menü, Logo, Suche, Neu laden, Login, Mehr).
 */
public class FcmsToolbar extends Toolbar {

    public FcmsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
