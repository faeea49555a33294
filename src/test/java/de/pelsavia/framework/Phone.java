package de.pelsavia.framework;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import de.pelsavia.framework.core.app.ApplicationWrapper;
import fcms.stub.FcmsServer;
import okhttp3.tls.HandshakeCertificates;

/**
 * The phone's part for the tests and the start command: what the device and the backend do around
 * the app. It starts the stand-in fCMS server, lets the phone trust its certificate, stores the
 * base-URL setting that points the app at it, and only then lets the application be created.
 */
@RunWith(RobolectricTestRunner.class)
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

    /** Starts the app's process with its base-URL setting pointing at the stand-in server. */
    public static ApplicationWrapper startApp() throws IOException {
        String prefs = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"BASE_URL\">" + server().baseDomain() + "</string>\n</map>\n";
        Files.write(dataFile("shared_prefs/fcms_prefs.xml"), prefs.getBytes(StandardCharsets.UTF_8));
        return (ApplicationWrapper) RuntimeEnvironment.getApplication();
    }
}
