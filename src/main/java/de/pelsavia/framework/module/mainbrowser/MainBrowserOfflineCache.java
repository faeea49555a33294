package de.pelsavia.framework.module.mainbrowser;

import android.content.Context;
import android.net.Uri;

/**
 * Der Offline-Spiegel der WebApp: Dateien unter getHtmlDirPath, benannt nach dem Pfad ihrer Url.
 */
public class MainBrowserOfflineCache {

    /**
     * z. B. "https://host/ressort/a.html?x=1" -> "ressort/a.html", "https://host/" -> "index.html"
     */
    public static String encodePath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = "";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        return path;
    }

    /**
     * Mit "/" am Ende, der Dateiname wird angehängt.
     */
    public static String getHtmlDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/offlineCache/";
    }
}
