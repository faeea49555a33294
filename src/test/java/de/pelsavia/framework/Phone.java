package de.pelsavia.framework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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

import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;

import de.pelsavia.framework.core.app.ApplicationWrapper;
import fcms.stub.FcmsServer;
import okhttp3.tls.HandshakeCertificates;

/**
 * The phone's part for the tests and the start command: what the device and the backend do around
 * the app. It starts the stand-in fCMS server, lets the phone trust its certificate, stores the
 * base-URL setting that points the app at it, and only then lets the application be created. It
 * creates the manifest's Firebase provider, answers that Play services are present, and plays FCM:
 * hands the app a token and delivers pushes to its messaging service.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Phone.PlayServices.class)
public abstract class Phone {

    private static final String PACKAGE = "de.pelsavia.webapp.mdv.aaz";

    /** The stand-in server of this run, trusted by the phone. */
    public static FcmsServer server() throws IOException {
        FcmsServer server = FcmsServer.get();
        if (!server.certificate().equals(trusted)) {
            trust(server);
        }
        return server;
    }

    private static Object trusted;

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
        trusted = server.certificate();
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
        return app;
    }

    /** Google Play services are installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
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
}
