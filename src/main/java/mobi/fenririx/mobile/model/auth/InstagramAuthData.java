/*
 * Keeps an Instagram access token: create restores it from SharedPreferences, persist saves it to
 * a named private preferences file and clear deletes it.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** Instagram OAuth access token.
 */
public class InstagramAuthData {
	public String accessToken;
	
	
	private static final String INSTAGRAM_ACCESS_TOKEN_KEY = "instagram_token";
	
	
	public InstagramAuthData(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public static InstagramAuthData create(SharedPreferences prefs) {
		// A missing entry yields a null token, which isValid reports as invalid.
		String accessToken = prefs.getString(INSTAGRAM_ACCESS_TOKEN_KEY, null);
		return new InstagramAuthData(accessToken);
	}
	
	public void persist(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(INSTAGRAM_ACCESS_TOKEN_KEY, accessToken);
		editor.apply();
	}
	
	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken);
	}
	
	public void clear(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(INSTAGRAM_ACCESS_TOKEN_KEY);
		editor.apply();
		
		// Resetting the field as well keeps isValid false right away, without rereading
		// preferences.
		accessToken = null;
	}
}
