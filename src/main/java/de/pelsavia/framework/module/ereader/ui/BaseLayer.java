/*
 * Base for layers drawn over the e-reader's pages. A subclass inflates its content in init, then
 * calls initLayoutToAdd to put itself into a wrapper view that the reader looks up by id.
 * closeAndReset hides the layer and takes it out of that wrapper.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.UiHelperClass;

/**
 * A layer over the e-reader's pages (search results, index). A subclass fills it in init and
 * puts it into its wrapper of R.layout.ereader with initLayoutToAdd.
 */
public abstract class BaseLayer extends RelativeLayout {

    protected UiHelperClass uiHelperClass = new UiHelperClass();

    public BaseLayer(Context context) {
        super(context);
    }

    protected abstract void init(Context context, AttributeSet attrs, int defStyleAttr);

    public abstract void initLayoutToAdd();

    protected void inflateLayout(int layout) {
        SystemInterface.inflateLayout(getContext(), layout, this);
    }

    /**
     * Looks up the wrapper inside the reader's own views. If the id is not found, the error is
     * logged and the layer is not shown. Otherwise the layer fills the wrapper, the wrapper is
     * made visible, and bringToFront draws the layer above the wrapper's other children.
     */
    protected void addLayoutToParent(Ereader ereader, int wrapperId) {
        ViewGroup wrapper = ereader.findViewById(wrapperId);
        if (wrapper == null) {
            getLogger().error("Kein Platz für die Ebene: " + wrapperId);
            return;
        }
        wrapper.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        uiHelperClass.showView(wrapper);
        bringToFront();
    }

    protected void initWebView(BaseWebView webView) {
        uiHelperClass.showView(webView);
    }

    /**
     * The view is hidden first, then detached if its parent is a ViewGroup. A view can have only
     * one parent, so detaching lets addLayoutToParent add it again later.
     */
    public void closeAndReset() {
        setVisibility(View.GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }
}
