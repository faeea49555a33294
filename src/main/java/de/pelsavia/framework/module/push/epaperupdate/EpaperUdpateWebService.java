/*
 * Registers an ePaper id for automatic updates by calling apnsphp_subscription/subscribe. The post
 * parameters come from PushWebServiceUtils and hold the device's Firebase token, the type
 * "epaper_update" and the id. The server response goes to the callback given to the constructor,
 * and when that callback is null the response is dropped.
 */
package de.pelsavia.framework.module.push.epaperupdate;

import android.content.Context;

import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

public class EpaperUdpateWebService extends BasicClass {

    /**
     * Can be null; subscribe checks it before forwarding, so a caller that passes null sends the
     * request and ignores the result.
     */
    FcmsWebservice.IWebserviceCallback callback = null;

    public EpaperUdpateWebService(FcmsWebservice.IWebserviceCallback callback) {
        this.callback = callback;
    }

    public void subscribe(Context context, String id) {

        getLogger().debug("Melde ePaper mit der Id " + id + " zum autom. Aktualisieren an.");

        FcmsWebservice fcmsWebservice = new FcmsWebservice();
        fcmsWebservice.call(new FcmsWebservice.IWebserviceCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
                if (callback != null) {
                    callback.webServiceResponse(response);
                }
            }
        }, "apnsphp_subscription", "subscribe", String.valueOf(0),
                getPostParamsForSubscription(context, id));
    }

    private Map<String, Object> getPostParamsForSubscription(Context context, String id) {
        // The token is read through AutoDownloadHelper with the given context, so these
        // subscriptions use the same token as the auto-download subscriptions.
        return new PushWebServiceUtils().buildPostParams(new AutoDownloadHelper().getFirebaseToken(context), "epaper_update", id);
    }

}
