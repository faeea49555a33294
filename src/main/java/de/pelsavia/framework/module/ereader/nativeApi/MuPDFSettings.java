/*
 * Holds one shared set of PDF rendering limits, derived from the system display metrics and the VM
 * heap. setDisplayMetrics must run before setCurrentPageSize, or the page-size path falls back to
 * defaults; getBackgroundSize returns null until it has run. The heap budget set there feeds
 * maxQuality, and getMaxZoom scales maxZoom by a multiplier set from outside.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.device.Density;

public class MuPDFSettings
{
	public static final float BYTES_IN_MB = 1048576f; //1024 * 1024
	private static final float BG_MEMORY_ALLOWENCE = 0.16f;
	public static final int MAX_BITMAP_SIZE = 2040;
	
	private static final float DEFAULT_MAX_ZOOM = 3.0f;

	private static final float MAGIC_ZOOM_FACTOR = 55.965f;
	private static final float OFF_SCREEN_MARGIN = 150 + 150;
	
	private static final float SCROLL_RENDERING_DISTANCE = 150 + 150;
	
	private static MuPDFSettings instance = null;
	
	private DisplayMetrics displayMetrics = null;
	private float densityFactor = 1.0f;
	private float maxZoom = DEFAULT_MAX_ZOOM;
	private float memoryFactor = 1.0f;
	private float maxBGMem = 10.24f;
	private float maxQuality = 5f;
	private float forcedMaxZoomMultiplier = 1.0f;
	
	public static MuPDFSettings getInstance()
	{
		if (instance == null)
		{
			instance = new MuPDFSettings();
		}

		return instance;
	}
	
	public void setDisplayMetrics()
	{
		displayMetrics = Resources.getSystem().getDisplayMetrics();
		// The background budget is 16% of the max heap in MB, so a 256 MB heap gives about 40.96
		// MB.
		maxBGMem = getMaxMemory() * BG_MEMORY_ALLOWENCE; //dynamisch;
	}
	
	public void setCurrentPageSize(PointF currentPageSizeMM)
	{
		if (displayMetrics == null || currentPageSizeMM == null || currentPageSizeMM.equals(0, 0))
		{
			maxZoom = DEFAULT_MAX_ZOOM;
			densityFactor = 1f;
			memoryFactor = 1f;
			maxQuality = 5f;
		}
		else 
		{
			maxZoom = (currentPageSizeMM.x / displayMetrics.widthPixels) * displayMetrics.densityDpi / MAGIC_ZOOM_FACTOR;
			densityFactor = 160f / displayMetrics.densityDpi;
			// This is the MB needed for one screen at 2 bytes per pixel; for 1080x1920 that is
			// 4,147,200 bytes, about 3.96 MB.
			memoryFactor = (displayMetrics.widthPixels * (float)displayMetrics.heightPixels * 2f) / BYTES_IN_MB;


			// The square root gives a linear factor whose square times memoryFactor stays within
			// the budget; 40.96 / 3.96 is about 10.3, whose root is about 3.2.
			maxQuality = (float) Math.sqrt(maxBGMem / memoryFactor);
		
			// This is integer division, so with 1080x1920 the limits are 4080/1080 = 3 and
			// 4080/1920 = 2, which caps quality at 2.
			maxQuality = Math.min(maxQuality, Math.min(
									
										(MAX_BITMAP_SIZE * 2) / displayMetrics.widthPixels, 
										(MAX_BITMAP_SIZE * 2) / displayMetrics.heightPixels 
										)
									);
		}
		
		// The cap applies to both branches, so the default of 5 also becomes 2.5.
		if (maxQuality > 2.5f)
		{
			maxQuality = 2.5f;
		}
	}
	
	public float getMaxZoom()
	{
		return maxZoom * forcedMaxZoomMultiplier;
	}

	public void setAdditionalZoomMultiplier(float additionalZoomMultiplier)
	{
		forcedMaxZoomMultiplier = additionalZoomMultiplier;
	}

	public Point getBackgroundSize(float zoom, PageDescriptor page)
	{
		float widthF = 0;
		float heightF = 0;
		
		if (displayMetrics == null || page == null || page.getPageSizeF() == null)
		{
			Logger.getLogger(MuPDFSettings.class).error("Fehler in getBackgroundSize: displayMetrics -> " + displayMetrics + ", PageDescriptor -> " + page);
			return null;
		}
		
		// The longer screen side is used as the width in either orientation, and the height
		// follows the page's aspect ratio.
		widthF = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		PointF pagePx = page.getPageSizeF();
		float ratio = pagePx.y / pagePx.x;
		heightF = ratio * widthF;
		
		int width = (int)(widthF * zoom);
		int height = (int)(heightF * zoom);
		
		// Both sides are scaled by one factor so the longer side becomes 4080 and the aspect ratio
		// is kept; 5000x3000 gives a factor of 0.816, so 4080x2448.
		if (width > MAX_BITMAP_SIZE * 2f || height > MAX_BITMAP_SIZE * 2f)
		{
			float correction = (MAX_BITMAP_SIZE * 2f) / Math.max(width, height);
			width = (int) (width * correction);
			height = (int) (height * correction);
		}
		
		return new Point(width, height);
	}


	public float getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory() / BYTES_IN_MB;
	}

	public float getRenderQuality()
	{
		// The quality is 1.2 only when the density bucket is exactly "mdpi", and 1.0 otherwise.
		boolean hasFourPixelsPerPrintOne = Density.getInstance().getDensityOfDevice().equals("mdpi");
		
		return hasFourPixelsPerPrintOne ? 1.2f : 1.0f;
	}

	public int getScrollRenderingDistance()
	{
		return (int) SCROLL_RENDERING_DISTANCE;
	}
}
