package de.pelsavia.framework.module.push.utils;

import de.pelsavia.framework.utility.UtilsMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Baut die fWSin-Parameter der apnsphp_subscription-Aufrufe: Gerät (os, token), Art des Abos
 * (type) und das abonnierte Objekt (objectId). Leere Angaben werden weggelassen.
 */
public class PushWebServiceUtils {

    public Map<String, Object> buildPostParams(String token) {
        return buildPostParams(token, null, null);
    }

    public Map<String, Object> buildPostParams(String token, String type) {
        return buildPostParams(token, type, null);
    }

    public Map<String, Object> buildPostParams(String token, String type, String objectId) {
        Map<String, Object> params = new HashMap<>();
        UtilsMap.setParam("os", "android", params);
        UtilsMap.setParam("token", token, params);
        UtilsMap.setParam("type", type, params);
        UtilsMap.setParam("objectId", objectId, params);
        return params;
    }
}
