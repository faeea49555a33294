package de.pelsavia.framework.utility;

import de.pelsavia.framework.core.analytics.Logger;

/**
 * Basis vieler Framework-Klassen: liefert den Logger der konkreten Klasse.
 */
public class BasicClass {

    protected Logger getLogger() {
        return Logger.getLogger(getClass());
    }
}
