/*
 * Tells the fCMS backend that a push message was opened by calling
 * pushnotification_message/setOpened with the operating system, the current Firebase token and the
 * push id. No request is sent when the push id is missing, and the response is not used.
 */
package de.pelsavia.framework.module.push.counting;

import android.content.Context;

import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.HashMap;
import java.util.Map;

public class PushCountingWebService extends BasicClass {

    public void setOpened(final Context context, String pushId) {

        // A null or empty id only writes an info log; nothing is sent to the server.
        if (pushId == null || pushId.isEmpty()) {
            getLogger().info("Es wird kein Reporting über die Pushmeldung an das fCMS geschickt, da pushId -> " + pushId);
            return;
        }

        FcmsWebservice fcmsWebservice = new FcmsWebservice();

        // The callback is empty, so the report is fire-and-forget: failures are neither retried
        // nor shown to the user.
        fcmsWebservice.call(new FcmsWebservice.IWebserviceCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
            }
        }, "pushnotification_message", "setOpened", String.valueOf(0),
                getPostParamsForSetOpened(context, pushId));
    }

    /**
     * Builds the post body with three keys, os, token and pushId, taking the token from
     * FirebaseHelper rather than from the passed context.
     */
    private Map<String, Object> getPostParamsForSetOpened(Context context, String pushId) {
        Map<String, Object> data = new HashMap<>();
        UtilsMap.setParam("os", "android", data);
        UtilsMap.setParam("token", FirebaseHelper.getToken(), data);
        UtilsMap.setParam("pushId", pushId, data);
        return data;
    }
}
