/*
 * Holds the preference keys, dialog ids and picture thresholds for the rate, invite and +1
 * prompts, and decides which prompt to show. rateCounter adds to a picture count stored as a float
 * in default shared preferences. rate compares that count with one threshold per prompt and starts
 * at most one prompt activity per call. The proxy and plus activities raise those thresholds on
 * dismissal and set the shown flags.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.fenririx.common.Utils;

public class RateUtils {
    public final static int DIALOG_INVITE_1 = 11;
    public final static int DIALOG_INVITE_2 = 12;
	public static final int DEFAULT_IMAGES_INVITE = 7;
	public static final int DEFAULT_IMAGES_RATE = 3;
    public final static String PICTURES_COUNT_KEY = "pictures_created_count";
    public final static String KEY_IMAGES_TO_SHOW_INVITE = "invite_dialog_cnt";
    public final static String KEY_IMAGES_TO_SHOW_RATE = "rate_dialog_cnt";
    public final static String KEY_IS_RATE_SHOWN = "rate_dialog_shown";
    public final static String KEY_IS_INVITE_SHOWN = "invite_dialog_shown";
    /**
     * Added to a prompt's threshold each time that prompt is dismissed.
     */
    public static final int IMAGES_SKIPED = 7;
    public static final int DEFAULT_IMAGES_PLUS = 5;
    public final static String KEY_IMAGES_TO_SHOW_PLUS = "plus_dialog_cnt";
    public final static String KEY_IS_PLUS_SHOWN = "plus_dialog_shown";

	public static void rate(Activity activity) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		float count = getCount(sp, 0);
		boolean isRateShown = sp.getBoolean(
				 KEY_IS_RATE_SHOWN,
				 false
				);
		boolean isPlusShown = sp.getBoolean(
				KEY_IS_PLUS_SHOWN,
				 false
				);
		boolean isInviteShown = sp.getBoolean(
				 KEY_IS_INVITE_SHOWN,
				 false
				);
		int invitePicCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_INVITE, RateUtils.DEFAULT_IMAGES_INVITE);
		int ratePicCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_RATE, RateUtils.DEFAULT_IMAGES_RATE);
		int plusPicCount = sp.getInt(RateUtils.KEY_IMAGES_TO_SHOW_PLUS, RateUtils.DEFAULT_IMAGES_PLUS);
		// The order sets the priority: invite, then rate, then +1. Each needs the count at its
		// threshold, its shown flag false and a network; the network check runs only when the
		// earlier conditions hold. Example with defaults: a count of 5 with nothing shown skips
		// invite (7) and opens rate (3). Once rate is shown, the same count opens +1 (5).
		if (count >= invitePicCount && !isInviteShown && Utils.isNetworkAvailable(activity)) {
			Intent i = new Intent(activity, DialogProxyActivity.class);
			i.putExtra("dialogId", 7);
			activity.startActivity(i);			
		} else if (count >= ratePicCount && !isRateShown && Utils.isNetworkAvailable(activity)) {
			Intent i = new Intent(activity, DialogProxyActivity.class);
			i.putExtra("dialogId", 3);
			activity.startActivity(i);
		} else if (count >= plusPicCount && !isPlusShown && Utils.isNetworkAvailable(activity)) {
			Intent i = new Intent(activity, PlusDialogActivity.class);
			activity.startActivity(i);
		}
	}

	public static void rateCounter(Activity activity, float incValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		float count = getCount(sp, 0);
		// Reads and writes separately, storing the current count plus incValue, starting from 0
		// when nothing is stored.
		sp.edit().putFloat(PICTURES_COUNT_KEY, count + incValue).apply();		
	}

	private static float getCount(SharedPreferences sp, float defaultValue) {
		float result = defaultValue;
		try {
			result = sp.getFloat(PICTURES_COUNT_KEY, defaultValue);
		} catch (ClassCastException e) {
			// older versions may have stored the count as a string
			try {
				// Reads the value as a string and parses it; if that also fails, the default is
				// returned.
				String countString = sp.getString(PICTURES_COUNT_KEY, defaultValue + "");
				result = Float.parseFloat(countString);
			} catch (Exception e2) {}
		}
		return result;
	}
}
