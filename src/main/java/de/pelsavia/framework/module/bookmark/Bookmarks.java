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
        JSONArray bookmarks = all();
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject bookmark = bookmarks.optJSONObject(i);
            if (epaperId.equals(bookmark.optString("epaperId")) && page == bookmark.optInt("page")) {
                return;
            }
        }
        try {
            bookmarks.put(new JSONObject().put("epaperId", epaperId).put("page", page).put("created", System.currentTimeMillis()));
        } catch (JSONException e) {
            Logger.getLogger(Bookmarks.class).error(e);
        }
        replace(bookmarks);
    }

    public static synchronized void replace(JSONArray bookmarks) {
        SharedPrefsController.getInstance().writeValue(KEY, bookmarks.toString());
    }
}
