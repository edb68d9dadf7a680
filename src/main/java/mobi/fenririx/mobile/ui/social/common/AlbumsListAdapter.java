/*
 * Base list adapter for album rows in which each row view comes from the small album item layout,
 * while subclasses supply the rest of the ListAdapter behavior.
 */
package mobi.fenririx.mobile.ui.social.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;

public abstract class AlbumsListAdapter extends ListAdapter {

	public AlbumsListAdapter(Context context) {
		super(context);
	}

	/**
	 * The method is final so every subclass uses the same layout; passing false leaves adding the
	 * row to the list itself.
	 */
	@Override
	protected final View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
		View result = layoutInflater.inflate(R.layout.albums_item_small, parent, false);
		return result;
	}

}
