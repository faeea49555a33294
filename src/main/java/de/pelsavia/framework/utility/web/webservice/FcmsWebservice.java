package de.pelsavia.framework.utility.web.webservice;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.FcmsUri;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FcmsWebservice extends BasicClass {

  private Thread webserviceWorker = null;

  private void startWebserviceWorker() {
    webserviceWorker.start();
    getLogger().debug("WebService-Thread wurde gestartet.");
  }

  /**
   * Stoppt den Webservice Worker
   */
  public void stopWebserviceWorker() {
    try {
      webserviceWorker.interrupt();
      getLogger().debug("WebService-Thread wurde gestoppt.");
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  /**
   * Führt einen Webservice-Call aus
   *
   * @param listener Callback IWebserviceCallback
   * @param customer Webserviceclient
   * @param method Methode im Webservice
   * @param id Id, die der Methode übergeben wird
   * @param parameters Parameter für den Webservice
   */
  @SuppressWarnings("unused")
  public void call(final IWebserviceCallback listener, final String customer, final String method, final String id, final Map<String, Object> parameters) {
    webserviceWorker = new ThreadFactory().get(() -> {
      final String url = BaseClass.getInstance().buildBaseUrlHttps("_fWS/json/" + customer.toLowerCase() + File.separator + id + File.separator + method + File.separator);

      getLogger().debug("FcmsWebservice::call -> request: " + url);

      final JSONObject response = call(url, buildFWSinParameter(parameters));

      if (Thread.currentThread().isInterrupted()) {
        getLogger().debug("Webservice-Thread wurde gecancelt, daher nicht den Callback triggern.");
      } else {
        if (listener != null) {
          listener.webServiceResponse(new WebserviceResponse(response));
          getLogger().debug("FcmsWebservice::call -> response: " + response);
        }
      }
    });

    startWebserviceWorker();
  }

  /**
   * Führt einen Webservice-Call aus
   * <p>
   * Beispiel: {"accuId=1234","hi=4"}
   * </p>
   *
   * @param listener Callback IWebserviceCallback
   * @param customer Webserviceclient
   * @param method Methode im Webservice
   * @param id Id, die der Methode übergeben wird
   * @param parameters Parameter für den Webservice
   */
  public void call(final IWebserviceCallback listener, final String customer, final String method, final String id, final List<String> parameters) {
    webserviceWorker = new Thread(() -> {
      StringBuilder webserviceUrl = new StringBuilder(BaseClass.getInstance().buildBaseUrlHttps("_fWS/json/" + customer.toLowerCase() + File.separator + id + File.separator
                                                                                          + method + File.separator));

      for (int i = 0; i < parameters.size(); i++) {
        if (i == 0) {
          webserviceUrl = new StringBuilder(FcmsUri.removeTrailingSlash(webserviceUrl.toString()) + "/?" + parameters.get(i));
        } else {
          webserviceUrl.append("&").append(parameters.get(i));
        }
      }

      getLogger().debug("FcmsWebservice::call -> webserviceUrl-> " + webserviceUrl);

      final JSONObject response = call(webserviceUrl.toString(), null);

      if (Thread.currentThread().isInterrupted()) {
        getLogger().debug("Webservice-Thread wurde gecancelt, daher nicht den Callback triggern.");
      } else {
        if (listener != null) {
          listener.webServiceResponse(new WebserviceResponse(response));
          getLogger().debug("FcmsWebservice::call -> response: " + response);
        }
      }
    });
    startWebserviceWorker();
  }

  /**
   * Konvertiert das Webservice-Map Parameter Objekt in ein Json-Objekt und initialisiert einen Parameter-Key-Value-Pair
   * Objekt
   *
   * @param parameters Die Parameter
   * @return parameterObject Key-Value-Objekt
   */
  private Map<String, String> buildFWSinParameter(final Map<String, Object> parameters) {
    if (parameters == null) {
      return null;
    }

    Map<String, String> parameterObject = new HashMap<>();

    // Konvertiert in das Json-Object
    final JSONObject jsonParameters = new Json().encode(parameters);

    // Initialisiere nur, wenn auch Daten vorhanden sind
    if (jsonParameters.length() > 0) {
      parameterObject.put("fWSin", jsonParameters.toString());
    } else {
      parameterObject = null;
    }

    return parameterObject;
  }

  /**
   * Führt einen Webservice über einen HttpRequest aus. Anhand der übergebenen Parameter wird entschieden, ob der Request
   * mit oder ohne Parameter ausgeführt wird
   *
   * @param url Aufzurufende Url als String
   * @param parameters Key-Value Pair Parameter für den Request
   * @return jsonResponse Die Antwort des Webservices als Json
   */
  private JSONObject call(final String url, final Map<String, String> parameters) {
    final JSONObject jsonResponse;

    if (parameters == null) {
      jsonResponse = new HttpRequest().getJson(url);
    } else {
      jsonResponse = new HttpRequest().getJson(url, parameters);
    }

    return jsonResponse;
  }

  /**
   * Baut die Webservice URL ohne Parameter
   *
   * @param customer Webserviceclient
   * @param method Methode im Webservice
   * @param id Id, die der Methode übergeben wird
   * @return Url Webservice Url
   */
  public String buildUrl(final String customer, final String method, final String id) {
    return BaseClass.getInstance().buildBaseUrlHttps("_fWS/json/" + customer.toLowerCase() + File.separator + id + File.separator + method + File.separator);
  }

  /**
   * Prüft, ob das Webservice-Ergebnis gültig ist oder nicht
   *
   * @param response die Antwort des Webservice Aufrufes
   * @return fehlgeschlagen: true andernfalls false
   */
  public boolean isRequestFailed(final WebserviceResponse response) {
    //noinspection SimplifiableIfStatement
    if (response == null || response.getData() == null) {
      return true;
    }

    return (response.getData().optInt("status") == 0);
  }

  /**
   * Callback für die Antwort eines Webservice-Aufrufes
   */
  public interface IWebserviceCallback {
    void webServiceResponse(WebserviceResponse response);
  }
}
