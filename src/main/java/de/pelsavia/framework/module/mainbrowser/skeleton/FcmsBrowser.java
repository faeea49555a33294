/*
 * A WebView subclass with the three standard constructors, so it can be built in code, as
 * ExternalBrowserActivity does, or inflated from layout XML.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Die WebView des Frameworks.
 */
public class FcmsBrowser extends WebView {

    public FcmsBrowser(Context context) {
        super(context);
    }

    public FcmsBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FcmsBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Erlaubt das Debuggen der Web-Inhalte über die Chrome DevTools.
     */
    public static void enableWebContentDebugging() {
        // This setting is process-wide: it applies to every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(true);
    }
}
