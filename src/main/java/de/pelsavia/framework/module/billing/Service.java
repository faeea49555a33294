package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.ThreadFactory;

/**
 * This class handles InApp billing. The methods allow initiating and finishing a purchase.
 * Furthermore, it handles unconsumed purchases.
 */
public class Service {

    /* Billing response codes */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Must match the request code checked in isPurchaseActivityResult and passed to
     * startIntentSenderForResult.
     */
    public static final int BILLING_ACTIVITY_REQUEST_CODE = 1001;

    /* Billing item types */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle keys of In-app billing responses
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

    /**
     * Checks whether the Google Play services are available.
     * @param context as context reference
     * @return false if context is null or Google Play is not available
     */
    public static boolean isGooglePlayInstalled(Context context) {

        // Without a context nothing can be checked, so the device is treated as having no Google
        // Play.
        if (context == null) {

            getLogger().panic("Keine Prüfung, ob Google Play installiert, da context == null.");
            getLogger().info("Daher behandele Device, als ob kein Google Play installiert ist.");

            return false;

        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

            return true;

        } else {

            getLogger().info("Kein Google Play installiert.");
            return false;

        }

    }

    /**
     * This method does the following in a separate thread:
     * - Get all unconsumed purchases from the billing system
     * - inform the backend about them
     * - consume them, if the backend was informed
     * - NO NOTIFICATION of any kind is send to the user
     *
     * @param context as context reference
     */
    public static void asyncWorkUnconsumedPurchases(Context context) {

        getLogger().debug("asyncWorkUnconsumedPurchases( " + context + " )");

        ThreadFactory tF = new ThreadFactory();

        // Runs on another thread, so the caller is not blocked by the service connection or the
        // backend calls.
        tF.trigger(() -> {
            FcmsServiceConnection.runListener(context, new UnconsumedPruchaseListener());
        });

    }

    /**
     * Calls the Google Play Billing Service and initiates a purchase.
     *
     * @param productId - sku in Google Play Store
     * @param developerPayload - Any string you want to associate with the purchase (optional)
     * @param itemType -> one of ITEM_TYPE_*
     * @param act to run on
     */
    public static void initPurchase(String productId, String developerPayload, String itemType, Activity act) {

        Logger.getLogger(Service.class.getName()).debug("initPurchase(" + productId + ", " + developerPayload + ", " + itemType + ")");

        PurchaseInitialisationListener purchaseInitialisationListener = new PurchaseInitialisationListener(productId, developerPayload, itemType, act);

        // Only the application context is handed to the connection. The activity is kept by the
        // listener, which needs it to launch the buy intent.
        FcmsServiceConnection.runListener(act.getApplicationContext(), purchaseInitialisationListener);

    }

    /**
     * After the activity that handles an Purchase is finished, the method onActivityResult
     * has to call this method. It opens a service connection and hands the result
     * to a PurchaseFinalizeListener.
     *
     * @param requestCode from on onActivityResult
     * @param resultCode from on onActivityResult
     * @param data from on onActivityResult
     * @param caller informations about the onActivityResult caller
     * @param context as context reference
     */
    public static void finalizePurchase(int requestCode, int resultCode, Intent data, InAppCallbackData caller, Context context) {

        Logger.getLogger(Service.class.getName()).debug("finalizePurchase(" + requestCode + ", " + resultCode + ")");

        // The request code is only logged here and is not checked.
        FcmsServiceConnection.runListener(context, new PurchaseFinalizeListener(resultCode, data, caller));

    }

    /**
     * Useful to call in onDestroy Methoden...
     */
    public static void destroy() {

        // Per the log below, getInstance throws UnsupportedOperationException when no connection
        // was instantiated. That case is only logged, so destroy can be called unconditionally.
        try {

            FcmsServiceConnection.getInstance().unbind();

        } catch (UnsupportedOperationException e) {

            Logger.getLogger(Service.class.getName()).debug("Die ServiceConnection war nicht instanziiert, daher wurde auch kein unbind ausgeführt");

        }

    }

    /**
     * Get response code from a bundle that is recieved from google play...
     * @param bundle -
     * @return int code, or OK if the bundle holds no response code
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        return getResponseCode(bundle.get("RESPONSE_CODE"));
    }

    /**
     * Get response code from a intent that is recieved from google play...
     * @param intent
     * @return int code, or OK if the intent extras hold no response code
     */
    public static int getResponseCodeFromIntent(Intent intent) {
        return getResponseCode(intent.getExtras().get("RESPONSE_CODE"));
    }

    /**
     * A missing code counts as OK. A Long is narrowed to int, so 7L gives 7. Any other type throws
     * a RuntimeException.
     */
    private static int getResponseCode(Object responseCodeObject) {

        if (responseCodeObject == null) {

            return BILLING_RESPONSE_RESULT_OK;

        } else if (responseCodeObject instanceof Integer) {

            return ((Integer)responseCodeObject).intValue();

        } else if (responseCodeObject instanceof Long) {

            return (int)((Long)responseCodeObject).longValue();

        } else {

            throw new RuntimeException("Unexpected type for bundle response code: " + responseCodeObject.getClass().getName());
        }

    }

    public static String getPublicKeyString() {

        String pKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Null or empty is logged as panic, and the empty string is returned rather than null.
        if (TextUtils.isEmpty(pKey)) {
            Logger.getLogger(Service.class).panic("Konnte den Lizenzschlüssel nicht auslesen.");
            pKey = "";
        }

        return pKey;
    }

    /**
     * Returns the item types for the billing system.
     * @param billingJnfo
     * @return the type or null
     */
    public static String getItemType(String billingJnfo) {
        // Null or empty gives null. "inapp" in any case, for example "INAPP", gives
        // ITEM_TYPE_INAPP. Every other value, for example "abo", gives ITEM_TYPE_SUBS.
        if (billingJnfo == null || billingJnfo.isEmpty()) {
            return null;
        } else if (!ITEM_TYPE_INAPP.equalsIgnoreCase(billingJnfo)) {
            return ITEM_TYPE_SUBS;
        }
        return ITEM_TYPE_INAPP;
    }

    private static Logger getLogger() {
        return Logger.getLogger(Service.class);
    }

    /**
     * @param requestCode of onActivityResult
     * @return false if Request Code is NOT BILLING_ACTIVITY -...
     */
    public static boolean isPurchaseActivityResult(int requestCode) {
        return requestCode == BILLING_ACTIVITY_REQUEST_CODE;
    }

}
