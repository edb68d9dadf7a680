/*
 * Holds one login type's server session, a user id and a cookie, and stores it in
 * SharedPreferences under keys prefixed by the type, such as facebook__user_id. load builds an
 * instance from the prefixed keys and loadMigrationAuthData from the same keys with no prefix.
 * persist writes the fields back and removes keys for absent values. A user id of -1 marks no
 * session.
 */
package mobi.fenririx.mobile.model.auth;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

import mobi.fenririx.mobile.model.auth.Auth.LoginType;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AuthData {
	private static final String USER_ID_KEY = "user_id";
	private static final String KEY_COOKIE_VERSION = "cookie_version";
	private static final String KEY_COOKIE_VALUE = "cookie_value";
	private static final String KEY_COOKIE_NAME = "cookie_name";
	private static final String KEY_COOKIE_PATH = "cookie_path";
	private static final String KEY_COOKIE_IS_SECURE = "cookie_is_secure";
	private static final String KEY_COOKIE_EXPIRY_DATE = "cookie_expire_date";
	private static final String KEY_COOKIE_DOMAIN = "cookie_domain";
	private static final String KEY_COOKIE_COMMENT = "cookie_comment";

	/**
	 * Fixed at construction; selects the key prefix that persist writes to.
	 */
	public final LoginType loginType;
	/**
	 * -1 means no session; load forces -1 whenever the cookie is missing or expired.
	 */
	public long userId;
	public Cookie cookie;

	public AuthData(LoginType loginType, long userId, Cookie cookie) {
		this.loginType = loginType;
		this.userId = userId;
		this.cookie = cookie;
	}

	/**
	 * Throws IllegalArgumentException for a null type. Example: for PHANTOM with phantom__user_id
	 * 42 and a cookie whose expiry date has passed, the result has userId -1 but still holds the
	 * expired cookie.
	 */
	public static AuthData load(SharedPreferences preferences,
			LoginType loginType) {
		if (loginType == null) {
			throw new IllegalArgumentException();
		}

		final String prefsPrefix = getPreferencesPrefix(loginType);

		long userId = preferences.getLong(prefsPrefix + USER_ID_KEY, -1);

		Cookie cookie = loadCookie(preferences, prefsPrefix);

		if (cookie == null || cookie.isExpired(new Date())) {
			userId = -1;
		}

		return new AuthData(loginType, userId, cookie);
	}

	/**
	 * Reads the unprefixed keys, but the result carries loginType, so a following persist writes
	 * the data under that type's prefix.
	 */
	public static AuthData loadMigrationAuthData(SharedPreferences preferences,
			LoginType loginType) {
		if (loginType == null) {
			throw new IllegalArgumentException();
		}

		final String prefsPrefix = "";

		long userId = preferences.getLong(prefsPrefix + USER_ID_KEY, -1);

		Cookie cookie = loadCookie(preferences, prefsPrefix);

		if (cookie == null || cookie.isExpired(new Date())) {
			userId = -1;
		}

		return new AuthData(loginType, userId, cookie);
	}

	/**
	 * Loaded cookies are BasicClientCookie objects, which never expire when no expiry date is set.
	 */
	public boolean isValid() {
		return cookie != null && userId != -1 && !cookie.isExpired(new Date());
	}

	/**
	 * userId -1 removes the key instead of storing -1, and a null cookie removes every cookie key;
	 * all changes go through one Editor and a single apply.
	 */
	public void persist(SharedPreferences preferences) {
		final String prefsPrefix = getPreferencesPrefix(loginType);

		Editor editor = preferences.edit();

		if (userId != -1) {
			editor.putLong(prefsPrefix + USER_ID_KEY, userId);
		} else {
			editor.remove(prefsPrefix + USER_ID_KEY);
		}

		saveCookie(cookie, editor, prefsPrefix);

		editor.apply();
	}

	/**
	 * A LoginType without a case here makes load and persist throw IllegalArgumentException.
	 */
	private static String getPreferencesPrefix(LoginType loginType) {
		final String prefsPrefix;
		switch (loginType) {
		case FACEBOOK:
			prefsPrefix = "facebook__";
			break;
		case INSTAGRAM:
			prefsPrefix = "instagram__";
			break;
		case ODNOKLASNIKI:
			prefsPrefix = "odnoklasniki__";
			break;
		case PHANTOM:
			prefsPrefix = "phantom__";
			break;
		default:
			throw new IllegalArgumentException();
		}
		return prefsPrefix;
	}

	/**
	 * A cookie is rebuilt only when both the name and value keys exist; each optional attribute is
	 * set only if its key exists.
	 */
	private static Cookie loadCookie(SharedPreferences preferences,
			String prefsPrefix) {
		Cookie cookie = null;
		if (preferences.contains(prefsPrefix + KEY_COOKIE_NAME)
				&& preferences.contains(prefsPrefix + KEY_COOKIE_VALUE)) {
			BasicClientCookie basicClientCookie = new BasicClientCookie(
					preferences.getString(prefsPrefix + KEY_COOKIE_NAME, null),
					preferences.getString(prefsPrefix + KEY_COOKIE_VALUE, null));

			if (preferences.contains(prefsPrefix + KEY_COOKIE_COMMENT)) {
				basicClientCookie.setComment(preferences.getString(prefsPrefix
						+ KEY_COOKIE_COMMENT, null));
			}

			if (preferences.contains(prefsPrefix + KEY_COOKIE_DOMAIN)) {
				basicClientCookie.setDomain(preferences.getString(prefsPrefix
						+ KEY_COOKIE_DOMAIN, null));
			}

			if (preferences.contains(prefsPrefix + KEY_COOKIE_EXPIRY_DATE)) {
				long time = preferences.getLong(prefsPrefix
						+ KEY_COOKIE_EXPIRY_DATE, 0);
				// 0 is what saveCookie writes for a cookie without an expiry date, so it reads
				// back as no expiry date.
				if (time != 0) {
					basicClientCookie.setExpiryDate(new Date(time));
				}
			}

			if (preferences.contains(prefsPrefix + KEY_COOKIE_PATH)) {
				basicClientCookie.setPath(preferences.getString(prefsPrefix
						+ KEY_COOKIE_PATH, null));
			}

			if (preferences.contains(prefsPrefix + KEY_COOKIE_IS_SECURE)) {
				basicClientCookie.setSecure(preferences.getBoolean(prefsPrefix
						+ KEY_COOKIE_IS_SECURE, false));
			}

			if (preferences.contains(prefsPrefix + KEY_COOKIE_VERSION)) {
				basicClientCookie.setVersion(preferences.getInt(prefsPrefix
						+ KEY_COOKIE_VERSION, -1));
			}
			cookie = basicClientCookie;
		}
		return cookie;
	}

	/**
	 * Null results from getComment, getDomain or getPath go to putString, which on Android removes
	 * the key, so those attributes load back as unset.
	 */
	private static void saveCookie(Cookie cookie, Editor editor,
			String prefsPrefix) {
		if (cookie != null) {
			editor.putString(prefsPrefix + KEY_COOKIE_COMMENT,
					cookie.getComment());
			editor.putString(prefsPrefix + KEY_COOKIE_DOMAIN,
					cookie.getDomain());
			editor.putLong(prefsPrefix + KEY_COOKIE_EXPIRY_DATE,
					cookie.getExpiryDate() != null ? cookie.getExpiryDate()
							.getTime() : 0);
			editor.putBoolean(prefsPrefix + KEY_COOKIE_IS_SECURE,
					cookie.isSecure());
			editor.putString(prefsPrefix + KEY_COOKIE_NAME, cookie.getName());
			editor.putString(prefsPrefix + KEY_COOKIE_PATH, cookie.getPath());
			editor.putString(prefsPrefix + KEY_COOKIE_VALUE, cookie.getValue());
			editor.putInt(prefsPrefix + KEY_COOKIE_VERSION, cookie.getVersion());
		} else {
			editor.remove(prefsPrefix + KEY_COOKIE_COMMENT);
			editor.remove(prefsPrefix + KEY_COOKIE_DOMAIN);
			editor.remove(prefsPrefix + KEY_COOKIE_EXPIRY_DATE);
			editor.remove(prefsPrefix + KEY_COOKIE_IS_SECURE);
			editor.remove(prefsPrefix + KEY_COOKIE_NAME);
			editor.remove(prefsPrefix + KEY_COOKIE_PATH);
			editor.remove(prefsPrefix + KEY_COOKIE_VALUE);
			editor.remove(prefsPrefix + KEY_COOKIE_VERSION);
		}
	}
}
