/*
 * Stand-in for the Play Store's purchase screen that the billing service's BUY_INTENT opens: it
 * charges the phone's account for the item and answers the app. The payment is declined
 * (RESPONSE_CODE 6) unless test code set the store (InAppBillingService) to paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 6); // error: payment declined
        try {
            String[] purchase = InAppBillingService.store.pay(getIntent().getStringExtra("packageName"),
                    getIntent().getStringExtra("sku"), getIntent().getStringExtra("developerPayload"));
            if (purchase != null) {
                answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
                        .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            }
        } catch (Exception e) {
            Log.e("BuyActivity", "payment failed", e);
        }
        setResult(RESULT_OK, answer);
        finish();
    }
}
