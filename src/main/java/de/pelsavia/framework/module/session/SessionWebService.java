package de.pelsavia.framework.module.session;

import android.webkit.CookieManager;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Every method except refreshSession reports through callback, so callback must be non-null for
 * them.
 */
public class SessionWebService extends BasicClass {

	ISessionCallback callback = null;
	
	public SessionWebService( ISessionCallback sessionCallback ) {
		this.callback = sessionCallback;
	}
	
	/**
	 * Ruft den aktuell angemeldeten User ab.
	 */
	public void fetch() {
		new FcmsWebservice().call( response -> {
			JSONObject jsonObject = response.getData();
			// Without data in the response, fetched is never called and the caller gets no signal.
			if ( jsonObject != null ) {
				Json json = new Json();
				this.callback.fetched( json.decode( jsonObject.toString() ) );
			}
		} , "user", "fetch", String.valueOf(0), new HashMap<>());
	}

	/**
	 * Sendet einen Logout-Request an die Schnittstelle.
	 */
	public void logout() {
		new FcmsWebservice().call( response -> {
			// loggedOut is only called when the response carries data; otherwise nothing is
			// reported.
			if ( response.getData() != null ) {
				this.callback.loggedOut();
			}
		} , "user", "logout", String.valueOf(0), new HashMap<>());
	}
	
	/**
	 * Loggt den Benutzer ein.
	 * 
	 * @param username
	 * @param password
	 */
	public void login( String username, String password ) {
		this.getLogger().debug("login");
		new ThreadFactory().trigger(() -> {
			String xml = new HttpRequest().getXMLString( BaseClass.getInstance().buildBaseUrlHttps( "_/tools/rpcexec.html" ), getPostParamsForLogin(username, password) );
			// A null result is treated as a connection failure and reported through loginError.
			if ( xml == null ) {
				/* Logge auf Fehler, weil das Ergebnis der Anfrage NULL ist. Das Geraet hat vermutlich den Verbindungsversuch aufgrund einer schlechten Internetverbindung abgebrochen. */
				this.getLogger().error("XML-Ergebnis war null. Das Gerät war vielleicht offline oder es hatte eine schlechte I-Verbindung.");
				/* Rückmeldung an den Nutzer. */
				this.callback.loginError("Es konnte keine Verbindung zum Server hergestellt werden.");
			} else {
				// Success means the response contains "<code>0</code>" anywhere.
				if ( this.isSuccessfullLogin( xml ) ) {
					/* Ruft die erfolgreich-Methode der übergebenen Callback-Funktion auf. */
					this.getLogger().debug("Der Login war erfolgreich.");
					this.callback.loggedIn();
				} else {
					String errorMessage = null;
					XPath xPath =  XPathFactory.newInstance().newXPath();
					InputSource inputSource = new InputSource( new StringReader( xml ) );
					try {
						// If the path matches no node, evaluate returns "".
						errorMessage = xPath.evaluate( "//fcmsv2xmlrpc/status/userMessage", inputSource );
					} catch (XPathExpressionException e) {
						e.printStackTrace();
					}
					/* Ansonsten wird eine Standardfehlermeldung ausgegeben. */
					if ( errorMessage == null || errorMessage.isEmpty() ) {
						errorMessage = "Die von Ihnen verwendeten Login-Daten sind ungültig. Bitte versuchen Sie es nochmal.";
					}
					this.getLogger().debug("Der Login war nicht erfolgreich. Fehlermeldung: " + errorMessage);
					this.callback.loginError( errorMessage );
				}
			}
		});
	}

