/*
 * Keeps the Instagram access token in memory and in the instagram preferences file under the key
 * token. The constructor reloads it, so the login state survives restarts, and login and logout
 * both go through setAccessToken.
 */
package mobi.fenririx.mobile.model.social.instagram;

import android.content.Context;
import android.content.SharedPreferences;

final class InstagramImpl extends Instagram {
    private final Context context;
    private String token;

    public InstagramImpl(Context context) {
        // Holds the application context so that this instance, kept in a static field, does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        token = getPreferences(context).getString("token", null);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("instagram", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isLoggedIn() {
        return token != null;
    }

    @Override
    public void login(String token) {
        setAccessToken(token);
    }

    @Override
    public void logout() {
        setAccessToken(null);
    }

    @Override
    public String getToken() {
        return token;
    }

    private void setAccessToken(String token) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Storing null removes the key, so the next load reads null and isLoggedIn returns false.
        editor.putString("token", token);
        editor.apply();
        this.token = token;
    }
}
