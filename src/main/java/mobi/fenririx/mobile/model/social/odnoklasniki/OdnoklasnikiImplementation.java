/*
 * Keeps the OAuth tokens in memory and mirrors them to a private SharedPreferences file, so a
 * login survives restarts. The constructor loads the saved values and setAuthData stores a fresh
 * login. clearAuthData wipes both copies. obtainAccessToken returns the cached access token, or
 * first trades the refresh token for a new one with a POST to the token endpoint when the cached
 * one is missing or expired. Login state depends only on the refresh token.
 */
package mobi.fenririx.mobile.model.social.odnoklasniki;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.AppImpl;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OdnoklasnikiImplementation {
    private static final String PREFERENCES_FILE_NAME = "model.odnoklasniki_prefs";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String TOKEN_TYPE_KEY = "token_type";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String ACCESS_TOKEN_EXPIRATION_KEY = "access_token_expiration";
    private static final String REFRESH_TOKEN_EXPIRATION_KEY = "refresh_token_expiration";

    /**
     * 2505600000 ms is 29 days.
     */
    private static final long REFRESH_TOKEN_LIFETIME = 2505600000L;
    /**
     * 1740000 ms is 29 minutes.
     */
    private static final long ACCESS_TOKEN_LIFETIME = 1740000L;
    
    private final Context context;
    private final HttpClient httplClient;
    private String accessToken;
    private String tokenType;
    private String refreshToken;
    private long accessTokenExpiration;
    private long refreshTokenExpiration;
    
    
    public OdnoklasnikiImplementation(Context context) {
        // The application context is kept because this object is held in a static field and
        // outlives any activity that created it.
        this.context = context.getApplicationContext();
        this.httplClient = AppImpl.from(context).httpClient();
        // Missing keys give null tokens and zero expirations, so a fresh install reports
        // isLoggedIn false.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        accessToken = prefs.getString(ACCESS_TOKEN_KEY, null);
        tokenType = prefs.getString(TOKEN_TYPE_KEY, null);
        refreshToken = prefs.getString(REFRESH_TOKEN_KEY, null);
        accessTokenExpiration = prefs.getLong(ACCESS_TOKEN_EXPIRATION_KEY, 0);
        refreshTokenExpiration = prefs.getLong(REFRESH_TOKEN_EXPIRATION_KEY, 0);
    }

    public boolean isLoggedIn() {
        // The access token is not checked here, since obtainAccessToken renews it whenever the
        // refresh token is present.
        return refreshToken != null && refreshTokenExpiration > System.currentTimeMillis();
    }
    
    public void setAuthData(String accessToken, String tokenType, String refreshToken) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        
        // Expirations come from the local clock at the moment of the call, not from the server's
        // response.
        accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
        refreshTokenExpiration = System.currentTimeMillis() + REFRESH_TOKEN_LIFETIME;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_TOKEN_KEY, accessToken);
        edit.putString(TOKEN_TYPE_KEY, tokenType);
        edit.putString(REFRESH_TOKEN_KEY, refreshToken);
        edit.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
        edit.putLong(REFRESH_TOKEN_EXPIRATION_KEY, refreshTokenExpiration);
        // apply writes in the background; the fields above are already set, so reads in this
        // process see the new values at once.
        edit.apply();
    }
    
    public void clearAuthData() {
        accessToken = null;
        tokenType = null;
        refreshToken = null;
        accessTokenExpiration = 0;
        refreshTokenExpiration = 0;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Removes every key in this preferences file.
        edit.clear();
        edit.apply();
    }
    

    /**
     * Serializes token refreshes so only one refresh request runs at a time.
     */
    private final Object obtainAccessTokenLock = new Object();
    
    public String obtainAccessToken() throws IOException {
        // Thrown after clearAuthData or before any login; the refresh token's own expiration is
        // not checked here.
        if (refreshToken == null) {
            throw new IllegalStateException();
        }
        if (accessToken == null || accessTokenExpiration <= System.currentTimeMillis()) {
            synchronized (obtainAccessTokenLock) {
                String url;
                url = "https://api.odnoklassniki.ru/oauth/token.do?refresh_token=" + refreshToken +
                        "&grant_type=refresh_token&client_id=" + Odnoklasniki.APP_ID + "&client_secret=" + Odnoklasniki.CLIENT_SECRET;
                HttpPost request = new HttpPost(url);
                String response = httplClient.execute(request, new StringResult());

                String newAccessToken = null;
                String newTokenType = null;
                String error = null;
                String errorDescription = null;
                JsonParser parser = new JsonFactory().createJsonParser(response);
                // Moves onto the opening START_OBJECT. Each nextValue then lands on a field's
                // value, so getCurrentName gives that field's name until the closing brace.
                parser.nextToken();
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    String valueName = parser.getCurrentName();
                    if (valueName.equals("access_token")) {
                        newAccessToken = parser.getText();
                    } else if (valueName.equals("token_type")) {
                        newTokenType = parser.getText();
                    } else if (valueName.equals("error")) {
                        error = parser.getText();
                    } else if (valueName.equals("error_description")) {
                        errorDescription = parser.getText();
                    } else {
                        // Nested objects or arrays under other names are skipped whole, so their
                        // inner fields are not mistaken for top-level ones.
                        parser.skipChildren();
                    }
                }
                
                // A server error takes precedence over any token fields. A missing description
                // appears as "null" in the message.
                if (error != null) {
                    throw new OdnoklasnikiResponseException(error + ", " + errorDescription);
                } else if (newAccessToken == null || newTokenType == null) {
                    // A response with neither error nor both token fields counts as corrupted.
                    throw new OdnoklasnikiResponseException("Odnoklasniki refresh token corrupted response", -1);
                }
                
                // Only the access token and token type change; the refresh token and its 29-day
                // expiry stay as they were, and the access token gets a new 29-minute window.
                accessToken = newAccessToken;
                tokenType = newTokenType;
                accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
                
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(ACCESS_TOKEN_KEY, newAccessToken);
                edit.putString(TOKEN_TYPE_KEY, newTokenType);
                edit.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
                edit.apply();
            }
        }
        return accessToken;
    }

}
