/*
 * Parses an e-paper's AndroidConfig JSON once, in the constructor, into fixed fields and TreeMaps
 * keyed by page number; the getters return those maps themselves. A page lacking page, pdfUrl,
 * thumbUrl, width or height makes the constructor throw JSONException, while the other per-page
 * values fall back to defaults.
 */
package de.pelsavia.framework.module.ereader.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the server's AndroidConfig says about an e-paper. Every page map is keyed by the page
 * number, 1 to getPageListIndex().
 */
public class EpaperData {

    private final String edition;
    private final String type;
    private final String extPixel;
    private final String fullPdfUrl;
    /**
     * TreeMaps keep pages in ascending order whatever order the JSON lists them in, so iterating a
     * map follows the page numbers.
     */
    private final TreeMap<Integer, String> pdfUrl = new TreeMap<>();
    private final TreeMap<Integer, String> thumbUrl = new TreeMap<>();
    private final TreeMap<Integer, String> pdfWidth = new TreeMap<>();
    private final TreeMap<Integer, String> pdfHeight = new TreeMap<>();
    private final TreeMap<Integer, String> isPanorama = new TreeMap<>();
    private final TreeMap<Integer, String> ressortTitle = new TreeMap<>();
    private final TreeMap<Integer, Integer> epaperPage = new TreeMap<>();
    private final TreeMap<Integer, JSONArray> layers = new TreeMap<>();
    private final TreeMap<Integer, String> ressortIndexMap = new TreeMap<>();

    public EpaperData(JSONObject json) throws JSONException {
        edition = json.optString("edition");
        type = json.optString("type");
        extPixel = json.optString("extPixel");
        fullPdfUrl = json.optString("fullPdfUrl");
        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // A repeated page number overwrites the earlier entry in each map it writes, so the
            // page count then drops below the array length.
            int number = page.getInt("page");
            pdfUrl.put(number, page.getString("pdfUrl"));
            thumbUrl.put(number, page.getString("thumbUrl"));
            pdfWidth.put(number, page.getString("width"));
            pdfHeight.put(number, page.getString("height"));
            // Panorama is kept as text, "false" when missing; the printed page falls back to the
            // page's own number, e.g. page 3 without epaperPage prints as 3.
            isPanorama.put(number, page.optString("panorama", "false"));
            ressortTitle.put(number, page.optString("ressort"));
            epaperPage.put(number, page.optInt("epaperPage", number));
            if (page.has("layers")) {
                layers.put(number, page.getJSONArray("layers"));
            }
        }
        // The index is optional; its keys are page numbers as text, e.g. {"5": "Sport"} maps page
        // 5 to Sport, and a non-numeric key throws NumberFormatException.
        JSONObject index = json.optJSONObject("index");
        if (index != null) {
            for (Iterator<String> it = index.keys(); it.hasNext(); ) {
                String page = it.next();
                ressortIndexMap.put(Integer.valueOf(page), index.getString(page));
            }
        }
    }

    /** The number of pages, which is also the last page number. */
    public int getPageListIndex() {
        // Counts the pdfUrl entries; this equals the last page number only when the pages run from
        // 1 to n without gaps.
        return pdfUrl.size();
    }

    public TreeMap<Integer, String> getPdfUrl() {
        return pdfUrl;
    }

    public TreeMap<Integer, String> getThumbUrl() {
        return thumbUrl;
    }

    public TreeMap<Integer, String> getPdfWidth() {
        return pdfWidth;
    }

    public TreeMap<Integer, String> getPdfHeight() {
        return pdfHeight;
    }

    public Map<Integer, String> getIsPanorama() {
        return isPanorama;
    }

    public Map<Integer, String> getRessortTitle() {
        return ressortTitle;
    }

    /** The sections of the e-paper: the page each starts on and its title. */
    public TreeMap<Integer, String> getRessortIndexMap() {
        return ressortIndexMap;
    }

    /** The page number printed on the page at this position. */
    public int getEpaperPage(int position) {
        // Positions without an entry, such as one beyond the last page, fall back to the position
        // itself.
        Integer printed = epaperPage.get(position);
        return printed == null ? position : printed;
    }

    /** The interactive areas of a page, or null when it has none. */
    public JSONArray getLayers(int page) {
        return layers.get(page);
    }

    public String getEdition() {
        return edition;
    }

    public String getType() {
        return type;
    }

    public String getExtPixel() {
        return extPixel;
    }

    public String getFullPdfUrl() {
        return fullPdfUrl;
    }
}
