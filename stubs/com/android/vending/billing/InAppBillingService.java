/*
 * Stand-in for the Play Store app's in-app billing service (package com.android.vending, bound with
 * the action "com.android.vending.billing.InAppBillingService.BIND"): answers billing v3 as the store
 * does, from the purchases the phone's account owns. A purchase is never paid: the store's purchase
 * screen (BuyActivity) declines the payment unless test code sets the store to paid. Purchase data
 * is signed with the store's own key, not with a key of the app.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends Service {

    /** The store on this phone (the one created last). */
    static InAppBillingService store;

    private final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> purchase data, signature, token, package
    private final List<String> consumed = new ArrayList<>(); // purchase tokens
    private boolean paid;
    private KeyPair key;

    @Override
    public void onCreate() {
        super.onCreate();
        store = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Test code only: the account's payments go through. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    public synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    /* The purchase screen's payment: null when declined, else the purchase data and its signature. */
    synchronized String[] pay(String packageName, String sku, String developerPayload) throws Exception {
        if (!paid) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        if (key == null) {
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        owned.put(sku, new String[] {purchase, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token, packageName});
        return owned.get(sku);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3; // 3: billing unavailable
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (InAppBillingService.this) {
                if (owned.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", 7); // item already owned
                    return answer;
                }
            }
            Intent screen = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("packageName", packageName)
                    .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signed = new ArrayList<>();
            synchronized (InAppBillingService.this) {
                for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                    if ("inapp".equals(type) && packageName.equals(purchase.getValue()[3])) {
                        skus.add(purchase.getKey());
                        data.add(purchase.getValue()[0]);
                        signed.add(purchase.getValue()[1]);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signed);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.this) {
                for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                    if (purchase.getValue()[2].equals(purchaseToken)) {
                        owned.remove(purchase.getKey());
                        consumed.add(purchaseToken);
                        return 0;
                    }
                }
            }
            return 8; // item not owned
        }
    };
}
