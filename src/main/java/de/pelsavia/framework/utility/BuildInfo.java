/*
 * Reads the app's version code and name from the package manager and compares the device's Android
 * SDK level. A null context or a failed lookup is logged and answered with -1, "" or false instead
 * of an exception. isAppUpdated builds on getVersionCode, and the SDK checks build on
 * getAndroidVersion.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class BuildInfo extends BasicClass {

	@SuppressWarnings("squid:S1135")
	public int getVersionCode(Context context) {
		if (context == null) {
			getLogger().panic("Fehler beim Abfragen des Versioncodes.");
			return -1;
		}

		try {
			// Flag 0 requests no extra package details; the app looks up its own package name.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			//noinspection squid:S1874
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().panic(e);
			return -1;
		}
	}

	@SuppressWarnings("squid:S1172")
	public String getVersionName(Context context) {
		if (context == null) {
			getLogger().panic("Fehler beim Abfragen des Versionsnamen.");
			return "";
		}

		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().panic(e);
			return "";
		}
	}

	/**
	 * Always false, whatever the build.
	 */
	public boolean isDebug() {
		return false;
	}

	public boolean isAppUpdated(Context context, String minversion) {
		getLogger().debug("isAppUpdated()");
		if (context == null) {
			getLogger().panic("Prüfung auf App-Update konnte nicht durchgeführt werden. context == null");
			return false;
		}

		// A -1 here means the lookup failed, so no comparison is made.
		int versioncode = getVersionCode(context);
		if (versioncode == -1) {
			getLogger().panic("Prüfung auf App-Update konnte nicht durchgeführt werden. versionCode -> " + versioncode);
			return false;
		}

		if (minversion == null || minversion.isEmpty()) {
			return false;
		}

		boolean isMinVersionNumeric = (new StringUtilities()).isStringNumeric(minversion);
		// Integer.parseInt runs only after the numeric check passes; the version must be strictly
		// greater, so code 42 with "41" gives true and with "42" gives false.
		return isMinVersionNumeric && versioncode > Integer.parseInt(minversion);
	}

	public int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public boolean isVersionLessThan(int api) {
		return this.getAndroidVersion() < api;
	}

	public boolean isVersionEqualsOrGreaterThan(int api) {
		return this.getAndroidVersion() >= api;
	}

	@SuppressWarnings("squid:S1186")
	public String getPackageName(Context context) {
		return context != null ? context.getPackageName() : "";
	}

	/**
	 * True only when Build.FINGERPRINT is exactly "robolectric".
	 */
	public static boolean isRoboUnitTest() {
		return "robolectric".equals(Build.FINGERPRINT);
	}
}
