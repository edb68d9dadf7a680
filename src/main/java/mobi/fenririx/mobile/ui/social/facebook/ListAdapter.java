/*
 * Backs the album list with one ItemAdapter per album. All rows share one PictureLoader and the
 * current access token string. setAccessToken swaps the token and drops every row, addData appends
 * rows, and clear empties the list; each change calls notifyDataSetChanged. A position indexes
 * straight into the adapters list and also serves as the item id.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import android.content.Context;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.AlbumsListAdapter;

public class ListAdapter extends AlbumsListAdapter {
	private List<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
	private final Context context;
	private final PictureLoader pictureLoader;
	private final OnItemClickListener onItemClickListener;
    private String accessToken;
	
	public ListAdapter(Context context, OnItemClickListener onItemClickListener) {
		super(context);
		// The application context is kept, so rows and resource lookups do not hold the creating
		// activity.
		this.context = context.getApplicationContext();
		this.onItemClickListener = onItemClickListener;
		
		pictureLoader = new PictureLoader(context, 16, 2);
	}

	public void setAccessToken(AccessToken accessToken) {
		// A null token is ignored, and the existing token and rows are kept.
		if (accessToken == null) {
			return;
		}

		this.accessToken = accessToken.getToken();
		// Rows built with the old token are dropped because their picture URLs embed it.
		adapters.clear();
		notifyDataSetChanged();
	}
	
	public void addData(List<FacebookAlbum> albums) {
		if (this.accessToken != null) {
			for(FacebookAlbum album : albums) {
				// Albums with no photos are skipped. For example, a page with counts 5, 0 and 2
				// adds two rows.
				if (album.count > 0) {
					// Rows are square, and the cell size comes from the same dimension for width
					// and height.
					int cellSize = context.getResources().getDimensionPixelSize(R.dimen.albums_item_small_picture_size);
					ItemAdapter adapter = new ItemAdapter(context, pictureLoader, album, onItemClickListener, this.accessToken, cellSize, cellSize);
					adapters.add(adapter);
				}
			}
			notifyDataSetChanged();
		} else {
			// Without a token, no rows are added and a debug assertion fails.
			AssertDebug.fail();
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
		return adapters.get(position).getAlbum();
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when rows are cleared or replaced.
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}

	public interface OnItemClickListener {
		void onItemClick(FacebookAlbum album);
	}
}
