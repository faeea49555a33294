/*
 * Shows and updates one progress overlay for two phases, downloading an epaper and rendering a
 * page, inside the activity's loader view. Progress calls only set flags and post UI updates to
 * that view. openType records which phase owns the overlay, and once rendering has started,
 * download updates are ignored. Hiding is delayed and is dropped when a new update sets
 * shouldShowLoader first. init must run before any of this; without a loader view every method
 * does nothing.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

public class Loader extends BasicClass
{
    /**
     * Read by the delayed hide task: a progress update between hide() and that task keeps the
     * loader visible.
     */
    private boolean shouldShowLoader;

    public enum OpenType
    {
        DOWNLOAD, RENDER
    }

    private RelativeLayout loaderWrapper = null;
    private TextView loaderText = null;
    private TextView progressview = null;
    private TextView loaderText2 = null;

    private String  progressText = "";
    private String  percentText = "";
    private String  renderText = "";
    private boolean hasToastBeenShown = false;

    /**
     * null until the first visible update; DOWNLOAD or RENDER afterwards.
     */
    private OpenType openType = null;

    private int     renderProgress = 0;
    private int     downloadProgress = 0;


    public int getDownloadProgress()
    {
        return downloadProgress;
    }

    public void init(Activity activity)
    {
        if (activity == null)
        {
            getLogger().panic("Fehler beim Initialisieren des Loaders");
            return;
        }

        loaderWrapper = activity.findViewById(R.id.loader);
        if (loaderWrapper == null)
        {
            return;
        }
        // The child views and texts are looked up in a posted task, so they are set only once the
        // view's queue has run it; updates posted later run after it.
        loaderWrapper.post(() ->
        {
            try
            {
                loaderText = loaderWrapper.findViewById(R.id.loader_text);
                progressview = loaderWrapper.findViewById(R.id.progress_view);

                Resources resources = loaderWrapper.getResources();

                progressText = resources.getString(R.string.epaper_loader_download_text);
                percentText = resources.getString(R.string.epaper_loader_download_text2);
                renderText = resources.getString(R.string.epaper_loader_download_preview, resources.getString(R.string.final_name_bibliothek));
            }
            catch (Exception e)
            {
                getLogger().error(e);
            }
        });
    }

    /**
     * Hide Loader.
     */
    public void hide()
    {
        shouldShowLoader = false;

        if (loaderWrapper == null)
        {
            return;
        }

        // The hide is delayed by one second and is dropped if a new progress update sets
        // shouldShowLoader in the meantime. It is posted even while the loader is gone, as a show
        // posted before it may still be waiting.
        loaderWrapper.postDelayed(() ->
        {
            if (!shouldShowLoader)
            {
                getLogger().verbose("Hiding loader.");
                loaderWrapper.setVisibility(View.GONE);
            }
        }, 1000);
    }

//    Displays the Loader for download.
    public void setDownloadProgress(int progress)
    {
        if (openType == Loader.OpenType.RENDER)
        {
            return;
        }

        // Stores 100 before hiding, so download updates still waiting in the queue get a negative
        // difference and do not change the text.
        if (progress == 100)    // Verstecke Loader
        {
            downloadProgress = 100;
            hide();
            return;
        }

        shouldShowLoader = true;
        if (loaderWrapper != null)
        {
            loaderWrapper.post(() ->
            {
                // Only the first download update shows the loader and sets its title; later ones
                // change only the percentage.
                if (openType == null) // First Time
                {
                    openType = Loader.OpenType.DOWNLOAD;
                    loaderWrapper.setVisibility(View.VISIBLE);
                    loaderText.setText(progressText);
                }

                int diff = progress - downloadProgress;
                // The text changes only after at least 5 points of progress: with 10 shown, 13 is
                // skipped and 15 is shown.
                if (diff >= 5)
                {
                    getLogger().debug("::setDownloadProgress -> " + progress + "%");
                    progressview.setText(loaderWrapper.getResources().getString(R.string.x_percent, progress));
                    downloadProgress = progress;
                }
            });
        }
    }

//    Displays Loader for Pagerendering.
    void setRenderProgress(int progress)
    {
        if (progress == 0)
        {
            return;
        }
        // Marks the download as done so any pending download updates stop changing the text.
        downloadProgress = 100;

        if (progress < 100)
        {
            shouldShowLoader = true;

            if (loaderWrapper != null)
            {
                loaderWrapper.post(() ->
                {
                    // Shows the loader again after it was hidden, so each new render pass becomes
                    // visible again.
                    if (openType != OpenType.RENDER || // first use or ...
                            loaderWrapper.getVisibility() == View.GONE) // loader was already hidden!
                    {
                        openType = OpenType.RENDER;
                        loaderWrapper.setVisibility(View.VISIBLE);
                        loaderText.setText(renderText);
                    }
                    // renderProgress only grows, so values at or below the highest shown so far
                    // leave the text unchanged.
                    if (progress > renderProgress)
                    {
                        getLogger().debug("::setRenderProgress -> " + progress + "%");
                        progressview.setText(loaderWrapper.getResources().getString(R.string.x_percent, progress));
                        renderProgress = progress;
                    }
                });
            }
        }
        else
        {
            renderProgress = 100;
            hide();
        }
    }

    public void showToastToUser()
    {
        // The toast appears at most once for each Loader instance, even if the call fails.
        if (loaderWrapper != null && !hasToastBeenShown)
        {
            hasToastBeenShown = true;
            try
            {
                SystemInterface.showToast(loaderWrapper.getContext(), getToastMessage(loaderWrapper.getContext()), Toast.LENGTH_LONG);
            }
            catch (Exception e)
            {
                getLogger().error(e);
            }
        }
    }

    private String getToastMessage(Context context)
    {
        getLogger().debug("getToastMessage(" + context + ")");

        // A null context gives an empty message.
        if (context != null)
        {
            String toastText = context.getString(R.string.epaper_download_finished, context.getString(R.string.final_name_bibliothek));

            // Eigene Message für Prospekte
            try
            {
                if (context instanceof EreaderActivity)
                {
                    // If anything in this chain is null or throws, the exception is logged and the
                    // default download message is kept.
                    String type = ((EreaderActivity) context).getEreader().getCreator().getEpaper().getEpaperData().getType();
                    if ("Prospekt".equalsIgnoreCase(type))
                    {
                        toastText = context.getString(R.string.brochure_download_finished);
                    }
                }
            }
            catch (Exception e)
            {
                getLogger().error("Konnte die Message für den Toast innerhalb des eReaders nicht erstellen: " + e);
            }

            return toastText;
        }
        else
        {
            return "";
        }
    }
}
