package mobi.fenririx.mobile.model.auth;

import mobi.fenririx.common.message.Message;

/**
 * Posted by Auth when a login or logout has changed the current account.
 */
public class LoggedInChanged extends Message {

	/**
	 * The state after the change, not before it.
	 */
	public final boolean isLoggedIn;

	public LoggedInChanged(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

}
