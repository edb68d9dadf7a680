/*
 * List adapter for the feed dropdown menu that wraps each FeedDropdownMenuItem in its own
 * FeedDropdownItemAdapter and delegates row binding to it through getAdapter. Every item adapter
 * gets the same PictureLoader and HttpClient, so all icons go through one loader. updateMenu
 * replaces the whole set of items and then notifies the list.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

class MenuListAdapter extends ListAdapter {

	private final ArrayList<FeedDropdownItemAdapter> menuItemAdapters;
	private final Context context;
	private final HttpClient httpClient;
	private final PictureLoader pictureLoader;

	public MenuListAdapter(Context context, HttpClient httpClient) {
		super(context);
		menuItemAdapters = new ArrayList<FeedDropdownItemAdapter>();
		// Item adapters receive the application context, while the original context still goes to
		// the superclass and to the PictureLoader.
		this.context = context.getApplicationContext();
		this.httpClient = httpClient;
		pictureLoader = new PictureLoader(context, 128, 1);
	}

	@Override
	public int getCount() {
		return menuItemAdapters.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItemAdapters.get(position).getItem();
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever updateMenu supplies items in a different
		// order.
		return position;
	}

	public void updateMenu(FeedDropdownMenuItem[] items) {
		// The menu is replaced, not merged: an empty array leaves an empty menu, and a null array
		// throws in the loop below.
		menuItemAdapters.clear();
		for (FeedDropdownMenuItem item : items) {
			// Each item gets a fresh adapter, which builds its own load callable and registers its
			// listener on the shared loader.
			menuItemAdapters.add(new FeedDropdownItemAdapter(item, pictureLoader, context, httpClient));
		}
		notifyDataSetChanged();
	}

	@Override
	protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.dropdown_menu_item, parent, false);
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return menuItemAdapters.get(position);
	}

}
