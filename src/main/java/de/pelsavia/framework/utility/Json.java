/*
 * Converts between org.json values and nested LinkedHashMaps in both directions. decode tokenizes
 * the text and recurses through toJava, while encode walks the maps back through toJsonObject,
 * toJson and toJsonArray. The two empty map subclasses carry no behaviour of their own; they only
 * mark each map so that encode can tell which maps came from arrays.
 */
package de.pelsavia.framework.utility;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wandelt JSON in Maps um und zurück. Objekte werden zu ObjectMap, Arrays zu ArrayMap mit den
 * Schlüsseln "0" bis "n-1".
 */
public class Json extends BasicClass {

    public static class ArrayMap<K, V> extends LinkedHashMap<K, V> {
    }

    public static class ObjectMap<K, V> extends LinkedHashMap<K, V> {
    }

    /**
     * @return die Map des JSON oder eine leere Map, falls es nicht gelesen werden konnte
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> decode(String json) {
        // A null input yields an empty ObjectMap, so decode never hands back null.
        if (json == null) {
            return new ObjectMap<>();
        }
        try {
            Object value = toJava(new JSONTokener(json).nextValue());
            // A top-level array also passes here, as an ArrayMap. A bare scalar such as 42 or
            // "abc" fails the test and falls through to the empty map.
            if (value instanceof Map) {
                return (Map<String, Object>) value;
            }
        } catch (JSONException e) {
            getLogger().error(e);
        }
        return new ObjectMap<>();
    }

    public JSONObject encode(Map<String, Object> map) {
        // A null map gives an empty JSONObject, that is {}.
        return map == null ? new JSONObject() : toJsonObject(map);
    }

    private Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ObjectMap<String, Object> map = new ObjectMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is converted recursively before it is stored, so nested objects and
                // arrays become maps at every depth.
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayMap<String, Object> map = new ArrayMap<>();
            for (int i = 0; i < array.length(); i++) {
                map.put(String.valueOf(i), toJava(array.get(i)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null. toJson turns null back into JSONObject.NULL, so
        // explicit nulls survive a decode-then-encode round trip.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    private JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            try {
                // Keys are stringified with String.valueOf, so an Integer key 3 becomes "3" and a
                // null key becomes "null". If a put fails, only that entry is logged and dropped;
                // the remaining entries are still written.
                object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            } catch (JSONException ex) {
                getLogger().error(ex);
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private Object toJson(Object value) {
        // ArrayMap must be tested before Map because it is a Map too; otherwise a decoded array
        // would re-encode as {"0":…,"1":…}. Values are taken in insertion order, which for decoded
        // arrays is index order.
        if (value instanceof ArrayMap) {
            return toJsonArray(((Map<Object, Object>) value).values());
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<Object>) value);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        // Strings, numbers and booleans pass through unchanged, to be stored by JSONObject or
        // JSONArray.
        return value;
    }

    private JSONArray toJsonArray(Collection<Object> values) {
        JSONArray array = new JSONArray();
        for (Object v : values) {
            array.put(toJson(v));
        }
        return array;
    }
}
