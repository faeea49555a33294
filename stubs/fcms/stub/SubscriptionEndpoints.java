/*
 * Stand-in for the fCMS push subscriptions (apnsphp_subscription): subscribe, unsubscribe,
 * searchAndFetch and changeToken on the server's own list of subscriptions (token, type, object id),
 * e.g. the e-paper editions of the automatic download (type "epaper_issue"), the updates of a
 * downloaded e-paper ("epaper_update", an issue the server has), the push services
 * ("pushService") and the customer topic of a logged-in user ("customerTopic").
 */
package fcms.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionEndpoints {

    /** abo id -> {id, token, type, objectId} */
    private static final Map<Integer, JSONObject> subscriptions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(700);

    /** The subscriptions of the token of that type, oldest first. */
    public static synchronized List<JSONObject> of(String token, String type) {
        List<JSONObject> found = new ArrayList<>();
        subscriptions.keySet().stream().sorted().map(subscriptions::get)
                .filter(s -> s.optString("token").equals(token) && s.optString("type").equals(type))
                .forEach(found::add);
        return found;
    }

    private static synchronized JSONObject find(String token, String type, String objectId) {
        for (JSONObject s : of(token, type)) {
            if (s.optString("objectId").equals(objectId)) {
                return s;
            }
        }
        return null;
    }

    public static void register(FcmsServer server) {
        server.endpoint("apnsphp_subscription/subscribe", call -> {
            JSONObject in = call.fwsIn();
            String token = in.optString("token");
            String type = in.optString("type");
            String objectId = in.optString("objectId");
            if (token.isEmpty() || type.isEmpty() || ("epaper_issue".equals(type) && !SettingsEndpoints.subscribable(server, objectId))
                    || ("epaper_update".equals(type) && !EpaperEndpoints.exists(server, objectId))) {
                return FcmsServer.json(new JSONObject().put("status", 0));
            }
            if ("customerTopic".equals(type) && call.user == null) {
                return FcmsServer.status(403);
            }
            synchronized (SubscriptionEndpoints.class) {
                JSONObject s = find(token, type, objectId);
                if (s == null) {
                    int id = nextId.getAndIncrement();
                    s = new JSONObject().put("id", String.valueOf(id)).put("token", token).put("type", type).put("objectId", objectId).putOpt("user", call.user);
                    subscriptions.put(id, s);
                }
                return FcmsServer.json(new JSONObject().put("status", 1).put("data", s));
            }
        });
        // the abo id comes in the id segment (else 0 and type and object id); only its own token may end it
        server.endpoint("apnsphp_subscription/unsubscribe", call -> {
            JSONObject in = call.fwsIn();
            JSONObject s = "0".equals(call.id) ? find(in.optString("token"), in.optString("type"), in.optString("objectId"))
                    : subscriptions.get(Integer.valueOf(call.id));
            if (s == null || !s.optString("token").equals(in.optString("token"))) {
                return FcmsServer.json(new JSONObject().put("status", 0));
            }
            subscriptions.remove(Integer.valueOf(s.getString("id")));
            return FcmsServer.json(new JSONObject().put("status", 1));
        });
        // a device's new token takes over its subscriptions
        server.endpoint("apnsphp_subscription/changeToken", call -> {
            JSONObject in = call.fwsIn();
            String oldToken = in.optString("oldToken");
            String newToken = in.optString("newToken");
            if (oldToken.isEmpty() || newToken.isEmpty()) {
                return FcmsServer.json(new JSONObject().put("status", 0));
            }
            synchronized (SubscriptionEndpoints.class) {
                for (JSONObject s : subscriptions.values()) {
                    if (s.optString("token").equals(oldToken)) {
                        s.put("token", newToken);
                    }
                }
            }
            return FcmsServer.json(new JSONObject().put("status", 1));
        });
        // [{data: {id: abo id, conditions: {id: object id}}}]
        server.endpoint("apnsphp_subscription/searchAndFetch", call -> {
            JSONObject in = call.fwsIn();
            JSONArray found = new JSONArray();
            for (JSONObject s : of(in.optString("token"), in.optString("type"))) {
                found.put(new JSONObject().put("data", new JSONObject().put("id", s.getString("id"))
                        .put("conditions", new JSONObject().put("id", s.getString("objectId")))));
            }
            return FcmsServer.json(new JSONObject().put("status", 1).put("data", found));
        });
    }
}
