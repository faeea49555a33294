/*
 * Presenter contract for push settings: load services and subscriptions for a token, subscribe or
 * unsubscribe one object, and test decoded response data for a customer topic.
 */
package de.pelsavia.framework.module.push.presenter;

import de.pelsavia.framework.module.push.pushedarticle.PushNotificationSetupTask;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;

import java.util.Map;

public interface IPushServicePresenter {

    void fetchData(String treeId, String token);
    void enablePushService( boolean register, String type, String objectId, PushNotificationSetupTask pushNotificationTask
            , FirebaseHelper firebaseInstance  );
    boolean isCustomerTopic(Map<String, Object> data);
}
