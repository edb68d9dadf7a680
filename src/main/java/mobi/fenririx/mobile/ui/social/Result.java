package mobi.fenririx.mobile.ui.social;

/**
 * The tokens the Odnoklassniki OAuth server gives for an authorization code.
 */
public class Result {
	public String accessToken;
	/**
	 * May stay null. RequestTokenTask does not require it.
	 */
	public String tokenType;
	public String refreshToken;
}
