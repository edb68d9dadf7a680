/*
 * Stores Odnoklassniki OAuth tokens in a private preferences file and supplies a current access
 * token. The constructor loads saved values, setAuthData replaces all of them after a login and
 * stamps fresh expiry times, and clear wipes both memory and file. obtainAccessToken returns the
 * cached access token while it is unexpired. Otherwise it exchanges the refresh token for a new
 * one over HTTP and saves the result. Login state rests on the refresh token alone, so an expired
 * access token does not log the user out.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.social.odnoklasniki.OdnoklasnikiResponseException;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Odnoklasniki OAuth access token and related values.
 */
public final class OdnoklasnikiAuthData {
	/**
	 * Serializes refresh exchanges so only one runs at a time.
	 */
	private final Object obtainAccessTokenLock = new Object();
	private final Context context;
	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private long accessTokenExpiration;
	private long refreshTokenExpiration;

	public OdnoklasnikiAuthData(Context context) {
		this.context = context.getApplicationContext();

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
		tokenType = preferences.getString(TOKEN_TYPE_KEY, null);
		refreshToken = preferences.getString(REFRESH_TOKEN_KEY, null);
		accessTokenExpiration = preferences.getLong(ACCESS_TOKEN_EXPIRATION_KEY, 0L);
		refreshTokenExpiration = preferences.getLong(REFRESH_TOKEN_EXPIRATION_KEY, 0L);
	}

	public boolean isLoggedIn() {
		// The expiry tested here is computed locally in setAuthData, not taken from the server.
		return refreshToken != null && refreshTokenExpiration > System.currentTimeMillis();
	}

	public void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ACCESS_TOKEN_KEY);
		editor.remove(TOKEN_TYPE_KEY);
		editor.remove(REFRESH_TOKEN_KEY);
		editor.remove(ACCESS_TOKEN_EXPIRATION_KEY);
		editor.remove(REFRESH_TOKEN_EXPIRATION_KEY);
		editor.apply();

		accessToken = null;
		tokenType = null;
		refreshToken = null;
		accessTokenExpiration = 0;
		refreshTokenExpiration = 0;
	}

	public void setAuthData(String accessToken, String tokenType, String refreshToken) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;
		// For example, tokens set at time t give an access expiry of t + 1,740,000 ms and a
		// refresh expiry of t + 2,505,600,000 ms.
		accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
		refreshTokenExpiration = System.currentTimeMillis() + REFRESH_TOKEN_LIFETIME;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACCESS_TOKEN_KEY, accessToken);
		editor.putString(TOKEN_TYPE_KEY, tokenType);
		editor.putString(REFRESH_TOKEN_KEY, refreshToken);
		editor.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
		editor.putLong(REFRESH_TOKEN_EXPIRATION_KEY, refreshTokenExpiration);
		editor.apply();
	}

	public String obtainAccessToken(boolean forceRefresh) throws IOException {
		// Calling this before setAuthData or after clear throws, because there is no refresh token
		// to exchange.
		if (refreshToken == null)
			throw new IllegalStateException();
		// This fast path runs without the lock; forceRefresh skips it even when the cached token
		// is still unexpired.
		if (!forceRefresh && this.accessToken != null && accessTokenExpiration > System.currentTimeMillis())
			return accessToken;

		synchronized (obtainAccessTokenLock) {
			String url = "https://api.odnoklassniki.ru/oauth/token.do?refresh_token=" + refreshToken +
					"&grant_type=refresh_token&client_id=YOUR_CLIENT_ID" +
					"&client_secret=YOUR_CLIENT_SECRET";
			HttpPost request = new HttpPost(url);

			String result = AppImpl.from(context).httpClient().execute(request, new StringResult());

			String accessToken = null;
			String tokenType = null;
			String error = null;
			String errorDescription = null;
			// The first nextToken consumes the opening brace. Each nextValue then moves to a
			// top-level field's value, and skipChildren jumps over nested objects or arrays, so
			// only top-level fields are read.
			JsonParser parser = new JsonFactory().createJsonParser(result);
			parser.nextToken();
			while (parser.nextValue() != JsonToken.END_OBJECT) {
				String valueName = parser.getCurrentName();
				if (valueName.equals(ACCESS_TOKEN_KEY)) {
					accessToken = parser.getText();
				} else if (valueName.equals(TOKEN_TYPE_KEY)) {
					tokenType = parser.getText();
				} else if (valueName.equals("error")) {
					error = parser.getText();
				} else if (valueName.equals("error_description")) {
					errorDescription = parser.getText();
				} else {
					parser.skipChildren();
				}
			}
			parser.close();

			// An error field from the server wins over missing tokens; a response lacking either
			// access_token or token_type is treated as corrupt.
			if (error != null) {
				throw new OdnoklasnikiResponseException(error + ", " + errorDescription);
			} else if (accessToken == null || tokenType == null) {
				throw new OdnoklasnikiResponseException("OdnoklasnikiAuthData refresh token corrupted response", -1);
			}

			// Only the access token and its type are renewed; the refresh token and its expiry
			// keep the values from setAuthData.
			this.accessToken = accessToken;
			this.tokenType = tokenType;
			accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;

			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(ACCESS_TOKEN_KEY, accessToken);
			editor.putString(TOKEN_TYPE_KEY, tokenType);
			editor.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
			editor.apply();
		}
		return this.accessToken;
	}

	public boolean isValid() {
		return isLoggedIn();
	}


	/**
	 * The access_token and token_type keys also serve as the JSON field names read from the
	 * refresh response.
	 */
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String TOKEN_TYPE_KEY = "token_type";
	private static final String REFRESH_TOKEN_KEY = "refresh_token";
	private static final String ACCESS_TOKEN_EXPIRATION_KEY = "access_token_expiration";
	private static final String REFRESH_TOKEN_EXPIRATION_KEY = "refresh_token_expiration";
	private static final long ACCESS_TOKEN_LIFETIME = (long) 29 * 60 * 1000; // milliseconds
	/**
	 * 29 days is 2,505,600,000 ms, which is above the int maximum of 2,147,483,647, so the long
	 * cast must come before the multiplication.
	 */
	private static final long REFRESH_TOKEN_LIFETIME = (long) 29 * 24 * 60 * 60 * 1000; // milliseconds
	private static final String PREFERENCES_FILE_NAME = "model.odnoklasniki_prefs";
}
