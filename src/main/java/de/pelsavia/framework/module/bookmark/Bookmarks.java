package de.pelsavia.framework.module.bookmark;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.SharedPrefsController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Lesezeichen auf dem Gerät (ePaper und Seite), als JSON in den Prefs.
 */
public class Bookmarks {

    private static final String KEY = "bookmarks";

    public static synchronized JSONArray all() {
        String stored = SharedPrefsController.getInstance().readValue(KEY);
        try {
            return stored == null ? new JSONArray() : new JSONArray(stored);
        } catch (JSONException e) {
            Logger.getLogger(Bookmarks.class).error(e);
            return new JSONArray();
        }
    }

    /** Merkt sich die Seite, falls sie noch kein Lesezeichen hat. */
    public static synchronized void add(String epaperId, int page) {
        try {
            merge(new JSONArray().put(new JSONObject().put("epaperId", epaperId).put("page", page)
                    .put("created", System.currentTimeMillis())));
        } catch (JSONException e) {
            Logger.getLogger(Bookmarks.class).error(e);
        }
    }

    /** Nimmt die Lesezeichen hinzu, deren Seite das Gerät noch nicht hat (z. B. die des Kontos). */
    public static synchronized void merge(JSONArray received) {
        JSONArray bookmarks = all();
        for (int r = 0; r < received.length(); r++) {
            JSONObject bookmark = received.optJSONObject(r);
            boolean known = false;
            for (int i = 0; i < bookmarks.length(); i++) {
                known |= bookmark.optString("epaperId").equals(bookmarks.optJSONObject(i).optString("epaperId"))
                        && bookmark.optInt("page") == bookmarks.optJSONObject(i).optInt("page");
            }
            if (!known) {
                bookmarks.put(bookmark);
            }
        }
        SharedPrefsController.getInstance().writeValue(KEY, bookmarks.toString());
    }
}
