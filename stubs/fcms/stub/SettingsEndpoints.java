/*
 * Stand-in for the fCMS parts the settings screens call: the e-paper editions (epaper_edition
 * listAll, from data/editions.json) and the bookmark sync of a logged-in user (bookmark sync,
 * starting from data/bookmarks.json), plus the subscriptions (SubscriptionEndpoints).
 */
package fcms.stub;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsEndpoints {

    /** user -> bookmarks {epaperId, page, created} */
    private static final Map<String, JSONArray> bookmarks = new ConcurrentHashMap<>();

    /** The bookmarks the server keeps for the user. */
    public static synchronized JSONArray bookmarks(FcmsServer server, String user) throws Exception {
        if (bookmarks.isEmpty()) {
            JSONObject stored = new JSONObject(server.data("bookmarks.json"));
            for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String name = names.next();
                bookmarks.put(name, stored.getJSONArray(name));
            }
        }
        return bookmarks.computeIfAbsent(user, u -> new JSONArray());
    }

    /** An edition that exists and is not restricted (an edition without the flag is not). */
    static boolean subscribable(FcmsServer server, String editionId) throws Exception {
        JSONArray editions = new JSONArray(server.data("editions.json"));
        for (int i = 0; i < editions.length(); i++) {
            JSONObject edition = editions.getJSONObject(i);
            if (String.valueOf(edition.getInt("id")).equals(editionId)) {
                return !edition.optBoolean("restricted");
            }
        }
        return false;
    }

    public static void register(FcmsServer server) {
        server.endpoint("epaper_edition/listAll", call -> FcmsServer.json(new JSONObject().put("status", 1)
                .put("data", new JSONArray(server.data("editions.json")))));
        // merges the device's bookmarks into the user's and answers all of them
        server.endpoint("bookmark/sync", call -> {
            if (call.user == null) {
                return FcmsServer.status(403);
            }
            JSONArray sent = call.fwsIn().optJSONArray("bookmarks");
            synchronized (SettingsEndpoints.class) {
                JSONArray kept = bookmarks(server, call.user);
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    JSONObject bookmark = sent.getJSONObject(i);
                    boolean known = false;
                    for (int k = 0; k < kept.length(); k++) {
                        known |= kept.getJSONObject(k).optString("epaperId").equals(bookmark.optString("epaperId"))
                                && kept.getJSONObject(k).optInt("page") == bookmark.optInt("page");
                    }
                    if (!known) {
                        kept.put(bookmark);
                    }
                }
                return FcmsServer.json(new JSONObject().put("status", 1).put("data", kept));
            }
        });
        SubscriptionEndpoints.register(server);
    }
}
