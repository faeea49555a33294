/*
 * Holds one Google Play purchase as parsed from its JSON purchase data, together with the raw data
 * and its signature for verification and server registration. create is the parser used by Client
 * and PurchaseFinalizeListener. Every string field defaults to empty except data, which stays null
 * until it is set.
 */
package de.pelsavia.framework.module.billing;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.BasicClass;

import org.json.JSONObject;

/**
 *
 * Represents an purchase from Google-Play.
 *
 */
public class Purchase extends BasicClass{
    private String sku = "";
    
    private String data;
    private String token = "";
    private String signature = "";
    private String developerPayload = "";
    private String packageName = "";

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getSignature() {
        return signature;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }

    /**
    * The pattern used within the logger methods
    */
    @Override
    public String toString(){
        // Only sku and token appear, so a log line identifies the purchase without printing the
        // full purchase data or signature.
        return "{" + getSku() +  ", " + getToken() + "}";
    }

    /**
     * Erzeugt ein neues {@link Purchase} aus den gegebenen Daten.
     * Im Fehlerfall wird null zurückgegeben.
     */
    public static Purchase create(String signature, String purchaseData) {
        Purchase purchase = new Purchase();
        // Signature and raw data are set before parsing, but on any exception the object is
        // discarded and null is returned instead.
        purchase.setSignature(signature);
        purchase.setData(purchaseData);
        try {
            // For data like {"productId":"x","purchaseToken":"t"} the sku becomes x and the token
            // t, because token falls back to purchaseToken when the key token is absent.
            JSONObject purchaseDataJson = new JSONObject(purchaseData);
            // optString returns an empty string for a missing key, so absent fields end up as
            // empty strings rather than null.
            purchase.setSku(purchaseDataJson.optString("productId"));
            purchase.setDeveloperPayload(purchaseDataJson.optString("developerPayload"));
            // "token" bevorzugt, sonst "purchaseToken"
            purchase.setToken(purchaseDataJson.optString("token",
                purchaseDataJson.optString("purchaseToken")));
            purchase.setPackageName(purchaseDataJson.optString("packageName"));
            return purchase;
        } catch (Exception e) {
            Logger.getLogger(Purchase.class).error(e);
            return null;
        }
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
