package de.pelsavia.framework.utility.web;

/**
 * Schemata, deren Links im Browser des Geräts öffnen: "browser:" und "browsers:" (werden zu http
 * bzw. https) sowie "market:" (wird zur Seite im Play Store).
 */
public class ExceptionalUrl {

    public boolean isExceptional(String scheme) {
        return "browser".equalsIgnoreCase(scheme) || "browsers".equalsIgnoreCase(scheme)
                || "market".equalsIgnoreCase(scheme);
    }

    /**
     * z. B. "browsers://www.example.org/a" -> "https://www.example.org/a",
     * "market://details?id=x" -> "https://play.google.com/store/apps/details?id=x"
     */
    public String convert(String url) {
        int colon = url.indexOf(':');
        String scheme = url.substring(0, colon).toLowerCase();
        String rest = url.substring(colon + 1);
        switch (scheme) {
            case "browser":
                return "http:" + rest;
            case "browsers":
                return "https:" + rest;
            default:
                return "https://play.google.com/store/apps/" + rest.replaceFirst("^//", "");
        }
    }
}
