/*
 * Calls SessionWebService.refreshSession, then sleeps REFRESHTIME minutes, in an endless loop on
 * the running thread; each of the four callback methods handed to SessionWebService is empty.
 */
package de.pelsavia.framework.module.session;

import de.pelsavia.framework.utility.BasicClass;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SessionRunnable extends BasicClass implements Runnable {

	private static final int REFRESHTIME = 5;
	
	@Override
	public void run() {
		// Runs until the thread is interrupted.
		while ( true ) {
			/* Erneuert die Session alle REFRESHTIME Minuten. */
			new SessionWebService(new ISessionCallback() {

				@Override
				public void loggedIn() {
					
				}

				@Override
				public void loggedOut() {
					
				}

				@Override
				public void fetched(Map userdata) {
					
				}

				@Override
				public void loginError(String userMessage) {
					
				}
				
			}).refreshSession();
			try {
				// With REFRESHTIME 5, this sleeps 300000 ms; an interrupt during the sleep throws,
				// and the return below ends run.
				Thread.sleep( TimeUnit.MINUTES.toMillis(REFRESHTIME) );
			} catch (InterruptedException e) {
				this.getLogger().error(e);
				return;
			}
		}
	}

}
