package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.view.View;

import de.pelsavia.framework.module.ereader.ui.Ereader;

/**
 * What the interactive layers need from the page they lie on: the page (size in PDF points,
 * number), its reader, its size on screen and its views.
 */
public interface IPageViewLayer {
    PageDescriptor getPageDescriptor();

    Ereader ereader();

    int getWidth();

    int getHeight();

    Context getContext();

    boolean post(Runnable action);

    void addView(View view);

    void removeView(View view);
}
