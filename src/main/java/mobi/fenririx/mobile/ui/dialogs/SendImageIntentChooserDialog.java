/*
 * Lists the activities that can handle a given send intent in a styled dialog and launches the one
 * the user taps. onCreate queries the package manager, orders the results through ShareHelper and
 * hands them, with the package manager, to SendImageIntentChooserListAdapter. A tap copies the
 * send intent, points the copy at the chosen activity and starts it. It then records the choice in
 * the share history, logs a Flurry event if a name is set, and dismisses.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.utils.ShareHelper;
import mobi.fenririx.mobile.common.R;

public class SendImageIntentChooserDialog extends Dialog {

	private final Intent sendIntent;
	/**
	 * When null, a pick is not logged.
	 */
	private String flurryEventName;

	public SendImageIntentChooserDialog(Activity activity, final Intent sendIntent) {
		super(activity, R.style.DialogTheme);
		this.setCanceledOnTouchOutside(true);
		this.sendIntent = sendIntent;
	}
	
	public void setFlurryEventName(String eventName) {
		flurryEventName = eventName;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		final PackageManager pm = context.getPackageManager();
	    // With no flags, every activity whose filter matches is returned; if none match, the list
	    // is empty.
	    final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(sendIntent, 0);
	    
		ListView list = new ListView(context);
		// A cache color hint of 0 keeps the list transparent while it scrolls over the dialog
		// background.
		list.setCacheColorHint(0);
		list.setDivider(context.getResources().getDrawable(R.drawable.separator_gray));
		list.setSelector(android.R.color.transparent);
		list.setBackgroundResource(R.drawable.background_dialogue_2);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// The width of 278 and each margin go through Ui.toPixels before use.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Ui.toPixels(context, 278), FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = Ui.toPixels(context, 20);
		layoutParams.bottomMargin = Ui.toPixels(context, 20);
		layoutParams.leftMargin = Ui.toPixels(context, 6);
		layoutParams.rightMargin = Ui.toPixels(context, 6);
		setContentView(list, layoutParams);
	    // Called before the adapter takes resolveInfos, so any reordering it makes shows in the
	    // list.
	    ShareHelper.getInstance().sort(context, resolveInfos);
		
		@SuppressWarnings("rawtypes")
		BaseAdapter adapter = new SendImageIntentChooserListAdapter(context, resolveInfos, pm);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClickListener);
	}

	private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ResolveInfo resolveInfo = (ResolveInfo) adapterView.getItemAtPosition(position);
	    	String packageName = resolveInfo.activityInfo.packageName;
	    	String packageClassName = resolveInfo.activityInfo.name;
			// Copying leaves the caller's intent unchanged. Setting the class name makes the copy
			// explicit, so it opens only the chosen activity.
			Intent intent = new Intent(sendIntent);
			intent.setClassName(packageName, packageClassName);
			getContext().startActivity(intent);
            // Recorded only after startActivity returns; if that call throws, nothing is saved and
            // the dialog stays open.
            ShareHelper.getInstance().saveToHistory(getContext(), resolveInfo);
			if (flurryEventName != null) {
				Log.toFlurry(flurryEventName, "package", packageName);
			}
			dismiss();
		}
	};
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Makes the window itself transparent, so only the list's own background drawable frames
		// the content.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);		
	}
}
