/*
 * Keeps one process-wide instance holding the app's start, base and main URLs, the URL scheme and
 * the internal storage path. init must run first, since getInstance returns null until then. init
 * sets the user agent and device metrics, fills the URLs from a domain prefix and lets a stored
 * base URL replace the phone and tablet URLs. setHomeUrl later picks the phone or tablet URL, and
 * the build and get methods join the scheme, that domain and a tail.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.UserAgent;

@SuppressWarnings({"SpellCheckingInspection", "SameParameterValue", "unused", "squid:S1104", "WeakerAccess", "CanBeFinal"})
public class BaseClass extends BasicClass {
	public static final double INTERNAL_STORAGE_LIMIT = 0.1;
	public static final double EXTERNAL_STORAGE_LIMIT = 0.1;

	public static final int TIMEOUT_CONN_REQUEST = 5000;
	public static final int TIMEOUT_SOCKET = 30000;

	private String smartPhoneUrl = "";
	private String tabletUrl = "";
	private String mainUrl;
	private String urlScheme;
	private String ereaderBasePath;
	// Stays empty until setHomeUrl runs.
	private String homeUrl = "";   // die volle Url der Adresse, welche beim Aufruf der App geladen wird
	private String internalStorageDir;
	// Assigned once, inside the synchronized init.
	private static BaseClass instance;


	// Device is initialised here with the display metrics, so every later isPhone call depends on
	// this constructor having run.
	private BaseClass(Context context, String defaultUserAgent, int buildVersionCode) {
		UserAgent.getInstance().setDefaultUserAgent(defaultUserAgent);
		UserAgent.getInstance().setBuildVersionCode(buildVersionCode);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		Device.getInstance().init(context, metrics);
	}

	public static BaseClass getInstance() {
		return instance;
	}
	/**
	 * Es wird empfohlen die Init mit ApplicationContext zu nutzen.
	 */
	public static synchronized void init(Context context) {

		// Mehrfache Initialisierung verhindern
		if (instance != null) {
			// Later calls are ignored, so a second context never changes the stored URLs or
			// storage path.
			return;
		}

		// The user agent is read from a new FcmsBrowser's settings; getVersionCode passes -1
		// through if the version lookup fails.
		instance = new BaseClass(
				context,
				new FcmsBrowser(context).getSettings().getUserAgentString(),
				(new BuildInfo()).getVersionCode(context)
		);
		// With targetApiEnv fixed to "live" the prefix is empty, so the phone URL becomes
		// "android-hybrid.newspaper.example/"; "beta" would give
		// "beta.android-hybrid.newspaper.example/".
		String domainPrefix = getTargetApiPrefix();

		instance.smartPhoneUrl = domainPrefix + "android-hybrid.newspaper.example/";
		instance.tabletUrl = domainPrefix + "android-hybrid.newspaper.example/";
		instance.mainUrl = domainPrefix + "epaper.newspaper.example/";
		instance.urlScheme = "https://";

		// Must follow the defaults so a stored BASE_URL wins; mainUrl is never overridden.
		tryToOverwriteBaseUrl();

		instance.internalStorageDir = context.getFilesDir().getAbsolutePath();
	}

	private static void tryToOverwriteBaseUrl() {
		final SharedPrefsController prefs = SharedPrefsController.getInstance();
		final String baseUrl = prefs.readValue(SharedPrefsController.GlobalePrefs.BASE_URL);
		// An empty or missing preference keeps the defaults.
		if (!TextUtils.isEmpty(baseUrl)) {
			instance.smartPhoneUrl = baseUrl;
			instance.tabletUrl = baseUrl;
		}
	}

	private static String getTargetApiPrefix() {
		final String targetApiEnv = "live";
		String domainPrefix = "";
		switch (targetApiEnv) {
			case "live":
				break;
			case "beta":
				domainPrefix = "beta.";
				break;
			case "admin":
				domainPrefix = "admin.";
				break;
			default:
		}
		return domainPrefix;
	}

	// Reads FcmsProperties and Device, so both must be ready; the stored result lacks a scheme
	// until ensureScheme adds urlScheme.
	public void setHomeUrl() {
		String homeUrl = "";

		if (FcmsProperties.getInstance().getBool("altStartingUrl")) {
			if (Device.getInstance().isPhone()) {
				// Example: phone, smartphoneUrl "start" gives
				// "android-hybrid.newspaper.example/start" before the scheme is added.
				homeUrl = FcmsUri.ensureTrailingSlash(instance.smartPhoneUrl) + FcmsUri.removeLeadingSlash(FcmsProperties.getInstance().getString("altStartingUrl.smartphoneUrl"));
			}
			else {
				homeUrl = FcmsUri.ensureTrailingSlash(instance.tabletUrl) + FcmsUri.removeLeadingSlash(FcmsProperties.getInstance().getString("altStartingUrl.tabletUrl"));
			}
		}

		// Taken when the altStartingUrl flag is off, falling back to the plain device URL.
		if (TextUtils.isEmpty(homeUrl)) {
			if (Device.getInstance().isPhone()) {
				homeUrl = instance.smartPhoneUrl;
			} else {
				homeUrl = instance.tabletUrl;
			}
		}

		instance.homeUrl = FcmsUri.ensureScheme(homeUrl, urlScheme);
	}

	/**
	 * @return Domain Stringified.
	 */
	public String buildBaseUrl(String tail) {
		return getUrlScheme() + this.build(tail);
	}

	/**
	 * @return Domain of given tail Stringified.
	 */
	public String buildBaseUrlHttps(String tail) {
		return "https://" + this.build(tail);
	}

	private String build(String tail) {
		// Trimming the domain's trailing slash and forcing one on the tail leaves a single slash
		// at the join, e.g. "android-hybrid.newspaper.example/" and "api" give
		// "android-hybrid.newspaper.example/api".
		return FcmsUri.removeLeadingSlash(FcmsUri.removeTrailingSlash(getBaseDomain())) + FcmsUri.ensureLeadingSlash(tail);
	}

	/**
	 * @return Base Domain Stringified.
	 */
	public String getBaseDomainWithScheme() {
		return getUrlScheme() + FcmsUri.ensureTrailingSlash(getBaseDomain());
	}

	public String getBaseDomain() {
		// Reads the fields through instance, not this.
		if (Device.getInstance().isPhone()) {
			return instance.smartPhoneUrl;
		} else {
			return instance.tabletUrl;
		}
	}

	public String getEreaderBasePath() {
		// ereaderBasePath is set only by setEreaderBasePath, never by init.
		return FcmsUri.ensureTrailingSlash(this.ereaderBasePath);
	}

	public void setEreaderBasePath(String ereaderBasePath) {
		this.ereaderBasePath = ereaderBasePath;
	}

	public String getInternalFilesDir() {
		// Wraps the absolute path from context.getFilesDir() so it starts and ends with a slash.
		return FcmsUri.ensureLeadingSlash(FcmsUri.ensureTrailingSlash(this.internalStorageDir));
	}

	public String getHomeUrl() {
		return homeUrl;
	}

	public String getMainUrlWithScheme() {
		return getUrlScheme() + FcmsUri.ensureTrailingSlash(mainUrl);
	}

	public String getUrlScheme() {
		return urlScheme;
	}

	public Uri getBaseUri() {
		return Uri.parse(this.getBaseDomainWithScheme());
	}
}
