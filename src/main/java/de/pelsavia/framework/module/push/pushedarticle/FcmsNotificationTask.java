package de.pelsavia.framework.module.push.pushedarticle;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Abonniert oder kündigt einen Push (Typ und Objekt) für das Token beim fCMS.
 */
public class FcmsNotificationTask implements Runnable {

    public enum CallingType {
        SUBSCRIBE,
        UNSUBSCRIBE
    }

    private final String token;
    private final CallingType type;
    private String pushType;
    private String objectId;

    public FcmsNotificationTask(String token, CallingType type) {
        this.token = token;
        this.type = type;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void run() {
        new FcmsWebservice().call(response -> Logger.getLogger(FcmsNotificationTask.class).debug(type + " " + pushType + "/" + objectId + ": " + response),
                "apnsphp_subscription", type == CallingType.SUBSCRIBE ? "subscribe" : "unsubscribe", "0",
                new PushWebServiceUtils().buildPostParams(token, pushType, objectId));
    }
}
