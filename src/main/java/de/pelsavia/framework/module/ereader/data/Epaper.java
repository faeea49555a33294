package de.pelsavia.framework.module.ereader.data;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallbackFromDownload;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.mdv.aaz.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * An e-paper as its AndroidConfig JSON describes it. The data is there once load() succeeded; an
 * answer the server refused ({"forbidden": code}) does not load.
 */
public class Epaper extends BasicClass {

    private final int id;
    private final String json;
    private EpaperData epaperData = null;
    private Thread downloadTask = null;

    public Epaper(int id, String json) {
        this.id = id;
        this.json = json;
    }

    public boolean load() {
        try {
            JSONObject config = new JSONObject(json);
            if (config.has("forbidden")) {
                getLogger().error("Das ePaper " + id + " darf nicht gelesen werden: " + config.opt("forbidden"));
                return false;
            }
            epaperData = new EpaperData(config);
            return true;
        } catch (JSONException | NullPointerException e) {
            getLogger().error("Die AndroidConfig des ePapers " + id + " ist fehlerhaft: " + e);
            return false;
        }
    }

    public int getId() {
        return id;
    }

    public EpaperData getEpaperData() {
        return epaperData;
    }

    /**
     * Saves the whole e-paper as one PDF in the public Downloads folder, under the name the server
     * gives it; the menu entry shows the progress. False when the server offers no such PDF.
     */
    public boolean downloadFullPDF(EpaperCreator creator, Context context, ProgressListEntry entry) {
        if (epaperData == null || TextUtils.isEmpty(epaperData.getFullPdfUrl())) {
            return false;
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadTask = new ThreadFactory().trigger(() -> {
            File pdf = new HttpRequest().getFile(epaperData.getFullPdfUrl(), folder.getAbsolutePath(), id + ".pdf", null, new ICallbackFromDownload() {
                @Override
                public boolean isRunning() {
                    return !Thread.currentThread().isInterrupted();
                }

                @Override
                public void doProgess(long total, int length) {
                    entry.setProgress((int) (100 * total / length));
                }
            });
            if (pdf != null && pdf.exists()) {
                SystemInterface.showToast(context, context.getString(R.string.full_pdf_saved, pdf.getName()), Toast.LENGTH_LONG);
            }
        });
        return true;
    }

    /** The running download of the whole e-paper as one PDF, or null. */
    public Thread getDownloadTask() {
        return downloadTask;
    }
}
