/*
 * Sizes a page view and computes the factor that scales a page to the display. The scale is the
 * display-to-page ratio on each axis: the smaller one fits the whole page, the larger one fills
 * the screen on one axis. The return value is -1 when a page dimension is 0.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.graphics.Point;
import android.view.View;

import de.pelsavia.framework.module.ereader.nativeApi.PageView;

public class PageViewMeasurement
{
    public void measure(PageView pageView, Point pageSize, int widthMeasureSpec)
    {
        // UNSPECIFIED passes the width spec for both axes, EXACTLY forces the page size, and any
        // other mode (AT_MOST) makes no measure call.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
        {
            pageView.measure(widthMeasureSpec, widthMeasureSpec);
        }
        else if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY)
        {
            pageView.measure(View.MeasureSpec.makeMeasureSpec(pageSize.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pageSize.y, View.MeasureSpec.EXACTLY));
        }
    }

    public float getMeasureScaleFactor(boolean calcFullscreen, boolean isLandscape, Point displaySize, Point pageSize)
    {
        if (isNumberZero(pageSize.x) || isNumberZero(pageSize.y))  // is number 0?
        {
            return -1;
        }

        float scale;
        if (calcFullscreen && isLandscape)
        {
            // Example: display 1080x1920 and page 1000x1500 give scaleX 1.08 and scaleY 1.28;
            // fitting picks 1.08 so the whole page is visible.
            scale = calculate(true, (float) displaySize.x / (float) pageSize.x, (float) displaySize.y / (float) pageSize.y);
        }
        else if (!isLandscape && pageSize.y > pageSize.x)
        {
            // In portrait, a page taller than wide is fitted rather than filled.
            scale = calculate(true, (float) displaySize.x / (float) pageSize.x, (float) displaySize.y / (float) pageSize.y);  //... only available space if panorama
        }
        else
        {
            // Fills instead: landscape display 1920x1080 with that page gives max(1.92, 0.72) =
            // 1.92, so the page width matches the screen and the height scrolls.
            scale = calculate(false, (float) displaySize.x / (float) pageSize.x, (float) displaySize.y / (float) pageSize.y);
        }

        return scale;
    }

    private float calculate(boolean calcFullscreen, float scaleX, float scaleY)
    {
        if (calcFullscreen)
        {
            return Math.min(scaleX, scaleY);
        }

        return Math.max(scaleX, scaleY);
    }

    private boolean isNumberZero(float x)
    {
        return x == 0;
    }
}
