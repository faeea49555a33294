package de.pelsavia.framework.utility.web;

import org.json.JSONObject;

/**
 * Baut die "javascript:"-Aufrufe, mit denen die App Funktionen der WebApp aufruft.
 */
public class JavaScriptInvoke {

    /** Öffnet die Standortwahl der Seite. */
    public static String locate() {
        return "javascript:fcmsLocate();";
    }

    /** Öffnet oder schließt die Navigation der Seite. */
    public static String triggerHtmlNavigation() {
        return "javascript:fcmsToggleNavigation();";
    }

    /**
     * @param jsonArray Ids der Ausgaben mit automatischem Download, z. B. "[1,3]"
     */
    public static String showAutomaticDownloadIcons(String jsonArray) {
        return "javascript:fcmsShowAutomaticDownloadIcons(" + jsonArray + ");";
    }

    public static String logUserAgent(String userAgent) {
        return "javascript:fcmsLogUserAgent(" + JSONObject.quote(userAgent) + ");";
    }

    public static String logCookie(String cookie) {
        return "javascript:fcmsLogCookie(" + JSONObject.quote(cookie) + ");";
    }

    /** Das im Datepicker gewählte Datum (Zeitstempel wie von der Seite geliefert). */
    public static String selectDate(String timestamp) {
        return "javascript:fcmsSelectDate(" + JSONObject.quote(timestamp) + ");";
    }
}
