package de.pelsavia.framework.module.mainbrowser.utilities;

import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.tracking.szm.IOLTracker;

/**
 * Startet beim Start des Main-Browsers die Reichweitenmessung (INFOnline-Session).
 */
public class QdsStarter {

    public static void start(MainBrowserActivity activity) {
        IOLTracker.getInstance().startSession(activity);
    }
}
