/*
 * Drives the push settings view from server data and turns toggles into subscription requests.
 * fetchData hands this presenter as the callback to PushServiceWebService, so the answer comes
 * back through webServiceResponse, which decodes the JSON, hides the view's progress dialog and
 * asks the view for entries. enablePushService works on a new thread: when no token is stored it
 * first runs the given setup task, and then it runs a subscribe or unsubscribe task for the
 * object.
 */
package de.pelsavia.framework.module.push.presenter;

import android.text.TextUtils;

import de.pelsavia.framework.module.push.pushedarticle.FcmsNotificationTask;
import de.pelsavia.framework.module.push.pushedarticle.PushNotificationSetupTask;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.push.utils.PushServiceWebService;
import de.pelsavia.framework.module.push.view.IPushServiceView;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

public class PushServicePresenterImpl extends BasicClass implements IPushServicePresenter, FcmsWebservice.IWebserviceCallback {

    private IPushServiceView pushServiceView;


    public PushServicePresenterImpl(IPushServiceView pushServiceView) {
        this.pushServiceView = pushServiceView;
    }

    @Override
    public void fetchData( String treeId, String token) {

        // A new web service is created for each call; the response arrives asynchronously in
        // webServiceResponse, not here.
        new PushServiceWebService(this)
                .fetchServicesAndSubscriptions(token, treeId);
    }

    @Override
    public void enablePushService(boolean subscribe, String pushType, String objectId, PushNotificationSetupTask pushNotificationTask
            , FirebaseHelper firebaseInstance ) {

        new Thread(() -> {
            // Without a stored token the notification task would be built with an empty token, so
            // the setup task runs first and the subscription follows in its callback.
            if ( TextUtils.isEmpty( FirebaseHelper.getToken() )) {
                pushNotificationTask.setCallback(result -> {
                    getFcmsNotificationTask( subscribe, pushType, objectId, firebaseInstance ).run();
                });
                pushNotificationTask.run();
            } else {
                getFcmsNotificationTask( subscribe, pushType, objectId, firebaseInstance ).run();
            }
        }).start();
    }

    /**
     * The token is read when the task is built, which is why the no-token path builds the task
     * only inside the setup callback, after the setup task has finished.
     */
    private FcmsNotificationTask getFcmsNotificationTask( boolean subscribe, String pushType, String objectId
            , FirebaseHelper firebaseInstance ) {
        FcmsNotificationTask fcmsNotificationTask = new FcmsNotificationTask( FirebaseHelper.getToken()
                , subscribe
                ? FcmsNotificationTask.CallingType.SUBSCRIBE
                : FcmsNotificationTask.CallingType.UNSUBSCRIBE
        );
        fcmsNotificationTask.setPushType( pushType );
        fcmsNotificationTask.setObjectId( objectId );

        return fcmsNotificationTask;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void webServiceResponse(WebserviceResponse response) {
        // On a null response or payload, the view only hides its progress dialog; the response is
        // logged.
        if ( response == null || response.getData() == null )  {
            getLogger().error("Antwort des Pushservices-Aufruf: " + response);
            pushServiceView.hideProgressDialog();
            return;
        }

        String responseStr = response.getData().toString();
        Map<String,Object> data = new Json().decode(responseStr);
        pushServiceView.hideProgressDialog();

        // The customer-topic entry is created before the service entries, and only when
        // data.customerTopic.available is true.
        if ( isCustomerTopic( data ) ) {

            boolean customerTopicIsSubscribed = isCustomerTopicSubscribed( data );
            pushServiceView.createCustomerTopicEntry( customerTopicIsSubscribed );
        }

        pushServiceView.createServiceEntry( data );
    }

    @Override
    public boolean isCustomerTopic( Map<String, Object> data ) {
        if ( data == null ) return false;

        // Looks up the nested path data, customerTopic, available; a missing value yields null
        // here and so false overall.
        Boolean result = UtilsMap.getBoolean("data", "customerTopic", "available", data);
        if ( result != null ) {
            return result;
        } else {
            return false;
        }
    }

    private boolean isCustomerTopicSubscribed( Map<String, Object> data ) {
        Object customerTopicSubscription = UtilsMap.getObject("data", "customerTopic", "subscription", data);

        // A value whose text is "null", in any letter case, counts as not subscribed, just like a
        // missing value.
        return customerTopicSubscription != null
                && ! "null".equalsIgnoreCase( customerTopicSubscription.toString() );
    }

}
