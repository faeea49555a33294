/*
 * Stand-in for the fCMS parts the start and the main browser use: the web app's pages and menu
 * icons (files under stubs/fcms/data/web), the login (rpcexec directlogin against the users in
 * data/users.json, which opens a session and sets its cookie), the session's user, logout and
 * refresh, and the "my topics" count of the session's user.
 */
package fcms.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;

public class MainBrowserEndpoints {

    public static void register(FcmsServer server) {
        pages(server, server.dataFile("web"), "/");
        server.endpoint("/_/tools/rpcexec.html", call -> {
            JSONObject user = users(server).optJSONObject(String.valueOf(call.form.get("user")));
            if (!"directlogin".equals(call.form.get("call")) || user == null
                    || !user.getString("password").equals(call.form.get("plainpassword"))) {
                return xml(1, "Benutzername oder Passwort ist falsch.");
            }
            String token = server.openSession(call.form.get("user"));
            return xml(0, "Willkommen").addHeader("Set-Cookie", FcmsServer.SESSION_COOKIE + "=" + token + "; Path=/");
        });
        // the data of the session's user; without a session the request is refused
        server.endpoint("user/fetch", call -> call.user == null ? FcmsServer.status(403) : user(call));
        server.endpoint("user/refreshSession", call -> call.user == null ? FcmsServer.status(403)
                : user(call).addHeader("Set-Cookie", FcmsServer.SESSION_COOKIE + "=" + FcmsServer.cookie(call.request, FcmsServer.SESSION_COOKIE) + "; Path=/"));
        // the cookie is emptied rather than expired, so every cookie store forgets the session
        server.endpoint("user/logout", call -> {
            server.closeSession(FcmsServer.cookie(call.request, FcmsServer.SESSION_COOKIE));
            return FcmsServer.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("loggedOut", true)))
                    .addHeader("Set-Cookie", FcmsServer.SESSION_COOKIE + "=; Path=/");
        });
        server.endpoint("customer_topic/count", call -> call.user == null ? FcmsServer.status(403)
                : FcmsServer.json(new JSONObject().put("status", 1).put("data", users(server).getJSONObject(call.user).getJSONObject("topics"))));
    }

    private static MockResponse user(FcmsServer.Call call) throws Exception {
        return FcmsServer.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("user", call.user)));
    }

    private static JSONObject users(FcmsServer server) throws Exception {
        return new JSONObject(server.data("users.json"));
    }

    private static MockResponse xml(int code, String message) {
        String body = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><fcmsv2xmlrpc><status><code>" + code
                + "</code><userMessage>" + message + "</userMessage></status></fcmsv2xmlrpc>";
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=ISO-8859-1")
                .setBody(new Buffer().writeString(body, StandardCharsets.ISO_8859_1));
    }

    /* Each file is served at its path; an index.html also at its directory. */
    private static void pages(FcmsServer server, File dir, String path) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                pages(server, file, path + file.getName() + "/");
                continue;
            }
            FcmsServer.Endpoint page = call -> new MockResponse()
                    .setHeader("Content-Type", file.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8")
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            server.endpoint(path + file.getName(), page);
            if ("index.html".equals(file.getName())) {
                server.endpoint(path, page);
            }
        }
    }
}
