/*
 * Records a snapshot of app and device state as Crashlytics custom keys: network status and type
 * from GlobalState, login state, device and app RAM limits, and screen density.
 */
package de.pelsavia.framework.core.analytics;

import com.crashlytics.android.Crashlytics;

import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.utility.Heap;
import de.pelsavia.framework.utility.device.Density;

public class CrashlyticsHelper {

    /**
     * Logger calls this just before each panic is sent to Crashlytics, so the keys show the state
     * at that moment; every value is read fresh on each call.
     */
    public static void buildKeys() {
        Crashlytics.getInstance().core.setBool("App war online?", GlobalState.getInstance().isOnline());
        Crashlytics.getInstance().core.setString("Welcher Verbindungstyp?", GlobalState.getInstance().getNetworkType());
        Crashlytics.getInstance().core.setBool("War der User eingeloggt?", GlobalState.getInstance().isLogged());
        Crashlytics.getInstance().core.setString("Wie viel max. RAM steht dem Gerät zur Verfügung (MB)?", new Heap().getTotalRamSize());
        Crashlytics.getInstance().core.setString("Wie viel max. RAM steht der App zur Verfügung (MB)?", new Heap().getTotalAppRamSize());
        Crashlytics.getInstance().core.setString("Welche Pixeldichte hat das Gerät?", Density.getInstance().getDensityOfDevice());
    }
}
