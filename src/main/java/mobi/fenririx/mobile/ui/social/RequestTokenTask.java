/*
 * Runs in the background to trade an OAuth authorization code for tokens. It posts the code,
 * redirect uri, grant type and client credentials as query parameters to the token endpoint, then
 * reads the JSON reply with a streaming parser. Known fields fill a Result and other fields are
 * skipped. The task fails with an OdnoklasnikiResponseException if the reply names an error or
 * lacks either the access token or the refresh token.
 */
package mobi.fenririx.mobile.ui.social;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.model.social.odnoklasniki.Odnoklasniki;
import mobi.fenririx.mobile.model.social.odnoklasniki.OdnoklasnikiResponseException;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Exchanges the authorization code the Odnoklassniki login page redirected with for the access and
 * refresh tokens.
 */
class RequestTokenTask extends CallbackAsyncTask<Result> {
	private final HttpClient httpClient;
	private final String code;

	RequestTokenTask(HttpClient httpClient, String code) {
		this.httpClient = httpClient;
		this.code = code;
	}

	@Override
	protected Result doTask() throws Exception {
		// All parameters travel in the query string; the POST carries no body.
		String url = "https://api.odnoklassniki.ru/oauth/token.do?code=" + code
				+ "&redirect_uri=" + OdnoklasnikiAuthActivity.REDIRECT_URI
				+ "&grant_type=authorization_code&client_id=" + Odnoklasniki.APP_ID
				+ "&client_secret=" + Odnoklasniki.CLIENT_SECRET;
		HttpPost request = new HttpPost(url);
		String response = httpClient.execute(request, new StringResult());

		Result result = new Result();
		String error = null;
		String errorDescription = null;
		JsonParser parser = new JsonFactory().createJsonParser(response);
		// Moves onto the reply's opening brace so that nextValue then steps through its members.
		parser.nextToken();
		// nextValue returns each member's value token and getCurrentName gives its key; the loop
		// ends at the closing brace or at end of input.
		for (JsonToken token = parser.nextValue(); token != null && token != JsonToken.END_OBJECT; token = parser.nextValue()) {
			String valueName = parser.getCurrentName();
			if ("access_token".equals(valueName)) {
				result.accessToken = parser.getText();
			} else if ("token_type".equals(valueName)) {
				result.tokenType = parser.getText();
			} else if ("refresh_token".equals(valueName)) {
				result.refreshToken = parser.getText();
			} else if ("error".equals(valueName)) {
				error = parser.getText();
			} else if ("error_description".equals(valueName)) {
				errorDescription = parser.getText();
			} else {
				// Skips the nested object or array of an unknown member so the loop stays at the
				// top level.
				parser.skipChildren();
			}
		}
		parser.close();

		if (error != null) {
			// An error reported by the server takes precedence over missing tokens; when no
			// description was sent, the message reads "null" after the comma.
			throw new OdnoklasnikiResponseException(error + ", " + errorDescription);
		} else if (result.accessToken == null || result.refreshToken == null) {
			// tokenType is not required, so a reply with both tokens and no type still succeeds.
			throw new OdnoklasnikiResponseException("Odnoklasniki access token corrupted response", -1);
		}
		return result;
	}
}
