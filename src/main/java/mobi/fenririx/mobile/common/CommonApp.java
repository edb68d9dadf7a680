package mobi.fenririx.mobile.common;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.CallbackManager;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.auth.Auth;

/**
 * What the shared mobile code needs from the application object; the app's Application class
 * implements it, and AppImpl.from(context) hands it out.
 */
public interface CommonApp {

	SQLiteDatabase db();

	/**
	 * RegisterOnServerTask sends through this client and relies on its session cookie for the
	 * logged-in user.
	 */
	HttpClient httpClient();

	Auth auth();

	String getFlurryApiKey();

	String getContentProviderAuthority();

	String[] getFacebookReadPermissions();

	String[] getFacebookWritePermissions();

	String getPublicKey();

	CallbackManager getCallbackManager();
}
