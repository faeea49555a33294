package de.pelsavia.framework.module.ereader.nativeApi;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import de.pelsavia.framework.module.ereader.ui.Ereader;

/**
 * A page on screen, as the patch controller and the reader see it.
 */
public interface IPageView {
    Rect getVisibleFrame();

    int getPage();

    Activity getActivity();

    Ereader ereader();

    void drawInteractiveLayers();

    void onPatchesRendered(PatchViewController.RenderStatus renderStatus);

    void destroy();

    void onViewAppeared();

    int pageWidth();

    float scale();

    void addView(View view);

    void removeView(View view);
}
