/*
 * Subscribes or unsubscribes the device for one push type and object by calling the fCMS web
 * service. The token and direction are fixed when the task is built. The push type and object id
 * are set through setters before run and may stay null. The result is only logged.
 */
package de.pelsavia.framework.module.push.pushedarticle;

import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Meldet das Gerät (Token) beim fCMS für einen Push-Typ und dessen Objekt an oder ab, z. B.
 * ("pushService", Service-Id) oder ("customerTopic", ohne Objekt).
 */
public class FcmsNotificationTask extends BasicClass implements Runnable {

    public enum CallingType {
        SUBSCRIBE, UNSUBSCRIBE
    }

    private final String token;
    private final CallingType type;
    /**
     * Not set by the constructor; if the setter is not called before run, null is logged and
     * passed on.
     */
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
        // Anything but SUBSCRIBE counts as "unsubscribe".
        String method = type == CallingType.SUBSCRIBE ? "subscribe" : "unsubscribe";
        // The token is replaced by "***" so it does not appear in the log.
        getLogger().debug(method + " ( ***, " + pushType + ", " + objectId + " )");

        // The callback only logs whether the request failed; nothing is retried or returned to the
        // caller.
        new FcmsWebservice().call(response -> getLogger().debug(method + " " + pushType + " " + objectId
                        + ". Erfolgreich: " + !new FcmsWebservice().isRequestFailed(response))
                , "apnsphp_subscription", method, String.valueOf(0)
                , new PushWebServiceUtils().buildPostParams(token, pushType, objectId));
    }
}
