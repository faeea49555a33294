/*
 * Runs a text search with MuPDF on a background thread and hands the result to the listener. Each
 * call to go cancels the running search, opens a new core on the first file, searches page index 0
 * and destroys the core again. The page argument is only copied into the result.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.os.AsyncTask;

import com.artifex.mupdf.fitz.Quad;
import com.artifex.mupdf.viewer.MuPDFCore;

import de.pelsavia.framework.core.analytics.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchTask
{
    /**
     * Only the first entry is read.
     */
    private ArrayList<String> files = null;
    private MuPDFCore core = null;
    private SearchTaskListener listener;
    private AsyncTask<Void, Integer, SearchTaskResult> mSearchTask;

    public SearchTask(ArrayList<String> files, SearchTaskListener listener)
    {
        this.files = files;
        this.listener = listener;
    }


    private void stop()
    {
        if (mSearchTask != null)
        {
            // Passing true allows the running thread to be interrupted. Dropping the reference
            // means a second stop call does nothing.
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    public void go(Context context, final String text, final int page)
    {
        stop();

        getLogger().debug("********************");
        getLogger().debug("Searching for: " + text);

        // A new AsyncTask is built on each call, because an AsyncTask instance can run only once.
        mSearchTask = new AsyncTask<Void, Integer, SearchTaskResult>()
        {

            @Override
            protected SearchTaskResult doInBackground(Void... params)
            {
                SearchTaskResult ret = null;

                try
                {
                    core = new MuPDFCore(files.get(0));
                    // Page index 0 is searched no matter which page was passed in.
                    Quad[] searchHits = core.searchPage(0, text);

                    if (searchHits != null)
                    {
                        getLogger().debug(searchHits.length + " search hits: " + Arrays.toString(searchHits));

                        // The result stays null when there are no hits or the search fails.
                        ret = new SearchTaskResult(text, page, searchHits, files.get(0));
                    }
                    else
                    {
                        getLogger().debug("No search hits.");
                    }
                }
                catch (Exception e)
                {
                    getLogger().error(e);
                }

                // The core is destroyed on both the success path and the error path, and let go,
                // so a later search whose file fails to open does not destroy it again.
                if (core != null)
                {
                    core.onDestroy();
                    core = null;
                    getLogger().debug("MuPdf Core destroyed.");
                }

                getLogger().debug("********************");

                return ret;
            }


            @Override
            protected void onPostExecute(SearchTaskResult result)
            {
                if (listener != null)
                {
                    listener.onSearchResult(result, false);
                }
            }
        };

        mSearchTask.execute();
    }

    private Logger getLogger()
    {
        return Logger.getLogger(this);
    }
}
