package de.pelsavia.framework.module.brochure;

import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Antwort eines Aufrufs von BrochureWebService (auf dessen Thread).
 */
public interface IBrochureCallback extends FcmsWebservice.IWebserviceCallback {
}
