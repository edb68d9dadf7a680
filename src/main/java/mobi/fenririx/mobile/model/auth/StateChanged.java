package mobi.fenririx.mobile.model.auth;

import mobi.fenririx.common.message.Message;

/**
 * Posted by Auth whenever the logged-in or logging-in state may have changed.
 */
public class StateChanged extends Message {

	/**
	 * Both flags travel together, so one message gives the whole state.
	 */
	public final boolean isLoggedIn;
	public final boolean isLoggingIn;

	public StateChanged(boolean isLoggedIn, boolean isLoggingIn) {
		this.isLoggedIn = isLoggedIn;
		this.isLoggingIn = isLoggingIn;
	}

}
