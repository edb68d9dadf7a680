/*
 * Lists the apps that resolved a send intent, one row per ResolveInfo showing its icon and label.
 * getView loads the icon through ShareUtils and the label through the package manager, then hands
 * both to bindRow, which reuses or inflates the row layout. Subclasses can call bindRow directly
 * to show rows that are not backed by a ResolveInfo. The list is held as given, so its size at
 * each call is the row count.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.share.ShareUtils;

/**
 * Rows of apps that can take a send intent: the app's icon and label; the item is its
 * ResolveInfo.
 */
public class SendImageIntentChooserListAdapter extends BaseAdapter {
	/**
	 * Protected so subclasses can load their own strings when they build extra rows.
	 */
	protected final Context context;
	private final List<ResolveInfo> resolveInfos;
	private final PackageManager packageManager;
	private final LayoutInflater layoutInflater;

	public SendImageIntentChooserListAdapter(Context context, List<ResolveInfo> resolveInfos, PackageManager packageManager) {
		this.context = context;
		this.resolveInfos = resolveInfos;
		this.packageManager = packageManager;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return resolveInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return resolveInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a place in the list, not a particular app.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResolveInfo resolveInfo = resolveInfos.get(position);
		// The icon and label are loaded again each time a row is bound.
		return bindRow(convertView, parent, ShareUtils.getAppIcon(context, resolveInfo), resolveInfo.loadLabel(packageManager));
	}

	/**
	 * Reuses convertView when the list recycles one, otherwise inflates send_intent_chooser_item
	 * without attaching it to the parent, then sets both views; a null icon clears the image.
	 */
	protected View bindRow(View convertView, ViewGroup parent, Drawable icon, CharSequence label) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.send_intent_chooser_item, parent, false);
		}
		((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(icon);
		((TextView) view.findViewById(R.id.app_label)).setText(label);
		return view;
	}
}
