/*
 * On connection, fetches every unconsumed purchase for the app's package. Each one is registered
 * with the payment webservice and, only if that succeeds, consumed. Failures of any step are only
 * logged, with no user message, and the loop goes on to the next purchase.
 */
package de.pelsavia.framework.module.billing;

import android.content.Context;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;

public class UnconsumedPruchaseListener extends BasicClass implements ServiceListener {

    @Override
    public void onConnectionError(int errorCode, Context context) {
        getLogger().error("onConnectionError(" + errorCode + ")");
    }

    @Override
    public void onConnected(IInAppBillingService mService, Context context) {

        Client client = new Client();

        PaymentWebservice pWS = new PaymentWebservice();

        ArrayList<Purchase> purchases = client.getUnconsumedPurchaes(mService, context.getPackageName());

        getLogger().info("Es wurden " + purchases.size() + " nicht konsumierte Käufe gefunden");

        for (Purchase purchase : purchases) {

            // A purchase that fails to register is not passed to consumePurchase, so it stays
            // unconsumed.
            if (!pWS.registerPurchase(purchase, true).isSuccess()) {
                getLogger().error("Der Kauf " + purchase + " konnte nicht am fCMS registriert werden");
            } else if (client.consumePurchase(mService, purchase, context.getPackageName())) {

                getLogger().info("Der Kauf " + purchase + " wurde erfolgreich registriert");

            } else {

                getLogger().error("Der Kauf " + purchase + " wurde zwar am fCMS registriert, konnte aber nicht konsumiert werden");

            }
        }

    }

}
