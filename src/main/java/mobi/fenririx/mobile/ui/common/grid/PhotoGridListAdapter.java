/*
 * Default source adapter for the grid. It keeps the ListItem list, and getView binds each position
 * to an ItemAdapter stored as a tag on the recycled view, with all cells sharing one
 * PictureLoader. Data changes replace, append or swap items, then notify observers so the wrapping
 * adapters redraw.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.PictureLoader;

/**
 * Handles a bunch of ItemAdapter instances, glues them together with
 * an ItemAdapter.OnViewClickListener in order to
 * both perform single item click and event transfer to the outside.
 */
public final class PhotoGridListAdapter extends BaseAdapter implements AdapterDataInterface {
	/**
	 * Returned directly by getItems, so callers see and can change the live list.
	 */
	private final ArrayList<ListItem> items = new ArrayList<ListItem>();
	private final PictureLoader pictureLoader;
	private final LayoutInflater layoutInflater;
	private final ItemAdapter.OnViewClickListener onItemClickListenerProxy;

	public PhotoGridListAdapter(Context context, ItemAdapter.OnViewClickListener onItemClickListenerProxy) {
		this.onItemClickListenerProxy = onItemClickListenerProxy;
		// One loader serves every cell, which is why each ItemAdapter filters loaded pictures by
		// key.
		pictureLoader = new PictureLoader(context, 16, 1);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void setData(List<ListItem> newData) {
		items.clear();
		items.addAll(newData);
		notifyDataSetChanged();
	}

	@Override
	public void addData(List<ListItem> data) {
		items.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public void onSingleItemChanged(int index, ListItem newItem) {
		// ArrayList.set throws IndexOutOfBoundsException if index is outside the current items.
		items.set(index, newItem);
		notifyDataSetChanged();
	}

	@Override
	public List<ListItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item's payload rather than the ListItem; PhotoGridSegment passes the last
		// payload to the data source when loading more.
		return items.get(position).getData();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ItemAdapter itemAdapter;
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.gallery_photo_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.image).findViewById(R.id.shadow_content);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			itemAdapter = new ItemAdapter(view, pictureLoader, onItemClickListenerProxy);
			// The tag lets a recycled view hand back its ItemAdapter instead of creating another
			// one that would register a second loader listener.
			ViewTags.setTag(view, R.id.adapterSocket, itemAdapter);
		} else {
			view = convertView;
			itemAdapter = (ItemAdapter) ViewTags.getTag(view, R.id.adapterSocket);
		}
		ListItem item = items.get(position);
		itemAdapter.setImage(item.getPictureUid(), item.getLoadPictureCallable());
		itemAdapter.setData(item.getData());
		return view;
	}
}
