package de.pelsavia.framework.module.billing;

import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.Map;

/**
 * Java-Objekt des Json-Strings, den die Seite zu einem Kauf liefert: Artikeltyp ("inapp"/"abo")
 * und die Rücksprungadresse nach dem Kauf.
 */
public class InAppCallbackData {

    private final String itemType;
    private final String callbackUrl;

    public InAppCallbackData(String json) {
        Map<String, Object> data = new Json().decode(json);
        this.itemType = UtilsMap.getString("itemType", data);
        this.callbackUrl = UtilsMap.getString("callbackUrl", data);
    }

    public String getItemType() {
        return itemType;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }
}
