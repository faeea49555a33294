/*
 * Callbacks that a session web service uses to report a login, a logout, fetched user data and
 * login errors.
 */
package de.pelsavia.framework.module.session;

import java.util.Map;

/**
 * Rückmeldungen des SessionWebService.
 */
public interface ISessionCallback {

	void loggedIn();

	void loggedOut();

	void fetched( Map userdata );

	void loginError( String userMessage );
}
