/*
 * Marks a response as unexpected while remaining an IOException, so callers' I/O error handling
 * catches it, built from either a cause or a message.
 */
package mobi.fenririx.mobile.model.api;

import java.io.IOException;

public class UnexpectedResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	public UnexpectedResponseException(Throwable cause) {
		super(cause);
	}

	public UnexpectedResponseException(String msg) {
		super(msg);
	}
}
