/*
 * Segment that owns a view: createView builds it through the subclass's onCreateView, caches it
 * and calls onViewCreated, while helpers save and restore a ListView scroll position under keys
 * derived from the runtime class name.
 */
package mobi.fenririx.common.segment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class UiSegment extends Segment {
	/**
	 * Keys are per runtime class, so different segment classes sharing one bundle do not overwrite
	 * each other, while two instances of one class share the same keys.
	 */
	public String EXTRA_SHOW_SUBPAGE = getClass().getName() + "_page";
	public String EXTRA_SHOW_LIST_INDEX = getClass().getName() + "_list_index";
	public String EXTRA_SHOW_LIST_TOP = getClass().getName() + "_list_top";

	private boolean listPositionRestored;
	private View view;

	public View getView() {
		return view;
	}

	public View createView(Context context, LayoutInflater layoutInflater) {
		return createView(context, layoutInflater, null);
	}

	public View createView(Context context, LayoutInflater layoutInflater,
			ViewGroup parent) {
		view = onCreateView(context, layoutInflater, parent);
		onViewCreated(context, view);
		return view;
	}

	protected void onViewCreated(Context context, View view) {
	}

	protected abstract View onCreateView(Context context,
			LayoutInflater layoutInflater, ViewGroup parent);

	protected View findViewById(int resId) {
		View content = getView();
		if (content == null) {
			// Lookups fail fast until createView has run.
			throw new IllegalStateException();
		}
		return content.findViewById(resId);
	}

	protected void saveListPosition(ListView list, Bundle bundle) {
		int index = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		// Top of the first visible child, negative when it is partly scrolled off; for example
		// index 5 with top -20 is later restored by setSelectionFromTop(5, -20).
		int i = v == null ? 0 : (v.getTop());
		bundle.putInt(EXTRA_SHOW_LIST_TOP, i);
		bundle.putInt(EXTRA_SHOW_LIST_INDEX, index);
	}

	protected void restoreListPosition(ListView list, Bundle bundle) {
		if (!listPositionRestored && bundle != null
				&& bundle.containsKey(EXTRA_SHOW_LIST_INDEX)) {
			list.setSelectionFromTop(bundle.getInt(EXTRA_SHOW_LIST_INDEX),
					bundle.getInt(EXTRA_SHOW_LIST_TOP));
		}
		// The flag is set even when nothing was restored, so only the first call on an instance
		// can move the list.
		listPositionRestored = true;
	}
}
