/*
 * Subclasses supply a row view for each position (createView) and a ListItemAdapter for each
 * position (getAdapter). getView joins the two through an AdapterSocket stored as a tag on the
 * row.
 */
package mobi.fenririx.mobile.ui.common.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;

/**
 * A list whose rows are ListItemAdapters: getView creates or reuses the row and its socket, then
 * plugs the item of that position.
 */
public abstract class ListAdapter extends BaseAdapter {
	private final LayoutInflater layoutInflater;

	public ListAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		AdapterSocket socket;
		// A new row gets its socket once; a recycled row brings its own socket in the tag, so each
		// socket lives as long as its view.
		if (convertView == null) {
			view = createView(layoutInflater, position, parent);
			socket = new AdapterSocket(view);
			ViewTags.setTag(view, R.id.adapterSocket, socket);
		} else {
			view = convertView;
			socket = (AdapterSocket) ViewTags.getTag(view, R.id.adapterSocket);
		}

		// Detaches the row from the item it showed before, then attaches and updates it for this
		// position's item.
		socket.plugAdapter(getAdapter(position));

		return view;
	}

	protected abstract View createView(LayoutInflater layoutInflater, int position, ViewGroup parent);

	protected abstract ListItemAdapter getAdapter(int position);
}
