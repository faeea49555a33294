/*
 * Stand-in for the fCMS push backend: the push services and their trees (data/pushservices.json),
 * the subscriptions of the devices (FCM tokens) kept in memory (push services, the customer topic
 * of a logged-in user, and whatever else the app subscribes such as e-paper editions), token
 * changes, and the count of opened pushes.
 */
package fcms.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushEndpoints {

    /** One subscription of a device. */
    public static final class Subscription {
        public final int id;
        public volatile String token;
        public final String type;
        public final String objectId;
        /** the session's user, or null */
        public final String user;

        Subscription(int id, String token, String type, String objectId, String user) {
            this.id = id;
            this.token = token;
            this.type = type;
            this.objectId = objectId;
            this.user = user;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("data", new JSONObject().put("id", id).put("type", type)
                    .put("objectId", objectId == null ? JSONObject.NULL : objectId)
                    .put("conditions", new JSONObject().put("id", objectId == null ? JSONObject.NULL : objectId)));
        }
    }

    private static final Map<FcmsServer, PushEndpoints> PARTS = new ConcurrentHashMap<>();

    private final FcmsServer server;
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final List<String> opened = new ArrayList<>();
    private int nextId = 1;

    private PushEndpoints(FcmsServer server) {
        this.server = server;
    }

    public static void register(FcmsServer server) {
        PushEndpoints push = new PushEndpoints(server);
        PARTS.put(server, push);
        server.endpoint("pushnotification_service/fetchServicesAndSubscriptions", push::fetch);
        server.endpoint("apnsphp_subscription/subscribe", push::subscribe);
        server.endpoint("apnsphp_subscription/unsubscribe", push::unsubscribe);
        server.endpoint("apnsphp_subscription/changeToken", push::changeToken);
        server.endpoint("pushnotification_message/setOpened", push::setOpened);
    }

    /** The push part of the server. */
    public static PushEndpoints of(FcmsServer server) {
        return PARTS.get(server);
    }

    /** The subscriptions of a token, oldest first. */
    public synchronized List<Subscription> subscriptions(String token) {
        List<Subscription> out = new ArrayList<>();
        for (Subscription s : subscriptions) {
            if (s.token.equals(token)) {
                out.add(s);
            }
        }
        return out;
    }

    /** The object ids a token subscribed with the type. */
    public synchronized List<String> subscribed(String token, String type) {
        List<String> out = new ArrayList<>();
        for (Subscription s : subscriptions(token)) {
            if (s.type.equals(type)) {
                out.add(String.valueOf(s.objectId));
            }
        }
        return out;
    }

    /** The push ids reported as opened, in order. */
    public synchronized List<String> opened() {
        return new ArrayList<>(opened);
    }

    /* The services and trees on one level (top level without treeId), the token's push-service
       subscriptions and the customer topic. */
    private synchronized MockResponse fetch(FcmsServer.Call call) throws Exception {
        JSONObject in = call.fwsIn();
        String token = in.optString("token");
        String tree = in.optString("treeId", "");
        JSONObject data = new JSONObject(server.data("pushservices.json"));
        JSONArray services = new JSONArray();
        for (Object service : level(data.getJSONArray("services"), "tree", tree)) {
            services.put(new JSONObject().put("data", service));
        }
        JSONArray trees = new JSONArray();
        for (Object t : level(data.getJSONArray("trees"), "parent", tree)) {
            trees.put(new JSONObject().put("data", t));
        }
        JSONArray subscribed = new JSONArray();
        Object topic = JSONObject.NULL;
        for (Subscription s : subscriptions(token)) {
            if ("pushService".equals(s.type)) {
                subscribed.put(s.json());
            } else if ("customerTopic".equals(s.type)) {
                topic = s.json();
            }
        }
        JSONObject customerTopic = new JSONObject().put("available", data.optBoolean("customerTopic")).put("subscription", topic);
        return FcmsServer.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("customerTopic", customerTopic)
                .put("services", services).put("trees", trees).put("subscriptions", subscribed)));
    }

    private static List<Object> level(JSONArray entries, String parentKey, String parent) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.optString(parentKey, "").equals(parent)) {
                out.add(entry);
            }
        }
        return out;
    }

    /* A device subscribes once per type and object; the customer topic belongs to the session's user. */
    private synchronized MockResponse subscribe(FcmsServer.Call call) throws Exception {
        JSONObject in = call.fwsIn();
        String token = in.optString("token");
        String type = in.optString("type");
        String objectId = in.has("objectId") ? in.getString("objectId") : null;
        if (token.isEmpty() || type.isEmpty()) {
            return status(0);
        }
        if ("customerTopic".equals(type) && call.user == null) {
            return FcmsServer.status(403);
        }
        for (Subscription s : subscriptions(token)) {
            if (s.type.equals(type) && Objects.equals(s.objectId, objectId)) {
                return FcmsServer.json(new JSONObject().put("status", 1).put("data", s.json()));
            }
        }
        Subscription created = new Subscription(nextId++, token, type, objectId, call.user);
        subscriptions.add(created);
        return FcmsServer.json(new JSONObject().put("status", 1).put("data", created.json()));
    }

    /* By subscription id (the id segment), else by type and object. */
    private synchronized MockResponse unsubscribe(FcmsServer.Call call) throws Exception {
        JSONObject in = call.fwsIn();
        String token = in.optString("token");
        String type = in.optString("type");
        String objectId = in.has("objectId") ? in.getString("objectId") : null;
        boolean byId = !"0".equals(call.id);
        boolean removed = subscriptions.removeIf(s -> s.token.equals(token)
                && (byId ? String.valueOf(s.id).equals(call.id) : s.type.equals(type) && Objects.equals(s.objectId, objectId)));
        return status(removed ? 1 : 0);
    }

    private synchronized MockResponse changeToken(FcmsServer.Call call) throws Exception {
        JSONObject in = call.fwsIn();
        String oldToken = in.optString("oldToken");
        String newToken = in.optString("newToken");
        if (oldToken.isEmpty() || newToken.isEmpty()) {
            return status(0);
        }
        for (Subscription s : subscriptions(oldToken)) {
            s.token = newToken;
        }
        return status(1);
    }

    private synchronized MockResponse setOpened(FcmsServer.Call call) throws Exception {
        String pushId = call.fwsIn().optString("pushId");
        if (pushId.isEmpty()) {
            return status(0);
        }
        opened.add(pushId);
        return status(1);
    }

    private static MockResponse status(int status) throws Exception {
        return FcmsServer.json(new JSONObject().put("status", status));
    }
}
