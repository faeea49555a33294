/*
 * Shows a page's full-screen content by laying the supplied view over the whole window of the
 * activity, and removes it when the page leaves full screen. customView holds the view being
 * shown, so at most one is shown at a time, and isFullScreen is true exactly while it is set.
 */
package de.pelsavia.framework.module.mainbrowser.layout;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebChromeClient;

/**
 * Zeigt Vollbild-Inhalte der Seite (z. B. Videos) über dem ganzen Screen.
 */
public class MainWebChromeClient extends BaseWebChromeClient {

    private final Context context;
    private View customView;
    private CustomViewCallback customViewCallback;

    public MainWebChromeClient(Context context) {
        super(context);
        this.context = context;
    }

    public boolean isFullScreen() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request, or a context that is not an Activity and so has no window, is refused
        // at once by reporting the view as hidden.
        if (customView != null || !(context instanceof Activity)) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        decor().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        decor().removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    private ViewGroup decor() {
        return (ViewGroup) ((Activity) context).getWindow().getDecorView();
    }
}
