// Stand-in for the Facebook Messenger platform SDK (com.facebook.messenger), which no registry
// serves: written from this app's calls only. Sends the picture to the Messenger app with a
// plain share intent, or opens Messenger's store page when it is not installed; when the app was
// opened from Messenger, hands the picture back as the activity's result.
package com.facebook.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class MessengerUtils {
	public static final String PACKAGE_NAME = "com.facebook.orca";

	private MessengerUtils() {
	}

	public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
		// The SDK also adds Messenger's protocol version and the app id; this intent carries only
		// the picture.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(PACKAGE_NAME);
		intent.setType(params.mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, params.uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			openMessengerInPlayStore(activity);
		}
	}

	public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
		Intent result = new Intent();
		result.setDataAndType(params.uri, params.mimeType);
		result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	private static void openMessengerInPlayStore(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
		}
	}
}
