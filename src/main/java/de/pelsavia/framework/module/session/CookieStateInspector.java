package de.pelsavia.framework.module.session;

import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Prüft anhand des WebKit-Cookies der Base-Domain, ob der Nutzer eingeloggt ist (Session-Cookie
 * "fCMS" vorhanden).
 */
public class CookieStateInspector extends BasicClass {

	/* Zuletzt gemeldeter Login-Zustand, für alle Instanzen gemeinsam. */
	private static boolean lastLoggedIn = false;

	public boolean isLoggedIn( String cookieString ) {
		return !FcmsCookieManager.getSessionCookie( cookieString ).isEmpty();
	}

	/**
	 * Meldet dem Distributor nur eine Änderung des Login-Zustands, sonst liefe die Meldung im Kreis.
	 * Ohne Distributor bleibt die Änderung offen, bis ein Distributor sie erhält.
	 */
	public void inspect( IEventDistributor eventDistributor, String cookieString ) {
		boolean loggedIn = isLoggedIn( cookieString );
		if ( eventDistributor == null ) {
			return;
		}
		synchronized ( CookieStateInspector.class ) {
			if ( loggedIn == lastLoggedIn ) {
				return;
			}
			lastLoggedIn = loggedIn;
		}
		this.getLogger().debug( "Login-Zustand geändert: eingeloggt -> " + loggedIn );
		/* true: die Seite wird neu geladen, damit sie den neuen Zustand zeigt. */
		eventDistributor.notify( true );
	}
}
