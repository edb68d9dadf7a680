/*
 * Holds a Facebook access token and its expiry time. It loads them from a SharedPreferences
 * instance, writes them to a named private preferences file and removes them again. The reading
 * constructor takes the preferences object, while persist and clear take a context and a file
 * name, so callers must use the same file for values to round-trip.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** Facebook OAuth access token and its expiration time.
 */
public class FacebookAuthData {
	public String accessToken;
	public long accesExpires;
	
	
	private static final String FACEBOOK_ACCESS_TOKEN_KEY = "facebook_token";
	private static final String FACEBOOK_ACCESS_EXPIRES_KEY = "facebook_expires";
	
	
	public FacebookAuthData(String accessToken, long accesExpires) {
		this.accessToken = accessToken;
		this.accesExpires = accesExpires;
	}
	
	public FacebookAuthData(SharedPreferences prefs) {
		accessToken = prefs.getString(FACEBOOK_ACCESS_TOKEN_KEY, null);
		// Missing entries come back as a null token and an expiry of 0, which isValid rejects.
		accesExpires = prefs.getLong(FACEBOOK_ACCESS_EXPIRES_KEY, 0);
	}
	
	public void persist(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(FACEBOOK_ACCESS_TOKEN_KEY, accessToken);
		editor.putLong(FACEBOOK_ACCESS_EXPIRES_KEY, accesExpires);
		editor.apply();
	}
	
	public void clear(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(FACEBOOK_ACCESS_TOKEN_KEY);
		editor.remove(FACEBOOK_ACCESS_EXPIRES_KEY);
		editor.apply();
		
		accessToken = null;
		accesExpires = 0;
	}
	
	/**
	 * Only checks that a token and a positive expiry are present; the expiry is not compared with
	 * the current time.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken) && accesExpires > 0;
	}
}
