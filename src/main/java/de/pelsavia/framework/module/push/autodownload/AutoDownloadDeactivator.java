/*
 * Turns off automatic download for one e-paper by chaining asynchronous webservice calls, each
 * started from the previous call's callback, so the steps run strictly in order. A failed step
 * logs an error and stops the chain, and nothing is reported back to the caller.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

public class AutoDownloadDeactivator extends BasicClass {

	public AutoDownloadDeactivator() {
	}

	/**
	 * Three chained requests: fetchList maps ePaperId to data.<ePaperId>.data.issueId, searchAndFetch
	 * lists this device's subscriptions, and each subscription whose data.conditions.id equals
	 * that issue id is unsubscribed.
	 */
	public void deactivate(Context context, String ePaperId) {
		getLogger().debug("deactivate ( " + context + ", " + ePaperId + " )");
		// Without a context no Firebase token can be read, so the whole chain is skipped.
		if (context == null) {
			getLogger().panic("Konnte Deaktivierung des AutoDl einer Ausgabe nicht durchführen: context == null, ePaperId -> " + ePaperId);
			return;
		}
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (response != null && response.getData() != null) {
					final Json json = new Json();
					final Map<String, Object> responseJsonAsMap = json.decode(response.getData().toString());
					final String dataString = "data";
					// Reads the nested path data.<ePaperId>.data.issueId; a missing key at any
					// level gives null and ends the chain with an error.
					final Integer ePaperEditionId = UtilsMap.getInt(dataString, String.valueOf(ePaperId), dataString, "issueId", responseJsonAsMap);
					if (ePaperEditionId != null) {
						FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
							public void webServiceResponse(WebserviceResponse response) {
								if (response != null && response.getData() != null) {
									final String dataString = "data";
									final Map<String, Object> fullMap = new Json().decode(response.getData().toString());
									final Map<String, Object> dataListMap = UtilsMap.getMap(dataString, fullMap);
									if (dataListMap == null) {
										getLogger().error("Kann kein Unsubcribe durchführen, da das JSON nicht geparst werden konnte: " + response.getData());
										return;
									}
									// Entries are looked up under the keys "0", "1" and onward up
									// to size minus one, so entries stored under other keys are
									// never checked.
									for (int index = 0, mapSize = dataListMap.size(); index < mapSize; index++) {
										final String indexAsString = String.valueOf(index);
										final Map<String, Object> dataPartitionMap = UtilsMap.getMap(indexAsString, dataListMap);
										final Integer aboId = UtilsMap.getInt(dataString, "id", dataPartitionMap);
										final Integer editionId = UtilsMap.getInt(dataString, "conditions", "id", dataPartitionMap);
										// Compares int values, not Integer references; aboId is
										// the subscription the unsubscribe call addresses.
										if (aboId != null && editionId != null && editionId.intValue() == ePaperEditionId.intValue()) {
											// A null callback is passed, so the unsubscribe
											// response is not inspected.
											new AutoDownloadWebService(null).unSubscribe(new AutoDownloadHelper().getFirebaseToken(context), String.valueOf(aboId));
										}
									}
								} else {
									getLogger().error("Fehler bei searchAndFetch - : ePaperId -> " + ePaperId + ", response -> " + String.valueOf(response));
								}
							}
						};
						// The token is read again from prefs; it is empty when none is stored or
						// when it was saved under another app version code.
						new AutoDownloadWebService(callback).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(context));
					} else {
						getLogger().error("Fehler beim Auswerten von editionId: ePaperId -> " + ePaperId + ", response.getData() -> " + response.getData());
					}
				} else {
					getLogger().error("Fehler bei fetchList - : ePaperId -> " + ePaperId + ", response -> " + String.valueOf(response));
				}
			}
		};
		// fetchList receives the stored callback unchanged.
		new AutoDownloadWebService(callback).fetchList(String.valueOf(ePaperId));
	}

}
