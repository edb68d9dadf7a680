package mobi.fenririx.mobile.ui.common.list;

import android.view.View;

/**
 * Holds one view and the item currently plugged into it. Plugging another item detaches the view
 * from the previous one; the item is always (re)attached and updated, so listeners set in
 * onViewAttached win over the ones the list set on the recycled view.
 */
public final class AdapterSocket {
	private final View view;
	private ListItemAdapter adapter;

	public AdapterSocket(View view) {
		this.view = view;
	}

	public void plugAdapter(ListItemAdapter newAdapter) {
		// Only a different item detaches, so plugging the same item again keeps the view in its
		// list.
		if (adapter != null && adapter != newAdapter) {
			adapter.detach(view);
		}
		adapter = newAdapter;
		// A null item leaves the view plugged to nothing.
		if (newAdapter != null) {
			newAdapter.attach(view);
			newAdapter.onViewUpdate(view);
		}
	}
}
