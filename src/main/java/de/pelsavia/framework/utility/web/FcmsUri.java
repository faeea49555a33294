/*
 * Static string helpers for URLs and paths: URL encoding, adding or removing one leading or
 * trailing slash, prefixing a scheme and building the web app user agent. The slash and scheme
 * helpers never throw on null or empty input. The remove helpers and ensureScheme return an empty
 * string for it.
 */
package de.pelsavia.framework.utility.web;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import de.pelsavia.framework.core.analytics.Logger;

import java.net.URLEncoder;

public class FcmsUri {
	public static String urlEncode(String uri) {
		String ret = "";

		try {
			// Returns an empty string if encoding throws, e.g. for null input; spaces become "+".
			ret = URLEncoder.encode(uri, "UTF-8");
		}
		catch(Exception e) {
			Logger.getLogger(FcmsUri.class)
					.panic(e);
		}
		return ret;
	}

	public static String ensureLeadingSlash(String uri) {
		uri = removeLeadingSlash(uri);
		return "/"+uri;
	}

	public static String ensureTrailingSlash(String uri) {
		// Only one slash is stripped first, so "a" and "a/" both give "a/", and empty input gives
		// "/".
		uri = removeTrailingSlash(uri);
		return uri+"/";
	}

	public static String removeLeadingSlash(String uri) {
		if(TextUtils.isEmpty(uri)) {
			return "";
		}

		if(!uri.startsWith("/")) {
			return uri;
		}

		return uri.substring(1);
	}

	public static String removeTrailingSlash(String uri) {
		if(TextUtils.isEmpty(uri)) {
			return "";
		}

		if(!uri.endsWith("/")) {
			return uri;
		}

		return uri.substring(0, uri.length()-1);
	}

	public static boolean hasLeadingSlash(String uri) {
		if (uri == null) {
			return false;
		}

		if(TextUtils.isEmpty(uri)) {
			return false;
		}

		return uri.startsWith("/");
	}

	public static String createWebAppUserAgent(String userAgentAndroid, DisplayMetrics metrics, String apkVersion, int apkVersionCode, String androidVersion, String deviceName, String deviceType) {
		// The larger screen dimension always comes first: 1080x1920 in either orientation ends
		// with "1920; 1080)".
		String ret = userAgentAndroid+" fcmsWebApp/"+apkVersion+"-"+apkVersionCode+" (Android "+androidVersion+"; "+deviceName+"; "+deviceType+"; ";

		if(metrics.heightPixels > metrics.widthPixels) {
			ret = ret+metrics.heightPixels+"; "+metrics.widthPixels+")";
		}
		else {
			ret = ret+metrics.widthPixels+"; "+metrics.heightPixels+")";
		}
			
		return ret;
	}

	public static String ensureScheme(String url, String scheme) {
		if(!TextUtils.isEmpty(url)) {
			if(!url.startsWith(scheme)) {
				url = scheme+url;
			}
		}
		else {
			url = "";
		}
		return url;
	}
}
