package de.pelsavia.framework;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web engine: every page loads successfully (the app's clients hear of its start and
 * finish), each load is remembered, a "javascript:" URL runs in the page that stays shown, and
 * it remembers whether web contents were opened to debugging.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

    private static boolean debuggable;
    private final List<String> pages = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url);
            return;
        }
        pages.add(url);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggable = enabled;
    }

    /** Whether the app opened its web contents to debugging over USB. */
    public static boolean debuggable() {
        return debuggable;
    }

    /** The pages loaded, oldest first. */
    public List<String> pages() {
        return pages;
    }

    /** The scripts run in the page, oldest first. */
    public List<String> scripts() {
        return scripts;
    }
}
