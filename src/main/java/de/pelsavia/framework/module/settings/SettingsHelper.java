package de.pelsavia.framework.module.settings;

import android.text.TextUtils;

/**
 * Hilfen der Einstellungs-Screens.
 */
public class SettingsHelper {

    /**
     * @param prop die konfigurierte Adresse; FcmsProperties liefert "null", wenn sie fehlt
     * @return die Adresse oder "", dann fragt die Mail-App nach dem Empfänger
     */
    public String getMailingAddress(String prop) {
        if (TextUtils.isEmpty(prop) || "null".equals(prop)) {
            return "";
        }
        return prop.trim();
    }
}
