/*
 * Finishes a crop request once the edited picture is rendered. The constructor reads the caller's
 * extras: an output uri, the return-data flag and a target size. onSaveClicked then picks one
 * result path: it copies the rendered content to the output uri, decodes it into an inline bitmap,
 * or passes back the rendered uri itself. It then sets the activity result and finishes. An
 * IOException on any path turns the result into RESULT_CANCELED.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;

/**
 * Answers a com.android.camera.action.CROP request with the rendered picture: written to the
 * caller's EXTRA_OUTPUT uri, or else returned as a "data" bitmap when return-data is set, or else
 * returned as the rendered uri.
 */
public class CropHelper {
	/**
	 * Null when the caller gave no EXTRA_OUTPUT or no extras at all.
	 */
	private final Uri saveUri;
	private final boolean returnData;
	/**
	 * Target size for the inline bitmap; absent extras read as 0, and the size is used only when
	 * both values are above zero.
	 */
	private final int outputX;
	private final int outputY;

	public CropHelper(Activity activity, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			saveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
			returnData = extras.getBoolean("return-data");
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
		} else {
			saveUri = null;
			returnData = false;
			outputX = 0;
			outputY = 0;
		}
	}

	/**
	 * The branches are tried in order, so an output uri wins over return-data.
	 */
	public void onSaveClicked(Uri rendered, Activity activity) {
		try {
			if (saveUri != null) {
				InputStream in = activity.getContentResolver().openInputStream(rendered);
				OutputStream out = activity.getContentResolver().openOutputStream(saveUri);
				try {
					Utils.copy(in, out);
				} finally {
					Utils.closeSilently(in);
					Utils.closeSilently(out);
				}
				// The result intent carries the output uri both as its action string and as its
				// data.
				activity.setResult(Activity.RESULT_OK, new Intent(saveUri.toString()).setData(saveUri));
			} else if (returnData) {
				InputStream in = activity.getContentResolver().openInputStream(rendered);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					Utils.closeSilently(in);
				}
				// For example outputX 200 and outputY 200 scale any decoded picture to exactly 200
				// by 200, ignoring its aspect ratio; a 0 in either keeps the decoded size.
				if (outputX > 0 && outputY > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, outputX, outputY, true);
				}
				Bundle extras = new Bundle();
				extras.putParcelable("data", bitmap);
				activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtras(extras));
			} else {
				activity.setResult(Activity.RESULT_OK, new Intent(rendered.toString()).setData(rendered));
			}
		} catch (IOException e) {
			Log.e(e);
			activity.setResult(Activity.RESULT_CANCELED);
		}
		// Runs after each success path and after a caught IOException.
		activity.finish();
	}
}
