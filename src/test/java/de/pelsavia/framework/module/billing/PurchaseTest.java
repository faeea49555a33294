package de.pelsavia.framework.module.billing;

import static de.pelsavia.framework.PhonePlayStore.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.PhonePlayStore;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import fcms.stub.PaymentEndpoints;

public class PurchaseTest extends Phone {

    /**
     * Toast text expected each time a purchase ends without a registration: an unpaid answer, a
     * refused signature, and a paid purchase that stops at the signature check.
     */
    private static final String FAILED = "Der Kauf ist fehlgeschlagen.";

    private Activity main;

    /* The user taps "Artikel kaufen" on the page: it hands its purchase data, then follows its payment link. */
    private WebView tapBuy() throws Exception {
        WebView web = webView(main);
        ((MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android"))
                .setInAppCallbackData("{\"itemType\":\"inapp\",\"callbackUrl\":\"" + base() + "artikel/plus.html\"}");
        assertTrue(engine(web).getWebViewClient().shouldOverrideUrlLoading(web, "payment://kauf?playStoreId=plus_artikel&transactionId=T1"));
        return web;
    }

    private static void toast(String text) {
        // Polls for up to 10 s because the toast only appears after the store answers; it passes
        // only when the latest toast has this text.
        assertTrue(waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    @Test
    public void aPaymentLinkStartsThePurchaseWhichTheStoreAnswersUnpaid() throws Exception {
        main = launch(null);
        tapBuy();
        idle();
        // The purchase screen is started for a result under the billing request code, the same
        // code the second test uses to feed a result back.
        assertEquals(Service.BILLING_ACTIVITY_REQUEST_CODE, PhonePlayStore.purchaseScreen(main).requestCode);
        toast(FAILED);
        assertFalse(store().owns("plus_artikel"));
    }

    @Test
    public void aResultWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        main = launch(null);
        // Registrations are counted first and compared afterwards, so entries from other tests do
        // not affect the check.
        int registered = PaymentEndpoints.registered().size();
        String data = "{\"packageName\":\"" + main.getPackageName() + "\",\"productId\":\"plus_artikel\",\"purchaseToken\":\"nachgemacht\"}";
        // Plays the billing screen returning OK with response code 0 and purchase data for this
        // package, but with a signature that does not verify.
        shadowOf(main).callOnActivityResult(Service.BILLING_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "bmFjaGdlbWFjaHQ="));
        toast(FAILED);
        assertEquals(registered, PaymentEndpoints.registered().size());
        assertTrue(store().consumed().isEmpty());
    }

    @Test
    public void aPaidPurchaseStopsAtTheSignatureCheckAndIsRegisteredWhenBoughtAgain() throws Exception {
        main = launch(null);
        // From here on the store answers the purchase as paid.
        store().setPaid(true);
        int registered = PaymentEndpoints.registered().size();
        tapBuy();
        idle();
        PhonePlayStore.purchaseScreen(main);
        toast(FAILED);
        assertTrue(store().owns("plus_artikel"));
        assertEquals(registered, PaymentEndpoints.registered().size());

        // The item is still owned, so the second tap registers the earlier purchase: the store
        // consumes it, and its first consumed entry becomes a key among the payment stub's
        // registrations.
        tapBuy();
        toast("Ein früherer Kauf konnte erfolgreich registriert werden. Bitte versuchen Sie erneut den Inhalt zu öffnen");
        assertFalse(store().owns("plus_artikel"));
        assertTrue(PaymentEndpoints.registered().containsKey(store().consumed().get(0)));
    }

    @Test
    public void destroyingTheMainBrowserReleasesTheBillingConnection() throws Exception {
        main = launch(null);
        tapBuy(); // the store has not answered yet
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // The last bound connection is the billing connection the tap just opened.
        ServiceConnection pending = bound.get(bound.size() - 1);
        // the phone destroys the main browser (to free memory)
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(pending));
    }
}
