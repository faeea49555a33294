package de.pelsavia.framework.module.push.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Die Parameter der Push-Abos beim fCMS (apnsphp_subscription).
 */
public class PushWebServiceUtils {

    public Map<String, Object> buildPostParams(String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("os", "android");
        params.put("token", token);
        return params;
    }

    public Map<String, Object> buildPostParams(String token, String type) {
        Map<String, Object> params = buildPostParams(token);
        params.put("type", type);
        return params;
    }

    public Map<String, Object> buildPostParams(String token, String type, String objectId) {
        Map<String, Object> params = buildPostParams(token, type);
        if (objectId != null) {
            params.put("objectId", objectId);
        }
        return params;
    }
}
