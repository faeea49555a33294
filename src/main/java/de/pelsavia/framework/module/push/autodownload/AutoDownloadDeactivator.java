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
	 * Three chained requests: fetchList maps aboId to data.<aboId>.data.issueId, searchAndFetch
	 * lists this device's subscriptions, and each subscription whose data.conditions.id equals
	 * that issue id is unsubscribed.
	 */
	public void deactivate(Context context, String aboId) {
		getLogger().debug("deactivate ( " + context + ", " + aboId + " )");
		if (context == null) {
			getLogger().panic("Konnte Deaktivierung des AutoDl einer Ausgabe nicht durchführen: context == null, ePaperId -> " + aboId);
			return;
		}
		FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
			public void webServiceResponse(WebserviceResponse response) {
				if (response != null && response.getData() != null) {
					final Json json = new Json();
					final Map<String, Object> responseJsonAsMap = json.decode(response.getData().toString());
					final String dataString = "data";
					final Integer ePaperEditionId = UtilsMap.getInt(dataString, String.valueOf(aboId), dataString, "issueId", responseJsonAsMap);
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
									// Entries are read under the keys "0" to size-1.
									for (int index = 0, mapSize = dataListMap.size(); index < mapSize; index++) {
										final String indexAsString = String.valueOf(index);
										final Map<String, Object> dataPartitionMap = UtilsMap.getMap(indexAsString, dataListMap);
										// This aboId is the subscription id and shadows the method
										// parameter.
										final Integer aboId = UtilsMap.getInt(dataString, "id", dataPartitionMap);
										final Integer epaperId = UtilsMap.getInt(dataString, "conditions", "id", dataPartitionMap);
										if (aboId != null && epaperId != null && epaperId.intValue() == ePaperEditionId.intValue()) {
											// Unsubscribe results are not observed.
											FcmsWebservice.IWebserviceCallback dummyCall = null;
											new AutoDownloadWebService(dummyCall).unSubscribe(new AutoDownloadHelper().getFirebaseToken(context), String.valueOf(aboId));
										}
									}
								} else {
									// aboId here is the method parameter again, since the loop
									// variable is out of scope.
									getLogger().error("Fehler bei searchAndFetch - : ePaperId -> " + aboId + ", response -> " + String.valueOf(response));
								}
							}
						};
						// The token is "" when none is stored or the app version changed since it
						// was saved.
						new AutoDownloadWebService(callback).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(context));
					} else {
						getLogger().error("Fehler beim Auswerten von editionId: ePaperId -> " + aboId + ", response.getData() -> " + response.getData());
					}
				} else {
					getLogger().error("Fehler bei fetchList - : ePaperId -> " + aboId + ", response -> " + String.valueOf(response));
				}
			}
		};
		new AutoDownloadWebService(callback).fetchList(String.valueOf(aboId));
	}

}
