/*
 * Wraps the server's epaper and push-subscription endpoints. Each public method sends one request
 * through a new FcmsWebservice and hands the response to the callback given to the constructor.
 * The methods take a token or an id, build post parameters through PushWebServiceUtils, and pass
 * two fixed names and an id string to the call. Because one instance holds one callback, a caller
 * that needs each step's response creates a fresh instance for that step. getAboId reads a
 * subscription list response to find the subscription for an edition.
 */
package de.pelsavia.framework.module.push.autodownload;

import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AutoDownloadWebService extends BasicClass {

	/**
	 * The callback may be null, in which case the wrapping forwarders drop the response.
	 */
	public AutoDownloadWebService(FcmsWebservice.IWebserviceCallback callback) {
		this.callback = callback;
	}

	/**
	 * This field is package-visible and not final, so it can be replaced after construction.
	 */
	FcmsWebservice.IWebserviceCallback callback = null;

	public void getAndroidConfig(String id) {
		FcmsWebservice webService = new FcmsWebservice();
		// Forwards to the stored callback only when one is set; the same wrapper is repeated in
		// the methods below.
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		webService.call(callback, "epaper", "AndroidConfig", String.valueOf(id), new HashMap<String, Object>());
	}

	public void getVersions() {
		FcmsWebservice webService = new FcmsWebservice();
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		// Lists all editions under the fixed id "0".
		webService.call(callback, "epaper_edition", "listAll", String.valueOf(0), new HashMap<String, Object>());
	}

	public void subscribe(String token, String epaperId) {
		final FcmsWebservice webService = new FcmsWebservice();
		final FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		Map<String, Object> postParameter = getPostParamsForSubscription(token, epaperId);
		// The edition id goes into the post parameters, not into the id argument, which stays "0".
		webService.call(callback, "apnsphp_subscription", "subscribe", String.valueOf(0), postParameter);
	}

	public void unSubscribe(String token, String id) {
		FcmsWebservice webService = new FcmsWebservice();
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		Map<String, Object> postParameter = getPostParamsForUnsubscription(token);
		// Here the subscription id is the call's id argument, and the post parameters carry only
		// the token.
		webService.call(callback, "apnsphp_subscription", "unsubscribe", id, postParameter);
	}

	public void fetch(String token) {
		FcmsWebservice webService = new FcmsWebservice();
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		Map<String, Object> postParameter = getPostParamsForFetch(token);
		webService.call(callback, "apnsphp_subscription", "fetch", String.valueOf(0), postParameter);
	}

	public void searchAndFetch(String token) {
		FcmsWebservice webService = new FcmsWebservice();
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (AutoDownloadWebService.this.callback != null) {
					AutoDownloadWebService.this.callback.webServiceResponse(response);
				}
			}
		};
		Map<String, Object> postParameter = getPostParamsForSearchAndFetch(token);
		webService.call(callback, "apnsphp_subscription", "searchAndFetch", String.valueOf(0), postParameter);
	}

	public void fetchList(String editionId) {
		FcmsWebservice webService = new FcmsWebservice();
		ArrayList<String> postParameter = getPostParameterForFetchList(editionId);
		// Unlike the other calls, this one passes the stored callback on directly, without a
		// forwarding wrapper. Its body is a list of raw "key=value" strings rather than a map.
		webService.call(callback, "epaper", "fetchList", String.valueOf(0), postParameter);
	}

	private ArrayList<String> getPostParameterForFetchList(String editionId) {
		ArrayList<String> postParams = new ArrayList<String>();
		// Sends a single ids[] entry, for example "ids[]=42" for edition id "42".
		postParams.add("ids[]=" + editionId);
		return postParams;
	}

	private Map<String, Object> getPostParamsForSearchAndFetch(String token) {
		return new PushWebServiceUtils().buildPostParams(token, "epaper_issue");
	}

	private Map<String, Object> getPostParamsForSubscription(String token, String editionId) {
		return new PushWebServiceUtils().buildPostParams(token, "epaper_issue", editionId);
	}

	private Map<String, Object> getPostParamsForFetch(String token) {
		// Builds the same parameters as searchAndFetch; only the action name differs.
		return new PushWebServiceUtils().buildPostParams(token, "epaper_issue");
	}

	private Map<String, Object> getPostParamsForUnsubscription(String token) {
		return new PushWebServiceUtils().buildPostParams(token);
	}

	/**
	 * Returns data.id of the first entry, in the map's iteration order, whose data.conditions.id
	 * equals ePaperId; null when data is missing, ePaperId is null or nothing matches.
	 */
	public Integer getAboId(Map<String, Object> fullMap, Integer ePaperId) {
		Integer aboId = null;
		final String dataString = "data";
		final Map dataMap = UtilsMap.getMap(dataString, fullMap);

		if (dataMap == null || ePaperId == null) {
			return aboId;
		}
		Set<Map.Entry> entrySet = dataMap.entrySet();
		for (Map.Entry entry : entrySet) {
			// Matching uses Integer.equals, so an entry with no conditions id never matches.
			Integer editionId = UtilsMap.getInt(dataString, "conditions", "id", entry.getValue());
			if (ePaperId.equals(editionId)) {
				aboId = UtilsMap.getInt(dataString, "id", entry.getValue());
				break;
			}
		}
		return aboId;
	}

}
