package de.pelsavia.framework.module.session;

import android.os.Build;
import android.webkit.CookieSyncManager;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BuildInfo;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no cookies of its own. Set-Cookie values go into the WebKit cookie manager and outgoing
 * requests read from it, so java.net connections and the WebView share one session.
 */
public class FcmsCookieManager extends CookieManager {

	/* Klassenreferenz zu android.webkit.CookieSyncManager oder null. */
	private CookieSyncManager cookieSyncManager = null;
	/* Klassenreferenz zu android.webkit.CookieManager. */
	private android.webkit.CookieManager webkitCookieManager = null;
	/* Ereignismanager zur Rueckmeldung an UI-Komponenten. */
	private IEventDistributor eventDistributor = null;

	/**
	 * Angepasster CookieManager von Java, der die Cookies an den WebKit-CookieManager weiterreicht.
	 * 
	 * @param webkitCookieManager
	 * @param cookieSyncManager
	 * @param eventDistributor
	 * @param policy
	 */
	public FcmsCookieManager( android.webkit.CookieManager webkitCookieManager, CookieSyncManager cookieSyncManager, IEventDistributor eventDistributor, CookiePolicy policy ) {
		// A null store makes the superclass create its default store, but put and get below never
		// call super and so never use it.
		super( null, policy );
		this.webkitCookieManager = webkitCookieManager;
		this.cookieSyncManager = cookieSyncManager;
		this.eventDistributor = eventDistributor;
		/* Ohne den folgenden Aufruf bleibt der Cookies Speicher bei der Seitennavigation leer. */
		this.webkitCookieManager.setAcceptCookie(true);
	}

	/*
	 * Ueberschreibt java.net.CookieManager#put.
	 */
	@Override
	public void put( URI uri, Map<String, List<String>> headerFields ) {
		if ( headerFields != null ) {
			for ( Map.Entry<String, List<String>> entry : headerFields.entrySet() ) {
				String headerKey = entry.getKey();
				if ( headerKey != null && "Set-Cookie".equalsIgnoreCase( headerKey ) ) {
					for ( String cookie : entry.getValue() ) {
						/* Der Cookie muss fuer die baseUrl mit Subdomainname etc. gesetzt werden. */
						this.webkitCookieManager.setCookie( BaseClass.getInstance().getBaseDomainWithScheme(), cookie );
					}
				}
			}
			/* Nach Moeglichkeit den State des Cookies inspizieren, um festzustellen, ob ein Autologin stattfinden muss. */
			if ( this.eventDistributor != null ) {
				// Fired for every response with non-null headers, even when no Set-Cookie header
				// was present.
				this.eventDistributor.triggerEvent( IEventDistributor.Event.InspectCookieState );
			}
		}
	}

	/*
	 * Ueberschreibt java.net.CookieManager#get.
	 */
	@Override
	public Map<String, List<String>> get( URI uri, Map<String, List<String>> requestHeaders ) {
		if ( requestHeaders == null ) {
			// Returns null rather than an empty map when requestHeaders is null.
			this.getLogger().error( "Fehler put: responseHeaders == null" );
			return null;
		}
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		String cookie = this.webkitCookieManager.getCookie( BaseClass.getInstance().getBaseDomainWithScheme() );
		if ( cookie == null ) {
			this.getLogger().debug( "Erststart der App, keinen Cookies vorhanden: cookie == null" );
			// With the empty string the Cookie header is still sent, with no value, before any
			// cookie exists.
			cookie = "";
		}
		map.put( "Cookie", Collections.singletonList( cookie ) );
		return map;
	}

	/**
	 * Liefert den Session-Cookie indem der sessionCookieString an ";" gesplittet wird. Alles was nicht zu verstehen ist, fuehrt zu der Rueckgabe des leeren Strings "".
	 * 
	 * @param sessionCookieString
	 * @return String
	 */
	public static String getSessionCookie( String sessionCookieString ) {
		String sessionCookie = "";
		if ( sessionCookieString != null && !sessionCookieString.isEmpty() ) {
			try {
				Map<String, String> cookies = new HashMap<String, String>();
				// Example: "a=1; fCMS=xyz; b=" gives a→1, fCMS→xyz and b→"", so the result is
				// "xyz". Without an fCMS pair the result stays "".
				Pattern pattern = Pattern.compile( "([^=]+)=([^\\;]*);?\\s?" );
				Matcher m = pattern.matcher( sessionCookieString );
				/* Zerlegt den Cookie-String in Name-Wert-Paare. */
				while ( m.find() ) {
					// If a name appears twice, the later value wins.
					cookies.put( m.group( 1 ), m.group( 2 ) );
				}
				for ( Map.Entry<String, String> cookie : cookies.entrySet() ) {
					if ( "fCMS".equals( cookie.getKey() ) ) {
						sessionCookie = cookie.getValue();
						Logger.getLogger( FcmsCookieManager.class ).error( "Der fCMS-Cookie wurde gefunden." );
						break;
					}
				}
			} catch (Exception e) {
				Logger.getLogger( FcmsCookieManager.class ).panic( "Fehler innerhalb von getSessionCookie" );
			}
		}
		return sessionCookie;
	}
	
	/**
	 * Synchronisiert den Cookie.
	 */
	public void sync() {
		// Below API 21 cookieSyncManager is used and must be non-null. From 21 on, flush() on the
		// WebKit manager is used and cookieSyncManager may be null.
		if ( new BuildInfo().isVersionLessThan(Build.VERSION_CODES.LOLLIPOP) ) {
			this.cookieSyncManager.sync();
		} else {
			this.webkitCookieManager.flush();
		}
	}

	/**
	 * Liefert den Framework-Logger.
	 * @return Logger
	 */
	private Logger getLogger() {
		return Logger.getLogger( this );
	}
	
	/**
	 * Setzt den Ereignismanager.
	 * 
	 * @param eventDistributor
	 */
	public void setEventDistributor( IEventDistributor eventDistributor ) {
		this.eventDistributor = eventDistributor;
	}

}
