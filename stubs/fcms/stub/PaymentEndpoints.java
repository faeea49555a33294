/*
 * Stand-in for the fCMS payment backend: registers the Play purchases of the app's products
 * (data/products.json) through the web-app payment provider "googleplaywebview" (/_/payment.php,
 * the app's payment.fcmsApiVersion below 2) or the web service EPay_App/verify (version 2 on). It
 * keeps each registered purchase by its token and answers as the app reads it. It holds no Play key,
 * so it checks the purchase data against its products, not the signature.
 */
package fcms.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentEndpoints {

    private static final Map<String, JSONObject> registered = new ConcurrentHashMap<>();

    public static void register(FcmsServer server) {
        // success and, unless the app only confirms an earlier purchase, the product's page
        server.endpoint("/_/payment.php", call -> {
            Map<String, String> in = new HashMap<>(call.query);
            in.putAll(call.form);
            JSONObject product = "googleplaywebview".equals(in.get("provider"))
                    ? register(server, in.get("productId"), in.get("response"), null) : null;
            JSONObject answer = new JSONObject().put("success", product != null);
            if (product != null && !"true".equals(in.get("justConfirm"))) {
                answer.put("url", product.getString("url"));
            }
            return FcmsServer.json(answer);
        });
        server.endpoint("epay_app/verify", call -> {
            JSONObject in = call.fwsIn();
            JSONObject product = register(server, null, in.optString("purchaseData", null), in.optString("purchaseToken"));
            return FcmsServer.json(new JSONObject().put("status", 1)
                    .put("data", new JSONObject().put("paymentStatus", product != null ? "success" : "failed")));
        });
    }

    /** The purchases registered so far (Play's purchase data), by purchase token. */
    public static Map<String, JSONObject> registered() {
        return registered;
    }

    /* Registers the purchase if it is one of a product of the app; gives the product, else null. */
    private static JSONObject register(FcmsServer server, String sku, String purchaseData, String token) throws Exception {
        JSONObject purchase;
        try {
            purchase = new JSONObject(String.valueOf(purchaseData));
        } catch (JSONException e) {
            return null;
        }
        JSONObject shop = new JSONObject(server.data("products.json"));
        JSONObject product = shop.getJSONObject("products").optJSONObject(purchase.optString("productId"));
        String purchaseToken = purchase.optString("purchaseToken", purchase.optString("token"));
        if (product == null || purchaseToken.isEmpty() || !shop.getString("packageName").equals(purchase.optString("packageName"))
                || (sku != null && !sku.equals(purchase.optString("productId"))) || (token != null && !token.equals(purchaseToken))) {
            return null;
        }
        registered.put(purchaseToken, purchase);
        return product;
    }
}
