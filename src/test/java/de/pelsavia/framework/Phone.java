package de.pelsavia.framework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import de.pelsavia.framework.core.app.ApplicationWrapper;
import fcms.stub.FcmsServer;
import okhttp3.tls.HandshakeCertificates;

/**
 * The phone's part for the tests and the start command: what the device and the backend do around
 * the app. It starts the stand-in fCMS server, lets the phone trust its certificate, stores the
 * base-URL setting that points the app at it, and only then lets the application be created. It
 * answers that Play services are present and has the Play store's billing service (PhonePlayStore);
 * its job scheduler runs the work the app enqueues (PhoneJobScheduler).
 * It creates the manifest's Firebase provider and plays FCM: hands the app a token and delivers
 * pushes to its messaging service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneWebView.class, PhonePlayServices.class, PhoneJobScheduler.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class Phone {

    private static final String PACKAGE = "de.pelsavia.webapp.mdv.aaz";

    /** The stand-in server of this run, trusted by the phone. */
    public static FcmsServer server() throws IOException {
        FcmsServer server = FcmsServer.get();
        if (!server.certificate().equals(System.getProperties().get(TRUSTED))) {
            trust(server);
        }
        return server;
    }

    /* JVM-wide: each Robolectric sandbox (test classes with other shadows) has its own server */
    private static final String TRUSTED = "fcms.trusted.certificate";

    private static void trust(FcmsServer server) throws IOException {
        try {
            // The JVM's default trust (HttpsURLConnection and OkHttp's platform trust) reads this store.
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("fcms", server.certificate());
            File file = File.createTempFile("fcms-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "fcms".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "fcms");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException(e);
        }
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(server.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        System.getProperties().put(TRUSTED, server.certificate());
    }

    /** A file of the app's data directory, to be stored before the app starts. */
    public static Path dataFile(String relative) throws IOException {
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").resolve(relative);
        Files.createDirectories(file.getParent());
        return file;
    }

    /**
     * Starts the app's process with its base-URL setting pointing at the stand-in server; further
     * settings the app stored in earlier use come as key, value pairs.
     */
    public static ApplicationWrapper startApp(String... storedSettings) throws IOException {
        StringBuilder prefs = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"BASE_URL\">" + server().baseDomain() + "</string>\n");
        for (int i = 0; i + 1 < storedSettings.length; i += 2) {
            prefs.append("    <string name=\"").append(storedSettings[i]).append("\">").append(storedSettings[i + 1]).append("</string>\n");
        }
        prefs.append("</map>\n");
        Files.write(dataFile("shared_prefs/fcms_prefs.xml"), prefs.toString().getBytes(StandardCharsets.UTF_8));
        ApplicationWrapper app = (ApplicationWrapper) RuntimeEnvironment.getApplication();
        // the manifest's content provider that starts Firebase (its apps outlive a test's process)
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        PhonePlayStore.install(app);
        return app;
    }

    /** FCM hands the app a new registration token. */
    public static void newToken(String token) {
        messagingService().onNewToken(token);
    }

    /** FCM delivers a data message (key, value, key, value, ...) to the app. */
    public static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm");
        for (int i = 0; i + 1 < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        messagingService().onMessageReceived(message.build());
    }

    /* FCM starts the app's service that handles MESSAGING_EVENT, as the manifest declares it. */
    @SuppressWarnings("unchecked")
    private static FirebaseMessagingService messagingService() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        try {
            return (FirebaseMessagingService) Robolectric.setupService(
                    (Class<FirebaseMessagingService>) Class.forName(service.serviceInfo.name));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No messaging service " + service.serviceInfo.name, e);
        }
    }

    private static final List<Activity> screens = new ArrayList<>();
    private static final List<Intent> started = new ArrayList<>();

    /** The screens the app opened since the last launch, in order. */
    public static List<Activity> screens() {
        return screens;
    }

    /** The app's activities started since the last launch. */
    public static List<Intent> started() {
        return started;
    }

    /**
     * The user taps the app's icon (the notification's extras, if any, come along): the phone
     * starts the launcher activity and then each activity of the app that a screen starts, until
     * none follows. Gives the last screen.
     */
    public static Activity launch(Bundle extras, String... storedSettings) throws IOException {
        Application app = startApp(storedSettings);
        screens.clear();
        started.clear();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        for (long wait = 10_000; intent != null; wait = 1_000) {
            screens.add(open(intent));
            intent = nextStarted(wait);
        }
        return screens.get(screens.size() - 1);
    }

    /** Builds and shows the app's activity for the intent. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
    }

    /** The next activity of this app that was started within the time, else null. */
    public static Intent nextStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            while (started != null && !isOwn(started)) {
                started = shadowOf(app).getNextStartedActivity();
            }
            next[0] = started;
            if (started != null) {
                Phone.started.add(started);
            }
            return started != null;
        }, millis);
        return next[0];
    }

    private static boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getPackageName().equals(PACKAGE)
                && component.getClassName().startsWith("de.pelsavia.framework.");
    }

    /** The user taps the view. */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** The stand-in server's base URL as the app builds it. */
    public static String base() throws IOException {
        return "https://" + server().baseDomain();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the phone, in steps of 20 ms, until the condition holds (background work
     * posts back) or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The network (WLAN) goes away or comes back, and the phone tells the apps. */
    public static void setOnline(boolean online) {
        network(online ? connected(ConnectivityManager.TYPE_WIFI, "WIFI") : null);
    }

    /** The phone is online over mobile data only (no WLAN), and tells the apps. */
    public static void setMobileData() {
        network(connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
    }

    /* a connected network of the type, named as the phone names it */
    private static NetworkInfo connected(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    private static void network(NetworkInfo active) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The first web view on the screen, or null. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A picture of the screen as the phone shows it (needs native graphics). */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone's web engine behind the web view. */
    public static PhoneWebView engine(WebView webView) {
        return Shadow.extract(webView);
    }
}
