/*
 * Reports whether the device has an active network and what type it is, using the
 * ConnectivityManager's active NetworkInfo. isConnected also records the connection status in
 * GlobalState and returns GlobalState's isOnline afterwards; isOnline simply calls it.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.utility.BasicClass;

public class NetworkHandler extends BasicClass {

	public static boolean isOnline(Context context) {
		return isConnected(context);
	}

	public static boolean isConnected(Context context) {
		if(context == null) {
			Logger.getLogger(NetworkHandler.class)
					.panic("Keine Verbindungsprüfung möglich: context == null");

			return false;
		}

		NetworkInfo networkInfo = getNetworkInfo(context);

		// A network that is still connecting counts as connected. The returned value is read back
		// from GlobalState after the update, not taken from networkInfo directly.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			GlobalState.getInstance().setConnectionStatus(true);
			return GlobalState.getInstance().isOnline();
		}
		GlobalState.getInstance().setConnectionStatus(false);
		return GlobalState.getInstance().isOnline();
	}

	public static String getNetWorkType(Context context) {
		if(context == null) {
			Logger.getLogger(NetworkHandler.class)
					.panic("Keine Networkinfos abrufbar, da: context == null");

			return  "";
		}

		NetworkInfo networkInfo = getNetworkInfo(context);

		// With no active network or a null context, an empty string is returned instead of a type
		// name such as "WIFI".
		if(networkInfo == null) {
			Logger.getLogger(NetworkHandler.class)
					.error("netinfot == null");

			return "";
		}
		return networkInfo.getTypeName();
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}
}
