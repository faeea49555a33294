package de.pelsavia.framework.module.customertopic;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

import java.util.HashMap;

/**
 * Fragt die Anzahlen von "Meine Themen" des angemeldeten Nutzers ab (customer_topic/count); ohne
 * Session liefert der Server keine, die Anzahl ist dann 0.
 */
public class CustomerTopicWebService extends BasicClass {

    public interface ICountCallback {
        void counted(CustomerTopic topic);
    }

    public void getCount(ICountCallback callback) {
        new FcmsWebservice().call(response -> {
            String data = response.getData() == null ? null : response.getData().toString();
            callback.counted(new CustomerTopic(UtilsMap.getMap("data", new Json().decode(data))));
        }, "customer_topic", "count", "0", new HashMap<>());
    }
}
