/*
 * An AlertBigYesDialog that shows banner.layout as its content. A tap on the content opens
 * banner.url in an activity that handles it, then calls the optional clickListener and dismisses
 * the dialog.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import mobi.fenririx.common.Log;

/**
 * Shows a banner's layout; a tap on it opens the banner's url, tells the listener and closes the
 * dialog.
 */
public class BannerDialog extends AlertBigYesDialog {

	public BannerDialog(Context context, final DialogInterface.OnClickListener clickListener, final Banner banner) {
		super(context);
		setContent(banner.layout);
		setContentClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url));
				// NEW_TASK lets the activity start even when the dialog's context is not an
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(e);
				}
				if (clickListener != null) {
					clickListener.onClick(dialog, which);
				}
				dismiss();
			}
		});
	}
}
