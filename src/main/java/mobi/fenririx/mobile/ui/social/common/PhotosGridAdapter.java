/*
 * Lays out photo tiles in three square columns and binds each one through a per-position
 * ListItemAdapter supplied by the subclass. getView reuses recycled views, keeping an
 * AdapterSocket in each view's tag, so content is swapped by plugging a new adapter into it. Outer
 * edges get full padding and inner edges half, so neighboring halves add up to the same gap as the
 * border. Taps are reported to the listener set by setOnClickListener.
 */
package mobi.fenririx.mobile.ui.social.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.list.AdapterSocket;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

public abstract class PhotosGridAdapter extends BaseAdapter {

	private final LayoutInflater layoutInflater;

	protected AdapterView.OnItemClickListener onClickListener;

	private final int padding;
	private final int halfPadding;
	private final int itemSize;
	private static final int COLUMNS = 3;

	public PhotosGridAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);

		// Half of one dp, truncated: density 3 gives 1 and padding 2, while density 1 gives 0, so
		// there are no gaps.
		halfPadding = (int) (1f * context.getResources().getDisplayMetrics().density / 2f);
		padding = halfPadding * 2;

		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Each tile is a third of the screen width, for example 1080 / 3 = 360; any remainder
		// pixels go unused.
		itemSize = displayWidth / COLUMNS;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {

		final View view;
		AdapterSocket adapterSocket;
		if (convertView == null) {
			view = createView(layoutInflater);

			adapterSocket = new AdapterSocket(view);
			ViewTags.setTag(view, R.id.adapterSocket, adapterSocket);
		} else {
			view = convertView;
			// The tag is present because every view passed back to getView was created in the
			// branch above.
			adapterSocket = (AdapterSocket) ViewTags.getTag(view, R.id.adapterSocket);
		}

		// Rebound on every call so recycled views report their current position
		view.findViewById(R.id.shadow_content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.onItemClick((AdapterView<?>) parent, view, position, 0);
				}
			}
		});

		int paddingTop;
		// Only the first row gets full top padding.
		if (position >= 0 && position < COLUMNS) {
			paddingTop = padding;
		} else {
			paddingTop = halfPadding;
		}

		// Integer division gives the last row index, for example 7 items give 6 / 3 = 2, so only
		// position 6 is in it.
		int bottomRow = (getCount() - 1) / COLUMNS;
		int paddingBottom;
		if (position / COLUMNS == bottomRow) {
			paddingBottom = padding;
		} else {
			paddingBottom = halfPadding;
		}

		int paddingLeft;
		if (position % COLUMNS == 0) {
			paddingLeft = padding;
		} else {
			paddingLeft = halfPadding;
		}

		int paddingRight;
		if (position % COLUMNS == COLUMNS - 1) {
			paddingRight = padding;
		} else {
			paddingRight = halfPadding;
		} 

		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			// The view was inflated without a parent, so it may have no layout params yet.
			layoutParams = new AbsListView.LayoutParams(0, 0);
		}

		layoutParams.width = itemSize;

		// The && binds before the ||; first and last rows grow by halfPadding to make room for
		// their extra outer padding.
		if (position >= 0 && position < COLUMNS || position / COLUMNS == bottomRow) {
			layoutParams.height = itemSize + halfPadding;
		} else {
			layoutParams.height = itemSize;
		}

		view.setLayoutParams(layoutParams);

		ListItemAdapter adapter = getAdapter(position);
		// Plugging in the position's adapter rebinds a recycled tile's content.
		adapterSocket.plugAdapter(adapter);

		return view;
	}

	private View createView(LayoutInflater layoutInflater) {
		View result = layoutInflater.inflate(R.layout.social_photo_item, null);
		return result;
	}

	protected abstract ListItemAdapter getAdapter(int position);

	public void setOnClickListener(AdapterView.OnItemClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
