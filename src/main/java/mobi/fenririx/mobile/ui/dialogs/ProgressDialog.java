/*
 * Shows a modal spinner with an optional message, built in code rather than from a layout. The
 * constructor fixes the theme and cancel behaviour, setMessage stores a string resource id, and
 * onCreate builds a horizontal row of progress bar and text inside a fixed-width card. The message
 * is read only in onCreate, so setMessage has to be called before the dialog is first shown for
 * the text to appear.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.R;

/**
 * A spinner with a message, in the app's dialog style. Back cancels it.
 */
public class ProgressDialog extends android.app.Dialog {
	/**
	 * String resource id of the message; 0, the default, leaves the text view empty.
	 */
	private int messageResId;

	public ProgressDialog(Context context) {
		super(context, R.style.DialogTheme);
		// Back cancels the dialog, but touches outside the card do not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Returns this so the call can be chained, e.g. new
	 * ProgressDialog(context).setMessage(id).show().
	 */
	public ProgressDialog setMessage(int messageResId) {
		this.messageResId = messageResId;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// 16 dp in pixels, used as the card's padding on all sides and as the gap between spinner
		// and text.
		int padding = Ui.toPixels(context, 16);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundResource(R.drawable.background_dialogue_2);

		layout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView message = new TextView(context);
		message.setPadding(padding, 0, 0, 0);
		if (messageResId != 0) {
			message.setText(messageResId);
		}
		layout.addView(message, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The card is 274 dp wide and as tall as its content.
		setContentView(layout, new FrameLayout.LayoutParams(Ui.toPixels(context, 274),
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}
}
