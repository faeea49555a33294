package de.pelsavia.framework.core.config;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

/**
 * Holt die Android-Config vom fCMS.
 */
public class ConfigWebService extends BasicClass {

    /**
     * Blockiert bis zur Antwort; nicht auf dem UI-Thread aufrufen.
     *
     * @return die Antwort, deren Daten null sind, falls keine Config kam
     */
    public WebserviceResponse getAndroidConfig() {
        String url = new FcmsWebservice().buildUrl("config", "fetchAndroidConfig", "0");
        getLogger().debug("getAndroidConfig -> " + url);
        return new WebserviceResponse(new HttpRequest().getJson(url));
    }
}
