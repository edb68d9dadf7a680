package mobi.fenririx.mobile.model.auth;

import mobi.fenririx.common.message.Message;

/**
 * Posted by Auth when a login starts or finishes.
 */
public class LoggingInChanged extends Message {

	/**
	 * True when a login has started, false once it has finished.
	 */
	public final boolean isLoggingIn;

	public LoggingInChanged(boolean isLoggingIn) {
		this.isLoggingIn = isLoggingIn;
	}

}
