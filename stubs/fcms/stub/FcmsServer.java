/*
 * Stand-in for the publisher's fCMS backend: a small HTTPS server on 127.0.0.1 (OkHttp's
 * MockWebServer with its own certificate) that answers the app's requests from its own state and
 * from the plain data files in stubs/fcms/data. Each part of the backend registers its endpoints
 * here; an endpoint is "customer/method" for the web-service calls (/_fWS/json/<customer>/<id>/<method>/)
 * or a plain path such as "/_/tools/rpcexec.html".
 */
package fcms.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmsServer extends Dispatcher {

    /** One request as an endpoint sees it. */
    public static final class Call {
        public final RecordedRequest request;
        /** the id segment of a web-service path ("0", an e-paper id, ...) */
        public final String id;
        public final Map<String, String> query;
        public final Map<String, String> form;
        /** the user of the session cookie, or null */
        public final String user;

        Call(RecordedRequest request, String id, Map<String, String> query, Map<String, String> form, String user) {
            this.request = request;
            this.id = id;
            this.query = query;
            this.form = form;
            this.user = user;
        }

        /** The web-service parameters: the JSON of the form field fWSin, else empty. */
        public JSONObject fwsIn() throws JSONException {
            String in = form.get("fWSin");
            return in == null ? new JSONObject() : new JSONObject(in);
        }
    }

    public interface Endpoint {
        MockResponse answer(Call call) throws Exception;
    }

    public static final String SESSION_COOKIE = "fCMS";

    private static FcmsServer running;

    private final File dataDir;
    private final MockWebServer web = new MockWebServer();
    private final HeldCertificate certificate;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean down;

    public FcmsServer(File dataDir) {
        this.dataDir = dataDir;
        this.certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        endpoint("config/fetchAndroidConfig", call -> json(data("config.json")));
        MainBrowserEndpoints.register(this);
        SettingsEndpoints.register(this);
        PaymentEndpoints.register(this);
        PushEndpoints.register(this);
        EpaperEndpoints.register(this);
    }

    /** The server of this process, started on first use with the data in stubs/fcms/data. */
    public static synchronized FcmsServer get() throws IOException {
        if (running == null) {
            FcmsServer server = new FcmsServer(new File(System.getProperty("fcms.data", "stubs/fcms/data")));
            server.start();
            running = server;
        }
        return running;
    }

    public void start() throws IOException {
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        web.useHttps(tls.sslSocketFactory(), false);
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** What the app stores as its base URL: host and port with a trailing slash. */
    public String baseDomain() {
        return "127.0.0.1:" + web.getPort() + "/";
    }

    /** The certificate a client has to trust. */
    public X509Certificate certificate() {
        return certificate.certificate();
    }

    public void endpoint(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** While down, every request fails with 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The requests received so far, oldest first. */
    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Opens a session for the user and gives its cookie value. */
    public String openSession(String user) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(user.hashCode());
        sessions.put(token, user);
        return token;
    }

    public void closeSession(String token) {
        sessions.remove(token);
    }

    public File dataFile(String name) {
        return new File(dataDir, name);
    }

    public String data(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        if (down) {
            return status(503);
        }
        String target = request.getPath();
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parse(q < 0 ? "" : target.substring(q + 1));
        Map<String, String> form = "POST".equals(request.getMethod()) ? parse(request.getBody().clone().readUtf8()) : new HashMap<>();
        String name = path;
        String id = null;
        String[] parts = path.split("/");
        // /_fWS/json/<customer>/<id>/<method>/
        if (parts.length >= 6 && "_fWS".equals(parts[1]) && "json".equals(parts[2])) {
            name = parts[3].toLowerCase() + "/" + parts[5];
            id = parts[4];
        }
        Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            return status(404);
        }
        try {
            return endpoint.answer(new Call(request, id, query, form, sessions.get(cookie(request, SESSION_COOKIE))));
        } catch (Exception e) {
            e.printStackTrace();
            return status(500);
        }
    }

    public static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(String.valueOf(body));
    }

    public static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    public static String cookie(RecordedRequest request, String name) {
        String header = request.getHeader("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> out = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                try {
                    out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return out;
    }
}
