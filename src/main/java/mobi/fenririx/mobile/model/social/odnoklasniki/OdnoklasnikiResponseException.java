package mobi.fenririx.mobile.model.social.odnoklasniki;

import java.io.IOException;

/**
 * An error reply (or an unusable reply) from the Odnoklassniki OAuth server. The code is -1 when
 * the reply carried none.
 */
public class OdnoklasnikiResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The server's error code, or -1 when the reply carried none.
	 */
	public final int code;

	public OdnoklasnikiResponseException(String message) {
		this(message, -1);
	}

	public OdnoklasnikiResponseException(String message, int code) {
		super(message);
		this.code = code;
	}

}
