/*
 * Registers a Google Play purchase with the fCMS webservice and reports whether it was accepted.
 * The property payment.fcmsApiVersion picks the protocol. From version 2 on, a fixed verify URL
 * receives a POST field fWSin holding the purchase as JSON, and success is read from the
 * paymentStatus in the response. Below 2, the purchase goes into the query of a payment.php URL,
 * and the response supplies a success flag and a callback URL. The HTTP call runs in an AsyncTask,
 * but get() blocks the calling thread until it finishes.
 */
package de.pelsavia.framework.module.billing;

import android.os.AsyncTask;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kommuniziert mit dem fCMS und übermittelt einen Kauf
 *
 */
public class PaymentWebservice extends BasicClass {

    /**
     * Meldet einen Google-Kauf beim Webservice an dem fCMS an
     *
     * @param purchase
     * @param fcmsIsOffline
     * @return
     */
    public PurchaseRegistrationResult registerPurchase(final Purchase purchase, Boolean fcmsIsOffline) {
        JSONObject response = null;

        // The status starts as failure, so a null response or any exception reports an
        // unsuccessful registration.
        PurchaseRegistrationResult paymentRegisterStatus = new PurchaseRegistrationResult();
        paymentRegisterStatus.setSuccess(false);

        try {
            String url = buildPaymentWsUrl(purchase, fcmsIsOffline);
            response = new AsyncTask<String, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(String... params) {
                    HttpRequest request = new HttpRequest();
                    String url = params[0];
                    JSONObject json;
                    // getInt yields -1 when the property is missing or not a number, which selects
                    // the legacy GET request in the else branch.
                    if(FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2){
                        Map<String, Object> data = new HashMap<>();
                        Map<String, String> post = new HashMap<>();
                        try {
                            if(purchase.getDeveloperPayload() != null && !purchase.getDeveloperPayload().isEmpty()){
                                data.put("orderId", purchase.getDeveloperPayload());
                            }
                            data.put("packageName", purchase.getPackageName());
                            data.put("purchaseToken", purchase.getToken());
                            data.put("purchaseData", purchase.getData());
                            post.put("fWSin",  new Json().encode(data).toString());
                        } catch (Exception e) {
                            getLogger().panic(e);
                        }
                        json = request.getJson(url, post);
                    }
                    else{
                        json = request.getJson(params[0]);
                    }
                    // A null result is logged together with the called URL and passed on; the
                    // caller then returns the failure status.
                    if (json == null) {
                        getLogger().panic("Fehler beim Registrieren eines Kaufs:");
                        getLogger().panic("Aufrufurl: " + params[0]);
                    }
                    return json;
                }
            }.execute(url).get();
        } catch (Exception e) {
            getLogger().error(e);
        }

        if (response == null) {
            return paymentRegisterStatus;
        }

        // The version is read again to decide how the response is parsed. Success requires the
        // value found under data and paymentStatus to equal success, ignoring case, so SUCCESS
        // counts as well.
        if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
            Json j = new Json();
            Map<String, Object> r = j.decode(response.toString());
            paymentRegisterStatus.setSuccess(
                "success".equalsIgnoreCase(
                    UtilsMap.getString("data", "paymentStatus", r)
                )
            );
        } else {
            // optBoolean and optString give false and an empty string for missing keys, so a
            // response without them counts as a failure with an empty callback URL, which
            // finalizePurchase rejects.
            paymentRegisterStatus.setSuccess(response.optBoolean("success"));
            paymentRegisterStatus.setCallbackUrl(response.optString("url"));
        }

        return paymentRegisterStatus;
    }

    /**
     * The offline flag only affects the legacy URL, where it adds justConfirm; version 2 and later
     * ignore it. Each query value is URL-encoded so that the JSON purchase data and the signature
     * arrive as single parameters.
     */
    private String buildPaymentWsUrl(Purchase purchase, boolean fcmsIsOffline) {
        String url;
        if(FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2){
            url = BaseClass.getInstance().buildBaseUrlHttps("/_fWS/json/EPay_App/0/verify/");
        } else {
            url = "/_/payment.php?provider=googleplaywebview";
            url += "&productId=" + FcmsUri.urlEncode(purchase.getSku());
            url += "&response=" + FcmsUri.urlEncode(purchase.getData());
            url += "&signature=" + FcmsUri.urlEncode(purchase.getSignature());
            url += "&_FRAME=64";
            if(fcmsIsOffline){
                url += "&justConfirm=true";
            }
            url = BaseClass.getInstance().buildBaseUrlHttps(url);
        }
        return url;
    }
}
