/*
 * Keeps the app's single login state: which LoginType is current, each type's server session (user
 * id and cookie, held in AuthData) and each social network's own tokens, all backed by one private
 * SharedPreferences file. The constructor migrates unversioned preferences once and then loads
 * every type's data. The four asynchronous login methods set isLoggingIn, store the social tokens
 * and start a LogInTask on a fresh HttpClient. logInTaskCallback then records the returned cookie
 * and user id, persists them, adds the cookie to the app's shared HttpClient and posts state
 * events. switchAccount, logout and doPhantomLogIn change the same fields and preferences
 * synchronously.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.async.CallbackAsyncTask.Callback;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.model.auth.LogInTask.Result;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.facebook.FacebookError;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.odnoklasniki.Odnoklasniki;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public final class Auth {

	/**
	 * The same file also receives AuthData's prefixed session keys and the FACEBOOK and INSTAGRAM
	 * token data, which are persisted here under this name.
	 */
	public static final String PREFERENCES_FILE_NAME = "model.auth_prefs";
	private static final String KEY_LOGIN_UUID = "login_uuid";
	private static final String KEY_LOGIN_TYPE = "login_type";
	/**
	 * Kept through logout so getPrevLoginType can report the last account used; every successful
	 * login writes it together with KEY_LOGIN_TYPE.
	 */
	private static final String KEY_PREV_LOGIN_TYPE = "prev_login_type";
	
	/**
	 * A missing key reads as 0, which means the file predates the per-type key prefixes; the
	 * constructor migrates it and then stores PREFERENCES_VERSION.
	 */
	private static final String KEY_VERSION = "prefs_version";
	private static final int PREFERENCES_VERSION = 1;
	
	private final Context context;
	private final CommonApp app;
	
	/**
	 * True from the start of an asynchronous login until logInTaskCallback runs; while it is set,
	 * further login calls and switchAccount are ignored.
	 */
	private boolean isLoggingIn;
	/**
	 * Server session per login type, reached through getAuthData; the three fields further down
	 * instead hold each social network's own tokens.
	 */
	private AuthData facebookOurAuthData;
	private AuthData instagramOurAuthData;
	private AuthData odnoklasnikiOurAuthData;
	private AuthData phantomOurAuthData;
	/**
	 * Null means logged out; stored in preferences as the enum ordinal.
	 */
	private LoginType currentLogInType;
	
	private FacebookAuthData facebookAuthData;
	private OdnoklasnikiAuthData odnoklasnikiAuthData;
	private InstagramAuthData instagramAuthData;

	public FacebookError lastFacebookError = null;
	
	public Auth(Context context) {
		this.context = context.getApplicationContext();
		app = AppImpl.from(context);
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		int loginTypeInt = preferences.getInt(KEY_LOGIN_TYPE, -1);
		// The saved value is an ordinal, so reordering the LoginType constants would map saved
		// logins to a different type.
		currentLogInType = loginTypeInt != -1 ? LoginType.values()[loginTypeInt] : null;

		{
			int version = preferences.getInt(KEY_VERSION, 0);
			// Unversioned preferences hold at most one session under unprefixed keys;
			// loadMigrationAuthData reads it and persist rewrites it under the prefix of the
			// matching type.
			if (version == 0) {
				String packageName = context.getApplicationInfo().packageName;
				// For these two package names the saved login type decides which prefix receives
				// the old session; if none was saved nothing is copied.
				if ("mobi.fenririx.mobile".equals(packageName)
						|| "mobi.fenririx.editork".equals(packageName)) {
				
					if (currentLogInType != null) {
						AuthData authData = AuthData.loadMigrationAuthData(preferences, currentLogInType);
						authData.persist(preferences);
					}
				} else if ("mobi.fenririx.valentine".equals(packageName)) {
					// Valentine supports only Facebook Aps.
					AuthData authData = AuthData.loadMigrationAuthData(preferences, LoginType.FACEBOOK);
					// Only a valid old session is adopted, and then FACEBOOK also becomes the
					// current and the previous login type.
					if (authData.isValid()) {
						authData.persist(preferences);
						Editor editor = preferences.edit();
						editor.putInt(KEY_LOGIN_TYPE, LoginType.FACEBOOK.ordinal());
						editor.putInt(KEY_PREV_LOGIN_TYPE, LoginType.FACEBOOK.ordinal());
						editor.apply();
						
						currentLogInType = LoginType.FACEBOOK;
					}
				}
					
				// Written for every package name, so migration is attempted only once even when
				// nothing was copied.
				Editor editor = preferences.edit();
				editor.putInt(KEY_VERSION, PREFERENCES_VERSION);
				editor.apply();
			}
		}
		
			
		// Loaded after migration so copied sessions are picked up; load returns userId -1 for a
		// missing or expired cookie.
		facebookOurAuthData = AuthData.load(preferences, LoginType.FACEBOOK);
		instagramOurAuthData = AuthData.load(preferences, LoginType.INSTAGRAM);
		odnoklasnikiOurAuthData = AuthData.load(preferences, LoginType.ODNOKLASNIKI);
		phantomOurAuthData = AuthData.load(preferences, LoginType.PHANTOM);
		
		facebookAuthData = new FacebookAuthData(preferences);
		odnoklasnikiAuthData = new OdnoklasnikiAuthData(context);
		instagramAuthData = InstagramAuthData.create(preferences);
		// A FACEBOOK session without a usable token is dropped: the SDK data is cleared and, if
		// FACEBOOK was current, the user starts out logged out.
		if (facebookAuthData.accessToken == null || facebookAuthData.accesExpires == 0) {
			FacebookUtils.clearData(context);
			if (currentLogInType == LoginType.FACEBOOK) {
				currentLogInType = null;
			}
		}

	}
	
	private static final String [] ODNOKLASNIKI_COUNTRIES = {
		"RU", "BY", "UA", "KZ"
	};
	
	/**
	 * True only when the default locale's country code is in ODNOKLASNIKI_COUNTRIES; for example a
	 * ru_RU locale gives "RU" and true, while en_US gives false.
	 */
	public static boolean shouldDisplayOdnoklasniki(){
		boolean result = false;
		String country = Locale.getDefault().getCountry();
		for (String c : ODNOKLASNIKI_COUNTRIES){
			if (c.equals(country)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Cached for all Auth instances for the life of the process.
	 */
	private static String sID = null;
	/**
	 * The first call reads the identifier from preferences or creates and stores a random UUID;
	 * later calls return the cached value without touching preferences.
	 */
	public static String getPhandomId(Context context) {
		if (sID == null) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			sID = preferences.getString(KEY_LOGIN_UUID, null);
			if (sID == null) {
				sID = UUID.randomUUID().toString();
				
				Editor editor = preferences.edit();
				editor.putString(KEY_LOGIN_UUID, sID);
				editor.apply();
			}
		}
		return sID;
	}
	
	/**
	 * -1 when logged out, the same value AuthData uses for no user.
	 */
	public long getUserId() {
		AuthData authData = getAuthData(currentLogInType);
		return authData != null ? authData.userId : -1;
	}
	
	public Cookie getCookie() {
		AuthData authData = getAuthData(currentLogInType);
		return authData != null ? authData.cookie : null;
	}

	/**
	 * False when logged out or when there is no cookie, so it cannot be used to detect a missing
	 * session.
	 */
	public boolean isCookieExpired() {
		AuthData authData = getAuthData(currentLogInType);
		
		return authData != null && authData.cookie != null && authData.cookie.isExpired(new Date());
	}
	
	public LoginType getLoginType() {
		return currentLogInType;
	}
	
	/**
	 * Read from preferences on each call; null if no login has completed yet or logout stored -1.
	 */
	public LoginType getPrevLoginType() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		int loginTypeInt = preferences.getInt(KEY_PREV_LOGIN_TYPE, -1);
		LoginType prevLogInType = loginTypeInt != -1 ? LoginType.values()[loginTypeInt] : null;	
		return prevLogInType;
	}
	
	/**
	 * Needs a valid server session and, for the social types, valid social tokens as well; PHANTOM
	 * needs only the session. switchAccount relies on this to make a type current without a new
	 * login.
	 */
	public boolean hasAuthData(LoginType loginType) {
		AuthData authData = getAuthData(loginType);
		return 
		authData != null &&
		authData.isValid() && 
		(
			(loginType == LoginType.FACEBOOK && facebookAuthData.isValid()) 
			|| (loginType == LoginType.INSTAGRAM && instagramAuthData.isValid())
			|| (loginType == LoginType.ODNOKLASNIKI && odnoklasnikiAuthData.isValid())
			|| loginType == LoginType.PHANTOM
		);
	}
	
	/**
	 * The current type goes through logout so the state, cookie store and events are updated too;
	 * for any other type only doClearAuthData runs.
	 */
	public void clearAuthData(LoginType loginType) {
		if (currentLogInType == loginType) {
			logout();
		}
		else {
			doClearAuthData(loginType);
		}
	}
	
	/**
	 * Makes another already-authenticated type current without a network call, reusing its stored
	 * cookie; ignored during a login, when the type is already current, or when hasAuthData is
	 * false.
	 */
	public void switchAccount(LoginType loginType) {
		if (!isLoggingIn) {
			if (loginType != currentLogInType && hasAuthData(loginType)) {
				SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putInt(KEY_LOGIN_TYPE, loginType.ordinal());
				editor.apply();

				// The stored cookie goes into the shared client so later requests carry that
				// account's session.
				app.httpClient().client().getCookieStore().addCookie(getAuthData(loginType).cookie);
				
				LoginType oldLoginType = currentLogInType;
				currentLogInType = loginType;
				Log.d("Logged in");

				HashMap<String, String> Params = new HashMap<String, String>();
				// oldLoginType may be null here, and it is then reported as "null".
				Params.put("from", String.valueOf(oldLoginType));
				Params.put("to", loginType.toString());
				FlurryAgent.logEvent("Login switch", Params);
				
				// Both events are posted after the field has changed, so listeners that read Auth
				// see the new type.
				new StateChanged(isLoggedIn(), isLoggingIn).post();
				new LoggedInChanged(isLoggedIn()).post();
			}
		}
		
	}

	public boolean isLoggedInNotPhantom() {
		return currentLogInType != null && currentLogInType != LoginType.PHANTOM;
	}
	
	public boolean isLoggingIn() {
		return isLoggingIn;
	}

	public boolean isPhantomLoggedIn() {
		return currentLogInType == LoginType.PHANTOM;
	}

	public boolean isLoggedIn() {
		return currentLogInType != null;
	}

	/**
	 * Blocks on the HTTP request, so on Android it must not run on the main thread; calling it
	 * while logged in only triggers a debug assertion.
	 */
	public void doPhantomLogIn() throws IOException {
		if (!isLoggedIn()) {
			LogInResponseParser dataParser = new LogInResponseParser();
			ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
			ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);

			String deviceId = getPhandomId(context);
			// The device identifier is part of the path, so each phantom login from this install
			// presents the same id.
			String url = "https://api.example/api/v4/service/device/login/" + deviceId;				
			
			HttpPost request = new HttpPost(url);
			MultipartEntity multipartEntity = new MultipartEntity();
	
			// The GCM registration id is sent only when present; GCMRegistrar returns an empty
			// string when the device is not registered.
			String registrationId = GCMRegistrar.getRegistrationId(context);
			if (!registrationId.equals("")) {
				multipartEntity.addPart("device_id", new StringBody(registrationId));
			}
			request.setEntity(multipartEntity);			
			app.httpClient().execute(request, responseHandler);
			// The parser fills userId from the response; 0 means it found none, and the login is
			// rejected before any state changes.
			if (dataParser.userId == 0) {
				throw new IOException("Wrong response");
			}
			List<Cookie> cookies = app.httpClient().client().getCookieStore().getCookies();
		
			Cookie phpSessionId = null;
			// The session is taken from the shared client's cookie store, which the request just
			// filled; the first cookie named PHPSESSID wins.
			for (Cookie cookie : cookies) {
				if (cookie.getName().contentEquals("PHPSESSID")) {
					phpSessionId = cookie;
					break;
				}
			}
			
			if (phpSessionId == null) {
				throw new IOException("Wrong response, no cookie set");
			}
			// State changes only after both checks pass, so a failed request leaves the user
			// logged out.
			currentLogInType = LoginType.PHANTOM;
			phantomOurAuthData.cookie = phpSessionId;
			phantomOurAuthData.userId = dataParser.userId;
			    
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putInt(KEY_LOGIN_TYPE, currentLogInType.ordinal());
			editor.putInt(KEY_PREV_LOGIN_TYPE, currentLogInType.ordinal());
			// Re-saves the identifier that getPhandomId normally stored already.
			editor.putString(KEY_LOGIN_UUID, deviceId);
			editor.apply();
			phantomOurAuthData.persist(preferences);
			Log.d("Phantom logged in");
		} else {
			AssertDebug.fail();
		}
	}
	
	public static class ProfileValues {
		public Uri avatarUri;
		public String userName;
	}
	
	/**
	 * Values are used for prefs
	 */
	public enum LoginType {
		/**
		 * Ordinals are persisted, so new constants must be appended after INSTAGRAM.
		 */
		FACEBOOK,
		ODNOKLASNIKI,
		PHANTOM,
		INSTAGRAM,
	}
	
	public OdnoklasnikiAuthData getOdnoklasnikiAuthData() {
		return odnoklasnikiAuthData;
	}

	public InstagramAuthData getInstagramAuthData() {
		return instagramAuthData;
	}

	/**
	 * The token is persisted before the server accepts it; the outcome arrives in
	 * logInTaskCallback, and calls made while another login runs are dropped.
	 */
	public void facebookLogIn(String token, long expirationDate, String origin) {
		if (!isLoggingIn) {
			isLoggingIn = true;
			facebookAuthData = new FacebookAuthData(token, expirationDate);
			facebookAuthData.persist(context, PREFERENCES_FILE_NAME);
			
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggingInChanged(isLoggingIn).post();
			
			HttpClient newHttpClient = createAuthHttpClient(context, LoginType.FACEBOOK);
			new LogInTask(newHttpClient, context, token, origin, LoginType.FACEBOOK).execute(logInTaskCallback);
		}
	}
	
	public void odnoklasnikiLogIn(String token, String sessionSecretKey, String accessTokenSecretKey, String origin) {
		if (!isLoggingIn) {
			// Let's store access info while we log in to have a data in case of a success.
			Odnoklasniki.instance(context).setAuthData(
					token, sessionSecretKey, accessTokenSecretKey);
			

			// isLoggingIn is set only after the tokens are stored; the LogInTask also receives the
			// access token secret.
			isLoggingIn = true;			
			odnoklasnikiAuthData = new OdnoklasnikiAuthData(context);
			odnoklasnikiAuthData.setAuthData(token, sessionSecretKey, accessTokenSecretKey);

			
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggingInChanged(isLoggingIn).post();
			
			HttpClient newHttpclient = createAuthHttpClient(context, LoginType.ODNOKLASNIKI);
			new LogInTask(newHttpclient, context, token, accessTokenSecretKey, origin, LoginType.ODNOKLASNIKI)
				.execute(logInTaskCallback);
		}
	}
	
	public void instagramLogIn(String token, String origin) {
		if (!isLoggingIn) {
			isLoggingIn = true;
			instagramAuthData = new InstagramAuthData(token);
			instagramAuthData.persist(context, PREFERENCES_FILE_NAME);

			
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggingInChanged(isLoggingIn).post();
			
			HttpClient newHttpClient = createAuthHttpClient(context, LoginType.INSTAGRAM);
			new LogInTask(newHttpClient, context, token, origin, LoginType.INSTAGRAM).execute(logInTaskCallback);
		}
	}

	/**
	 * No social token is involved; profileValues is handed to the LogInTask instead.
	 */
	public void phantomLogIn(ProfileValues profileValues, String origin) {
		if (!isLoggingIn) {
			isLoggingIn = true;
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggingInChanged(isLoggingIn).post();
			
			HttpClient newHttpClient = createAuthHttpClient(context, LoginType.PHANTOM);
			new LogInTask(newHttpClient, context, origin, LoginType.PHANTOM, profileValues).execute(logInTaskCallback);
		}
	}
	
	/**
	 * Does nothing when logged out. The current type moves to the previous-type key, the shared
	 * cookie store is emptied, that type's social tokens are cleared and the GCM server flag
	 * reset, and only then is the field nulled and the events posted.
	 */
	public void logout() {
		if (isLoggedIn()) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			// If the key is missing, -1 is stored, which getPrevLoginType reads back as null.
			int prevLogInTypeInt = preferences.getInt(KEY_LOGIN_TYPE, -1);
			editor.putInt(KEY_PREV_LOGIN_TYPE, prevLogInTypeInt);
			editor.remove(KEY_LOGIN_TYPE);
			editor.apply();
	
			
			// Clearing the whole store also drops any other type's cookie that switchAccount
			// added.
			app.httpClient().client().getCookieStore().clear();
	
			doClearAuthData(currentLogInType);
	
			GCMRegistrar.setRegisteredOnServer(context, false);
	
			currentLogInType = null;
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggedInChanged(isLoggedIn()).post();

		}
	}
	
	/**
	 * Handles every LogInTask. On success it makes the task's type current, stores the cookie and
	 * user id in that type's AuthData, persists them with both login type keys and installs the
	 * cookie in the shared client; in every case isLoggingIn is cleared and state events are
	 * posted.
	 */
	private final Callback<LogInTask.Result> logInTaskCallback = new Callback<LogInTask.Result>(){
		@Override
		public void onFinish(CallbackAsyncTask<Result> task, Result result, Throwable exception) {
			// Captured first so the end of the method can tell whether the current type changed;
			// logging into the type that is already current skips the profile update.
			LoginType oldLogInType = currentLogInType;
			if (exception == null) {
				AssertDebug.notNull(result.cookie);
				LogInTask logInTask = (LogInTask)task;
				LoginType loginType = logInTask.getLoginType();
				currentLogInType = loginType;
				getAuthData(loginType).cookie = result.cookie;
				getAuthData(loginType).userId = result.userId;
				SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putInt(KEY_LOGIN_TYPE, logInTask.getLoginType().ordinal());
				editor.putInt(KEY_PREV_LOGIN_TYPE, logInTask.getLoginType().ordinal());
				editor.apply();
				getAuthData(loginType).persist(preferences);
				
				app.httpClient().client().getCookieStore().addCookie(result.cookie);
				Log.d("Logged in");

				String eventOriginParam = logInTask.getEventOriginFlurryParameter();
				Log.toFlurry("Login",
						"origin", eventOriginParam != null ? eventOriginParam : "unknown",
						"social", currentLogInType.toString());
			} else {
				// On failure currentLogInType keeps its old value, so the previous account stays
				// current.
				Log.d("Login failed", exception);
			}
			
			isLoggingIn = false;
			new StateChanged(isLoggedIn(), isLoggingIn).post();
			new LoggingInChanged(isLoggingIn).post();
			// Reached only after a success, since a failure leaves currentLogInType equal to
			// oldLogInType.
			if (oldLogInType != currentLogInType) {
				Profile.getInstance(context).setProfile(result.userProfile, true);
				new LoggedInChanged(isLoggedIn()).post();
				new Profile.Updated(result.userProfile);
			}
		}
	};

	/**
	 * Can be called from any thread: logout is posted to the main looper and runs later, not
	 * before this method returns.
	 */
	public void handleAuthorizationRequiredError() {
		android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				logout();
			}

		});
	}

	/**
	 * Null only for a null type; each LoginType constant maps to its own instance created in the
	 * constructor.
	 */
	private AuthData getAuthData(LoginType loginType) {
		if (loginType == null) {
			return null;
		}
		
		switch (loginType) {
		case FACEBOOK:
			return facebookOurAuthData;
		case INSTAGRAM:
			return instagramOurAuthData;
		case ODNOKLASNIKI:
			return odnoklasnikiOurAuthData;
		case PHANTOM:
			return phantomOurAuthData;
		}
		
		return null;
	}
	
	/**
	 * Clears only the social network's tokens and SDK state, not the type's AuthData session.
	 * loginType must not be null, since switching on null throws NullPointerException.
	 */
	private void doClearAuthData(LoginType loginType) {
		switch (loginType) {
		case FACEBOOK:
			FacebookUtils.clearData(context);
			facebookAuthData.clear(context, PREFERENCES_FILE_NAME);
			break;
		case INSTAGRAM:
			Instagram.instance(context).logout();
			instagramAuthData.clear(context, PREFERENCES_FILE_NAME);
			break;
		case ODNOKLASNIKI:
			Odnoklasniki.instance(context).clearAuthData();
			odnoklasnikiAuthData.clear(context);
			break;
		case PHANTOM:
			// There are no extra auth data for phantom.
			break;
		}
	}
	
	/**
	 * Each login runs on its own client, which carries over the current cookie only when the
	 * current login is PHANTOM or the type being logged into; for example a FACEBOOK login started
	 * as PHANTOM sends the phantom session, while one started as INSTAGRAM sends no cookie.
	 */
	private HttpClient createAuthHttpClient(Context context, LoginType newLogInType) {
		HttpClient result = new HttpClient(context);
		if (getLoginType() == LoginType.PHANTOM || getLoginType() == newLogInType) {
			Cookie cookie = getCookie();
			if (cookie != null) {
				result.client().getCookieStore().addCookie(cookie);
			}
		}
		return result;
	}
}
