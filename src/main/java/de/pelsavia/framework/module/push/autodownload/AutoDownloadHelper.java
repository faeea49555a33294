/*
 * Gathers the device-side auto-download settings kept in shared preferences. These are whether
 * downloads are limited to WLAN, the stored Firebase token with the app version code it was saved
 * under, and whether the dialog was answered. The class also checks connectivity and network type.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.NetworkHandler;

public class AutoDownloadHelper extends BasicClass {

	public AutoDownloadHelper() {
		super();
	}

	protected boolean isOnline(Context applicationContext) {
		return NetworkHandler.isConnected(applicationContext.getApplicationContext());
	}

	protected boolean isNetWorkTypeOk() {
		getLogger().debug("isNetWorkTypeOk");
		boolean ableToDl = false;
		// With the WLAN-only setting on, downloads are allowed only when the global network type
		// is "wifi"; with it off, any network type is accepted.
		if (isWlan()) {
			ableToDl = "wifi".equalsIgnoreCase(GlobalState.getInstance().getNetworkType());
		} else {
			//typeUnknown, wifi und cellular
			ableToDl = true;
		}
		return ableToDl;
	}

	public boolean isWlan() {
		getLogger().debug("isWlan");
		String value = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN);
		// An unset value counts as true, so WLAN-only is the default.
		return (value == null ? true : Boolean.parseBoolean(value));
	}

	public void setWlan(boolean val) {
		getLogger().debug("setWlan ( " + val + " )");
		SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN, String.valueOf(val));
	}

	public String getFirebaseToken(Context context) {
		final SharedPrefsController prefsController = SharedPrefsController.getInstance();
		String firebaseToken = prefsController.readValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN);
		if (firebaseToken == null || firebaseToken.isEmpty()) {
			Logger.getLogger(AutoDownloadHelper.class).debug("keine Reg-ID in den Prefs vorhanden, daher war der auto Download noch nicht an.");
			return "";
		} else if (getAppVersionFromPrefs() != new BuildInfo().getVersionCode(context)) {
			return "";
		}
		return firebaseToken;
	}


	private int getAppVersionFromPrefs() {
		final String value = SharedPrefsController.getInstance().readValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_VERSION);
		return value == null ? -1 : Integer.parseInt(value);
	}

	/**
	 * getFirebaseToken returns the stored token only while this value equals the current build's
	 * version code.
	 */
	public void saveVersionCodeInPref(int versionCode) {
		SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_VERSION, String.valueOf(versionCode));
	}

	public void setDialogSufferedByUser(boolean value) {
		SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, String.valueOf(value));
	}
}
