/*
 * Single shared holder of app-wide state: network availability and type set by the connectivity
 * code, login state taken from WebView cookies, and the last pause time kept in shared
 * preferences. The instance is created on the first getInstance call.
 */
package de.pelsavia.framework.core.app;

import android.webkit.CookieManager;

import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.Date;

public class GlobalState extends BasicClass implements GlobalStateRepo {

    private static GlobalState instance = null;

    private boolean isOnline = false; //Verfügbarkeit des Netzwerkes (nicht des Users!)
    private String netWorkType = "offline"; //Mobile/Wlan/Ethernet/Bluetooth/Offline

    public static GlobalState getInstance() {
        if (instance == null) {
            instance = new GlobalState();
        }
        return instance;
    }

    @Override
    public long getLastOnPauseTime() {
        // Returns 0 when no pause time has been stored; otherwise returns the epoch milliseconds
        // written by updateLastOnPauseTime.
        String pausetime = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE);
        if (pausetime == null) {
            return 0;
        }
        return Long.parseLong(pausetime);
    }

    @Override
    public void updateLastOnPauseTime() {
        SharedPrefsController.getInstance().
                writeValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE,
                        String.valueOf(new Date().getTime()));
    }

    @Override
    public boolean isLogged() {
        // Looks up the WebView cookies for the base domain and lets CookieStateInspector decide;
        // nothing is cached, so each call reads the cookie store again.
        String allCookies = CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme());
        return (new CookieStateInspector().isLoggedIn(allCookies));
    }

    @Override
    public void setConnectionStatus(boolean isOnline) {
        this.isOnline = isOnline;
    }

    @Override
    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public void setNetWorkType(String type) {
        getLogger().debug("Der Connectivity-Typ wird auf: " + type + " gesetzt.");
        instance.netWorkType = type;
    }

    @Override
    public String getNetworkType() {
        return instance.netWorkType;
    }
}
