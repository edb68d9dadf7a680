/*
 * Builds a plain-text share intent that points to the app's store page, and keeps a referrer
 * string in the private model.auth_prefs file with helpers to save, check, read and remove it.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import mobi.fenririx.mobile.common.R;

public class InviteUtils {
	private static final String PREFERENCES_FILE_NAME = "model.auth_prefs";
	private static final String KEY_REFERRER = "referrer";

	public static Intent createInviteIntent(Context context, String uid) {
		final Intent result = new Intent(android.content.Intent.ACTION_SEND);
		result.setType("text/plain");
		// Uses the running app's package name, so the link follows whichever build calls it.
		final String inviteLink = "https://play.google.com/store/apps/details?id="+context.getApplicationContext().getPackageName();
		// The message and the link are joined by a space and a newline in one EXTRA_TEXT.
		result.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.invite_dialog_messsage)+" \n"+inviteLink);
		return result;
	}

	public static void saveReferrer(Context context, String referrer) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_REFERRER, referrer).apply();
	}

	public static boolean hasReferrer(Context context) {
		// Checks only whether the key exists, so a saved empty string still counts as present.
		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
				.contains(KEY_REFERRER);
	}

	public static String getReferrer(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
				.getString(KEY_REFERRER, "");
	}

	public static void removeReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// apply removes the key from memory at once and writes to disk in the background.
		prefs.edit().remove(KEY_REFERRER).apply();
	}

}
