package mobi.fenririx.mobile.ui.common.list;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One list item that can be shown by several recycled views at once. Views are plugged in and out
 * through an AdapterSocket; updateViews redraws every view currently showing this item.
 */
public abstract class ListItemAdapter {
	/**
	 * Views showing this item now; a view appears at most once.
	 */
	private final List<View> views = new ArrayList<View>();

	protected List<View> getViews() {
		return views;
	}

	protected void updateViews() {
		for (View view : views) {
			onViewUpdate(view);
		}
	}

	/**
	 * Runs each time a view is plugged to this item, before its update.
	 */
	protected void onViewAttached(View view) {
	}

	/**
	 * Runs when no view shows this item any more.
	 */
	protected void onLastViewDeattached() {
	}

	protected abstract void onViewUpdate(View view);

	void attach(View view) {
		if (!views.contains(view)) {
			views.add(view);
		}
		// Runs even for a view already in the list, so listeners are set again on every plug.
		onViewAttached(view);
	}

	void detach(View view) {
		// Only a view actually removed can trigger the callback, and only when it was the last.
		if (views.remove(view) && views.isEmpty()) {
			onLastViewDeattached();
		}
	}
}
