package de.pelsavia.framework.module.brochure;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

import java.util.HashMap;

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
        new FcmsWebservice().call(callback, "epaper", "AndroidConfig", id, new HashMap<String, Object>());
    }

    public void getVersions() {
        new FcmsWebservice().call(callback, "epaper_edition", "listAll", String.valueOf(0), new HashMap<String, Object>());
    }
}
