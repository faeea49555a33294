/*
 * Starts an in-app purchase once the billing service connection is up. onConnected asks the
 * service for a buy intent for the stored product, type and payload, then acts on the response
 * code. An OK code opens the Google Play purchase screen on the stored activity. An already-owned
 * code for a non-subscription item starts a recovery path instead: the pending purchase is
 * registered with the payment webservice and then consumed. Failures are logged, and most of them
 * also show the user a long toast.
 */
package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;

import java.util.ArrayList;

public class PurchaseInitialisationListener extends BasicClass implements ServiceListener {

    private String productId;
    private String developerPayload;
    private String type;
    /**
     * The purchase screen has to be started from an Activity so that its result reaches that
     * activity's onActivityResult, because the callbacks only receive a Context.
     */
    private Activity act;

    public PurchaseInitialisationListener(String productId, String developerPayload, String type, Activity act) {
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.type = type;
        this.act = act;
    }

    @Override
    public void onConnectionError(int errorCode, Context context) {
        getLogger().panic("onConnectionError: responseCode -> " + errorCode + ", productId -> " + productId + ", developerPayload -> " + developerPayload);
        showToastMessage(context, "Konnte den Kauf über Google Play nicht starten. Ist Google Play installiert und sind Sie in Google Play auch angemeldet?");
    }

    @Override
    public void onConnected(IInAppBillingService mService, Context context) {
        getLogger().debug("Kauf von '" + productId + "' , PackageName: " + context.getPackageName() + " initialiseren");

        Bundle buyIntentBundle;

        try {

            // Uses billing API version 3. A RemoteException from this or the following calls is
            // caught below, where it is only logged and the user sees no message.
            buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), productId, type, developerPayload);

            // A bundle that carries no response code is treated as OK.
            int responseCode = Service.getResponseCodeFromBundle(buyIntentBundle);

            if (responseCode == Service.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {

                getLogger().info("Der Kunde hatte das Produkte '" + productId + "' bereits gekauft, es wurde allerdings noch nicht konsumiert");

                // Subscriptions cannot be consumed, so an owned subscription is only logged and
                // the user gets no toast.
                if (Service.ITEM_TYPE_SUBS.equals(type)) {
                    getLogger().error("Das Produkt wurde vom Kunden bereits gekauft, da es aber ein Abo ist, kann man es nicht konsumieren.");

                } else if (consumeProduct(productId, mService, context)) {

                    showToastMessage(context, "Ein früherer Kauf konnte erfolgreich registriert werden. Bitte versuchen Sie erneut den Inhalt zu öffnen");

                } else {

                    showToastMessage(context, "Der Kauf " + productId + " wurde zwar beim Verlag registriert, es ist aber ein Fehler entstanden. Bitte wenden Sie sich an den Verlag.");
                }

                // Returns whatever the recovery outcome, so no purchase screen is opened for an
                // item that is already owned.
                return;

            } else if (responseCode != Service.BILLING_RESPONSE_RESULT_OK) {

                getLogger().panic("Der BuyIntent konnte nicht initialisiert werden: " + responseCode);

                showToastMessage(context, "Der Kaufvorgang konnte nicht initialisiert werden");

                return;
            }

            if (!launchGooglePlayActivity(buyIntentBundle, act)) {

                showToastMessage(context, "Konnte den Kauf über Google Play nicht starten. Ist Google Play installiert und sind Sie in Google Play auch angemeldet?");

            }

        } catch (RemoteException e) {

            getLogger().panic(e);

        }

    }

    /**
     * Returns false only when the pending intent cannot be sent, and the caller then shows a
     * toast. The result comes back with BILLING_ACTIVITY_REQUEST_CODE, which
     * Service.isPurchaseActivityResult checks.
     */
    private boolean launchGooglePlayActivity(Bundle buyIntentBundle, Activity activity) {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(Service.RESPONSE_BUY_INTENT);

        // This is the key line that launches the Google Play purchasing handler.
        try {
            // The empty Intent and the three zeros add no fill-in data, no flag mask, no flag
            // values and no extra flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), Service.BILLING_ACTIVITY_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            return true;
        } catch (IntentSender.SendIntentException e) {
            getLogger().panic(e);
            return false;
        }
    }

    /**
     * Returns true only if an unconsumed purchase with this SKU exists, is registered with the
     * webservice and is then consumed. Registration comes first, so a purchase is consumed only
     * after the backend has accepted it. Only the first matching purchase is handled.
     */
    private boolean consumeProduct(String productId, IInAppBillingService mService, Context context) {

        Client client = new Client();

        ArrayList<Purchase> purchases = client.getUnconsumedPurchaes(mService, context.getPackageName());

        getLogger().info("Es wurden " + purchases.size() + " nicht konsumierte Käufe gefunden");

        Purchase purchaseToHandle = null;

        for (Purchase purchase : purchases) {

            if (productId.equals(purchase.getSku())) {

                purchaseToHandle = purchase;
                break;

            }
        }

        // With no matching purchase, false leads the caller to show the error toast.
        if (purchaseToHandle == null) {
            return false;
        }

        PaymentWebservice pWS = new PaymentWebservice();

        if (!pWS.registerPurchase(purchaseToHandle, true).isSuccess()) {
            getLogger().panic("Der Kauf " + purchaseToHandle + " konnte nicht am fCMS registriert werden");
            return false;
        }

        // If consuming fails after registration succeeded, the purchase stays registered but
        // unconsumed, and the method returns false.
        if (client.consumePurchase(mService, purchaseToHandle, context.getPackageName())) {

            getLogger().info("Der Kauf " + purchaseToHandle + " wurde erfolgreich registriert");
            return true;

        } else {

            getLogger().panic("Der Kauf " + purchaseToHandle + " wurde zwar am fCMS registriert, konnte aber nicht konsumiert werden");
            return false;
        }

    }

    private void showToastMessage(Context context, String message) {
        getLogger().debug("showToastMessage( " + context + ", " + message);
        SystemInterface.showToast(context, message, Toast.LENGTH_LONG);
    }

}
