package de.pelsavia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's Play store app: its billing service (the stand-in in stubs/, which answers unpaid
 * unless a test sets it to paid) answers the billing BIND intent, and its purchase screen, opened by
 * an activity of the app for a result, hands its answer back to that activity.
 */
public class PhonePlayStore {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static InAppBillingService store;

    /** The store on the phone. */
    public static InAppBillingService store() {
        return store;
    }

    static void install(Application app) {
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store.onBind(bind));
    }

    /**
     * The store's purchase screen that the activity opened runs, and its answer goes back to the
     * activity with the request code the activity gave. Gives the request.
     */
    public static ShadowActivity.IntentSenderRequest purchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!BuyActivity.class.getName().equals(screen.getComponent().getClassName())) {
            screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity answered = Robolectric.buildActivity(BuyActivity.class, screen).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(answered).getResultCode(),
                shadowOf(answered).getResultIntent());
        Phone.idle();
        return request;
    }
}
