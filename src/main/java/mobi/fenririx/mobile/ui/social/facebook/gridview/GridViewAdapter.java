package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.PhotosGridAdapter;

/**
 * Keeps one ItemAdapter per photo in arrival order; a grid position is the index into that list,
 * getItem returns the photo, and the per-cell adapter does the view binding and thumbnail loading.
 */
class GridViewAdapter extends PhotosGridAdapter {
	private final HttpClient httpClient;
	private final Context context;
	private final ArrayList<ItemAdapter> adapters = new ArrayList<ItemAdapter>();

	public GridViewAdapter(Context context, HttpClient httpClient) {
		super(context);
        this.httpClient = httpClient;
        this.context = context;
	}
	
	public void addData(List<FacebookPhoto> photos) {
		// notifyDataSetChanged runs once per photo, so a page of twenty photos sends twenty
		// notifications and an empty page sends none.
		for (FacebookPhoto photo: photos) {
			ItemAdapter adapter = new ItemAdapter(context, httpClient, photo);
			adapters.add(adapter);
			notifyDataSetChanged();
		}
	}
	
	public void clear() {
		adapters.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public Object getItem(int position) {
		return adapters.get(position).getPhoto();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after clear the same id can belong to a different photo.
		return position;
	}
	
	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}
}
