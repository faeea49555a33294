package de.pelsavia.framework.module.session;

import android.webkit.CookieManager;

import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;

public class SessionManager extends BasicClass {

	/**
	 * Ziel ist die Kopplung des fCMS-Systems, was von dieser Klasse getrennt ist und dem Client, also dem Android-Geraet, bei dem sich ein Nutzer anmelden will.
	 * Die Kernaufgabe ist hier im speziellen die "Uebermittlung" des fcms Session-Cookies.
	 */
	public void onSessionManagerEvent( IEventDistributor.Event event, IEventDistributor eventDistributor ) {
		// Only InspectCookieState is handled; other events are ignored.
		if ( eventDistributor == null ) {
			this.getLogger().panic("Fehler, konnte Distributor nicht verwenden.");
		} else {
			if ( event == IEventDistributor.Event.InspectCookieState ) {
				CookieStateInspector inspector = new CookieStateInspector();
				// Reads the cookie for the base domain from the WebKit store, the same place
				// FcmsCookieManager.put writes to.
				inspector.inspect( eventDistributor, CookieManager.getInstance().getCookie( BaseClass.getInstance().getBaseDomainWithScheme() ) );
			}
		}
	}

}
