/*
 * Callback for the billing service connection: the bound service on success, a response code on
 * failure, each with a context.
 */
package de.pelsavia.framework.module.billing;

import android.content.Context;

import com.android.vending.billing.IInAppBillingService;

/**
 * Arbeit mit dem verbundenen Billing-Service (FcmsServiceConnection).
 */
public interface ServiceListener {

    void onConnected(IInAppBillingService service, Context context);

    void onConnectionError(int responseCode, Context context);
}
