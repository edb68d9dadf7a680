/*
 * Adds an optional trailing "more apps" row to the send-intent app list, switched on by
 * setMoreAppsButton. The app count is fixed at construction from the list's size, and any position
 * at or past it is the extra row. That row's item is null, and it is bound through bindRow with no
 * icon and the invite_more_apps string.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserListAdapter;

/**
 * The invite apps, optionally followed by one "more apps" row whose item is null.
 */
class InviteAppsAdapter extends SendImageIntentChooserListAdapter {
	/**
	 * Number of real app rows; getCount and isMoreAppsRow use this value rather than the list.
	 */
	private final int appsCount;
	private boolean moreAppsButton;

	InviteAppsAdapter(Context context, List<ResolveInfo> resolveInfos) {
		super(context, resolveInfos, context.getPackageManager());
		appsCount = resolveInfos.size();
	}

	public void setMoreAppsButton(boolean moreAppsButton) {
		// Only a real change notifies the list, so repeated calls with the same value cause no
		// redraw.
		if (this.moreAppsButton != moreAppsButton) {
			this.moreAppsButton = moreAppsButton;
			notifyDataSetChanged();
		}
	}

	private boolean isMoreAppsRow(int position) {
		// With 3 apps and the button on, getCount is 4 and position 3 is the extra row.
		return position >= appsCount;
	}

	@Override
	public int getCount() {
		return appsCount + (moreAppsButton ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isMoreAppsRow(position) ? null : super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isMoreAppsRow(position)) {
			return bindRow(convertView, parent, null, context.getString(R.string.invite_more_apps));
		}
		return super.getView(position, convertView, parent);
	}
}
