/*
 * Finishes an in-app purchase once the billing service is bound. FcmsServiceConnection calls
 * onConnected after confirming billing v3 support, or onConnectionError otherwise, and unbinds
 * after either returns. onConnected checks the activity result and the purchase extras stored at
 * construction, then parses and verifies the purchase and hands it to finalizePurchase.
 * finalizePurchase registers the purchase with the fCMS through PaymentWebservice, consumes it
 * through Client and loads the callback URL in the browser activity. Failures end in a log entry
 * and usually a toast.
 */
package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;

/**
 * Schickt die Kommunikation zwischen Service, fCMS und User im Rahmen einer Bezahlung.
 *
 */
public class PurchaseFinalizeListener extends BasicClass implements ServiceListener {

    /**
     * Result Code
     * @var int
     */
    private int resultCode;

    /**
     * Daten für den Intent aus der onActivityResult Methode
     * @var Intent
     */
    private Intent data;

    /**
     * Java-Objekt-Repräsentation des vom Webservice erhaltenen Json-Strings
     */
    private InAppCallbackData inAppCallbackData;

    /**
     * Konstruktur
     * @param resultCode
     * @param data
     * @param inAppCallbackData
     */
    public PurchaseFinalizeListener(int resultCode, Intent data, InAppCallbackData inAppCallbackData) {
        // resultCode and data come from the purchase activity's result; inAppCallbackData supplies
        // the item type and, for API version 2, the callback URL.
        this.resultCode = resultCode;
        this.data = data;
        this.inAppCallbackData = inAppCallbackData;
    }

    @Override
    public void onConnectionError(int response, Context context) {
        // The response is the code returned by isBillingSupported; the user only sees a generic
        // toast.
        getLogger().panic("onConnectionError: responseCode -> "
                + response + ", resultCode -> "
                + resultCode + ", context -> "
                + context);
        showToastMessage(context, "Fehler beim Abschluss des Kaufes.");
    }

    /**
     * Schließt einen In-App-Kauf nach dem Verbindungsaufbau mit dem Service ab.
     *
     * @param service
     * @param context
     */
    @Override
    public void onConnected(IInAppBillingService service, Context context) {
        // Without the result intent nothing can be parsed, so this returns with a log entry and no
        // toast.
        if(null == data){
            getLogger().panic("Intent data ist leer");
            return;
        }

        int response = Service.getResponseCodeFromIntent(data);
        String purchaseData =
            data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature =
            data.getStringExtra("INAPP_DATA_SIGNATURE");

        // The branch depends on both codes. RESULT_OK with response 0 finalizes the purchase.
        // RESULT_CANCELED is a user abort that is logged without a toast. RESULT_OK with any other
        // response, and every other result code, show a failure toast.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            getLogger().debug("Der Kauf wurde korrekt initialisiert. Jetzt wird versucht diesen abzuschließen");
            if(purchaseData == null || dataSignature == null){
                getLogger().panic("BUG: either purchaseData or dataSignature is null.");
                getLogger().panic("Extras: " + data.getExtras().toString());
                showToastMessage(context, "Fehler beim Abschluss des Kaufes.");
                return;
            }

            Purchase purchase = Purchase.create(dataSignature, purchaseData); // parse it
            if(purchase == null){
                getLogger().panic("Aus dem PurchaseDate ("
                        + purchaseData
                        + ") konnte kein Purchase-Objekt erzeugt werden");
                return;
            }
            // Verification uses the raw purchaseData string and its signature as received; a
            // failed check stops before anything is sent to the fCMS or consumed.
            boolean verificationSuccess = Security.verifyPurchase(
                Service.getPublicKeyString(), purchaseData, dataSignature);
            if (!verificationSuccess) {
                getLogger().panic("Die Verifikation des Kaufs ist fehlgeschlagen ("
                            + purchase
                            + ")");
                showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
                return;
            }

            final boolean finalized = finalizePurchase(purchase, context.getPackageName(), service, context);
            if (!finalized) {
                getLogger().panic("Der Kauf konnte nicht abgeschlossen werden");
                showToastMessage(context, "Der Kauf konnte nicht abgeschlossen werden.");
                return;
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            getLogger().info("Der Kauf wurde vom User abgebrochen (Response: " + response + ")");
        }
        else if (resultCode == Activity.RESULT_OK) {
            getLogger().panic("Result code was OK but in-app billing response was not OK: "
                + response);
            showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
        }
        else {
            getLogger().panic("Purchase failed. Result code: " + resultCode
                    + ". Response: " + response);
            showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
        }
    }

    /**
     * Konsumiert den Kauf und lässt den fCMS wissen, das ein Kauf stattgefunden hat (using PaymentWebservice)
     *
     * @param purchase
     * @param packageName
     * @param service
     * @param context
     * @return true, wenn der Kauf abgeschlossen wurde
     */
    private boolean finalizePurchase(Purchase purchase, String packageName, IInAppBillingService service, Context context) {
        PaymentWebservice pws = new PaymentWebservice();
        // Registration comes before consumption, so a purchase is only spent at Google Play after
        // the fCMS has accepted it; fcmsIsOffline is always false here.
        final PurchaseRegistrationResult paymentRegisterStatus = pws.registerPurchase(purchase, false);

        // Fehler auf dem fCMS
        if (!paymentRegisterStatus.isSuccess()) {
            getLogger().panic("Der Kauf " + purchase + " konnte nicht am fCMS registriert werden");
            return false;
        }
        Client client = new Client();
        Boolean consumeSuccess = true;
        // Only items of type inapp are consumed; for any other item type consumeSuccess stays true
        // and the flow continues to the callback URL.
        if (inAppCallbackData.getItemType().equalsIgnoreCase("inapp")) {
            // Kauf konsumieren
            consumeSuccess = client.consumePurchase(service, purchase, packageName);
        }
        // Wenn Kauf nicht erfolgreich konsumiert, wird hier nicht mehr weiter gemacht.
        if (!consumeSuccess) {
            // At this point the fCMS has registered the purchase, but Google Play still holds it
            // unconsumed.
            getLogger()
                    .panic("Der Kauf " + purchase + " wurde zwar am fCMS registriert, konnte aber nicht konsumiert werden");
            return false;
        }

        getLogger().info("Der Kauf " + purchase + " wurde erfolgreich registriert");
        showToastMessage(context, "Der Kauf war erfolgreich. Sie werden nun weitergeleitet.");

        // The URL is finally loaded into context, which therefore must be a MainBrowserActivity;
        // any other Context makes the cast throw ClassCastException.
        String callbackUrl;

        // With API version 2 the callback URL comes from the caller's InAppCallbackData. Older
        // versions take the url field of the webservice response, which must be non-empty and is
        // made absolute with buildBaseUrl.
        if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
            callbackUrl = this.inAppCallbackData.getCallbackUrl();
        } else {
            callbackUrl = paymentRegisterStatus.getCallbackUrl();
            if (TextUtils.isEmpty(callbackUrl)) {
                getLogger().error("Die gelieferte Rücksprungadresse ist leer");
                return false;
            }
            callbackUrl = BaseClass.getInstance().buildBaseUrl(callbackUrl);
        }

        // lade auf basis der callbackurl den content
        ((MainBrowserActivity) context).loadContent("url", callbackUrl);

        return true;
    }
    
    /**
     * Zeigte eine Toast-Message an.
     * @param message Text der Nachricht
     */
    private void showToastMessage(Context context, String message) {
        // Every message this listener shows goes through here with the long display duration.
        SystemInterface.showToast(context, message, Toast.LENGTH_LONG);
    }
}
