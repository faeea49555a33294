package de.pelsavia.framework.module.brochure;

import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Webservice der Prospekte: die Ausgaben (Editionen), zu denen es Prospekte geben kann.
 */
public class BrochureWebService extends BasicClass {

    private final IBrochureCallback callback;

    public BrochureWebService(IBrochureCallback callback) {
        this.callback = callback;
    }

    /** The description (AndroidConfig) of the e-paper, with the brochures it links. */
    public void getAndroidConfig(String id) {
        new AutoDownloadWebService(callback).getAndroidConfig(id);
    }

    public void getVersions() {
        new AutoDownloadWebService(callback).getVersions();
    }
}