	/**
	 * Registriert einen neuen Benutzer.
	 * 
	 * @param username
	 * @param password
	 * @param email
	 */
	public void registration( String username, String password, String email ) {
		this.getLogger().debug("registration");
		new ThreadFactory().trigger(() -> {
			// Sends the current fCMS session cookie value as "sess". With no cookie this is "".
			String xml = new HttpRequest().getXMLString( BaseClass.getInstance().buildBaseUrlHttps( "_/tools/rpcexec.html?call=quickregister" ), getPostParamsForRegistration( username, password, email, FcmsCookieManager.getSessionCookie( CookieManager.getInstance().getCookie( BaseClass.getInstance().getBaseDomainWithScheme() ) ) ) );
			if ( xml == null ) {
				/* Logge auf Fehler, weil das Ergebnis der Anfrage NULL ist. Das Geraet hat vermutlich den Verbindungsversuch aufgrund einer schlechten Internetverbindung abgebrochen. */
				this.getLogger().error("XML-Ergebnis war null. Das Gerät war vielleicht offline oder es hatte eine schlechte I-Verbindung.");
				/* Rückmeldung an den Nutzer. */
				this.callback.loginError("Es konnte keine Verbindung zum Server hergestellt werden.");
			} else {
				if ( this.isSuccessfullRegistration( xml ) ) {
					/* Ruft die erfolgreich-Methode der übergebenen Callback-Funktion auf. */
					this.getLogger().debug("Die Registrierung war erfolgreich.");
					// A successful registration is reported as loggedIn, the same as a login.
					this.callback.loggedIn();
				} else {
					// Registration failures also go to loginError.
					this.callback.loginError( getRegFailureMessage( xml ) );
				}
			}
		});
	}

	/**
	 * Gibt die notwendigen POST-Parameter, die bei der Authentifizierung beim Endpunkt uebermittelt werden muessen zurueck.
	 * 
	 * @param username
	 * @param password
	 * @return map -> POST-Paramter (key-value)
	 */
	private Map<String, String> getPostParamsForLogin( String username, String password ) {
		this.getLogger().debug("getPostParamsForLogin ( " + username + " )");
		Map<String, String> map = new HashMap<String, String>();
		map.put("call", "directlogin");
		map.put("permaLogin", "true");
		map.put("authversion", "3");
		map.put("user", username);
		map.put("plainpassword", password);
		
		return map;
	}

	/**
	 * Gibt die POST-Parameter fuer die Registrierung zurueck.
	 * 
	 * @param username
	 * @param password
	 * @param email
	 * @param sess
	 * @return map -> POST-Paramter (key-value)
	 */
	private Map<String, String> getPostParamsForRegistration( String username, String password, String email, String sess ) {
		this.getLogger().debug("getPostParamsForRegistration ( " + username + " )");
		Map<String, String> map = new HashMap<String, String>();
		map.put("permaLogin", "true");
		map.put("authversion", "3");
		map.put("user", username);
		map.put("plainpassword", password);
		map.put("email", email); 
		map.put("isAndroidAppCall", "true");
		map.put("sess", sess); 
		
		return map;
	}
	
	/**
	 * Liefert den Wahrheitswert, ob ein Nutzer erfolgreich ueber schnittstelle eingeloggt wurde.	
	 * @param xml
	 * @return boolean
	 */
	private boolean isSuccessfullLogin( String xml ) {
		this.getLogger().debug("isSuccessfullLogin ( " + xml + " )");
		// Empty input gives false.
		return ( xml.isEmpty() ? false : xml.contains("<code>0</code>") );
	}

	/**
	 * Liefert den Wahrheitswert, ob die Registrierung erfolgreich war.
	 * @param xml
	 * @return boolean
	 */
	private boolean isSuccessfullRegistration( String xml ) {
		this.getLogger().debug("isSuccessfullRegistration ( " + xml + " )");
		return ( xml.isEmpty() ? false : xml.contains("<code>0</code>") );
	}

	/**
	 * Liefert die Fehlermeldung zum Fehlercode der Registrierung.
	 * @param xml
	 * @return String
	 */
	private String getRegFailureMessage( String xml ) {
		this.getLogger().debug("getRegFailureMessage ( " + xml + " )");
		String errorMessage = "Fehler bei der Registrierung.";
		// 702 is checked before 802. Any other code falls back to the generic message.
		if ( xml.contains("<code>702</code>") ) {
			errorMessage = "Der Benutzername ist nicht zulässig oder existiert bereits.";
		} else if ( xml.contains("<code>802</code>") ) {
			errorMessage = "Es wurde eine fehlerhafte Email-Adresse eingegeben.";
		}
		return errorMessage;
	}
	
	/**
	 * Refresht die Session.
	 */
	protected void refreshSession() {
		this.getLogger().debug("refreshSession");
		// The null handler means the response is ignored and no callback is called.
		new FcmsWebservice().call( null, "user", "refreshSession", String.valueOf(0), new HashMap<>());
	}
	
}
