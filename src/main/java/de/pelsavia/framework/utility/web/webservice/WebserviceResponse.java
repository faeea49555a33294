package de.pelsavia.framework.utility.web.webservice;

import org.json.JSONObject;

/**
 * Antwort eines Webservice-Aufrufes; data ist null, wenn keine Antwort kam.
 */
public class WebserviceResponse {

  private final JSONObject data;

  public WebserviceResponse(final JSONObject data) {
    this.data = data;
  }

  public JSONObject getData() {
    return data;
  }

  @Override
  public String toString() {
    return "WebserviceResponse{" + data + "}";
  }
}
