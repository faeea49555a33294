/*
 * Queries and consumes Google Play in-app purchases through the billing service binder, using
 * billing API version 3 and treating response code 0 as success. getUnconsumedPurchaes turns the
 * owned-item bundle into Purchase objects via Purchase.create. consumePurchase spends a single
 * purchase by its token, and PurchaseFinalizeListener calls it after the fCMS has registered that
 * purchase.
 */
package de.pelsavia.framework.module.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;

/**
 * Diese Klasse behandelt einen Client der sich mit einem Service verbunden hat
 *
 */
public class Client extends BasicClass {

    /**
     * Nur für Billing API v3 General
     *
     * Diese Methode fragt die Google-Play API nach den noch vorhandenen In-App-Käufen ab.
     *
     * @param service
     * @param packageName
     * @return Liste der Käufe
     */
    public ArrayList<Purchase> getUnconsumedPurchaes(IInAppBillingService service, String packageName){
        // This list is also what every failure path returns, so callers get the purchases
        // collected so far, or an empty list, never null.
        ArrayList<Purchase> purchases = new ArrayList<>(); // Liste aller purchases
        String continueToken = null;

        // Each request passes continueToken, and the loop repeats as long as it is non-empty; a
        // RemoteException is logged and then reaches the same check.
        do{
            try{
                Bundle ownedItems = service.getPurchases(
                    3, // API VERSION
                    packageName,
                    "inapp",
                    continueToken
                );

                int response = Service.getResponseCodeFromBundle(ownedItems);
                if(response != 0){
                    getLogger().info("Abfragen der Käufe ist fehlgeschlagen (" + response + ")");
                    return purchases;
                }
                // Both parallel lists must be present; a bundle lacking either one is treated as
                // malformed and ends the query.
                if(!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                        || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")){
                    getLogger().error("Das Bundle aus getPurchases() ist fehlerhaft");
                    return purchases;
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList(
                        "INAPP_DATA_SIGNATURE_LIST");
                String purchaseData;
                String signature;
                Purchase purchase;
                // The lists are read index by index, so entry i of the signatures must belong to
                // entry i of the purchase data, and both lists are assumed to be equally long.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    purchaseData = purchaseDataList.get(i);
                    signature = signatureList.get(i);
                    purchase = Purchase.create(signature, purchaseData);
                    // Purchase.create returns null when the data cannot be parsed as JSON; such
                    // entries are dropped without stopping the loop.
                    if(purchase == null){
                        continue;
                    }

                    purchases.add(purchase);
                }

            }
            catch(RemoteException re){
                getLogger().error(re);
            }
        }while(!TextUtils.isEmpty(continueToken));

        return purchases;
    }

    /**
     * Nur für Billing API v3 General
     *
     * Konsumiert den angegebenen Kauf bei Google Play.
     *
     * @param service
     * @param purchase
     * @param packageName
     * @return success
     */
    public Boolean consumePurchase(IInAppBillingService service, Purchase purchase, String packageName){
        String token = purchase.getToken();
        String sku = purchase.getSku();
        Boolean out = false;
        // Without a token there is nothing to consume, so the service is never called and false is
        // returned.
        if(TextUtils.isEmpty(token)){
            getLogger().error("Das Konsumieren von " + sku
                + " ist fehlgeschlagen, da kein Token vorhanden ist (" + purchase + ").");
            return out;
        }
        try{
            int code = service.consumePurchase(
                    3, // API VERSION
                    packageName,
                    token
            );
            // Only code 0 means the consume succeeded; any other code leaves out at false.
            if(code != 0){
                getLogger().error("Fehler beim Konsumieren von " + sku + ". " + code);
                return out;
            }
            getLogger().info(sku + " wurde erfolgreich konsumiert");
            out = true;
        }
        catch(RemoteException re){
            // A binder failure is logged with the sku and token from Purchase.toString and
            // reported to the caller as false.
            getLogger().error("Remote exception während dem Konsumieren. "
                    + "PurchaseInfo: " + purchase);
        }
        return out;
    }
}
