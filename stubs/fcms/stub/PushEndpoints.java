/*
 * Stand-in for the fCMS push backend: the push services and their trees (data/pushservices.json)
 * with a device's subscriptions of them and of the customer topic (kept by SubscriptionEndpoints),
 * and the count of opened pushes.
 */
package fcms.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushEndpoints {

    private static final List<String> opened = new ArrayList<>();

    /** The push ids reported as opened, in order. */
    public static synchronized List<String> opened() {
        return new ArrayList<>(opened);
    }

    public static void register(FcmsServer server) {
        // the services and trees of one level (top level without treeId), the token's push-service
        // subscriptions and its customer topic
        server.endpoint("pushnotification_service/fetchServicesAndSubscriptions", call -> {
            JSONObject in = call.fwsIn();
            String token = in.optString("token");
            String tree = in.optString("treeId", "");
            JSONObject data = new JSONObject(server.data("pushservices.json"));
            JSONArray subscribed = new JSONArray();
            for (JSONObject s : SubscriptionEndpoints.of(token, "pushService")) {
                subscribed.put(new JSONObject().put("data", s));
            }
            List<JSONObject> topic = SubscriptionEndpoints.of(token, "customerTopic");
            JSONObject customerTopic = new JSONObject().put("available", data.optBoolean("customerTopic"))
                    .put("subscription", topic.isEmpty() ? JSONObject.NULL : topic.get(0));
            return FcmsServer.json(new JSONObject().put("status", 1).put("data", new JSONObject()
                    .put("customerTopic", customerTopic)
                    .put("services", level(data.getJSONArray("services"), "tree", tree))
                    .put("trees", level(data.getJSONArray("trees"), "parent", tree))
                    .put("subscriptions", subscribed)));
        });
        server.endpoint("pushnotification_message/setOpened", call -> {
            String pushId = call.fwsIn().optString("pushId");
            synchronized (PushEndpoints.class) {
                if (!pushId.isEmpty()) {
                    opened.add(pushId);
                }
            }
            return FcmsServer.json(new JSONObject().put("status", pushId.isEmpty() ? 0 : 1));
        });
    }

    /* [{data: entry}] for the entries whose parent is the given one ("" for the top level) */
    private static JSONArray level(JSONArray entries, String parentKey, String parent) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.optString(parentKey, "").equals(parent)) {
                out.put(new JSONObject().put("data", entry));
            }
        }
        return out;
    }
}
