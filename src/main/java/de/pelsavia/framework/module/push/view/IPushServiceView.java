package de.pelsavia.framework.module.push.view;

import java.util.Map;

/**
 * Die Screens der Push-Services, wie der Presenter sie sieht; er ruft sie aus dem Webservice-Thread.
 */
public interface IPushServiceView {

    void hideProgressDialog();

    void createCustomerTopicEntry(boolean subscribed);

    void createServiceEntry(Map<String, Object> data);
}
