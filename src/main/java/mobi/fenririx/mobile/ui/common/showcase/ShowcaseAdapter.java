/*
 * Regroups the items of a source adapter into list rows: row 0 is a ShowcaseView holding the first
 * three item views, and each later row is a LineView holding the next three. Item views come from
 * the source's getView with the slot's previous view as convertView, so recycling works inside
 * rows as well as between them. Changes reported by the source are forwarded as this adapter's own
 * change notification.
 */
package mobi.fenririx.mobile.ui.common.showcase;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.fenririx.common.AssertDebug;

public class ShowcaseAdapter extends BaseAdapter {
	private final Context context;
	private BaseAdapter source;
	private int bottomLineExtraPadding;

	public ShowcaseAdapter(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Moves the observer from the old source to the new one, then announces the change so the list
	 * re-reads the count.
	 */
	public void setSourceAdapter(BaseAdapter source) {
		if (this.source != null) {
			this.source.unregisterDataSetObserver(dataSetObserver);
		}

		this.source = source;

		source.registerDataSetObserver(dataSetObserver);

		onDataSetChanged();
	}

	/**
	 * Only lines created after this call get the value; recycled lines keep the one they were
	 * built with.
	 */
	public void setBottomLineExtraPadding(int bottomLineExtraPadding) {
		this.bottomLineExtraPadding = bottomLineExtraPadding;
	}

	@Override
	public int getViewTypeCount() {
		// Showcase and line rows need separate recycling pools, since getView casts convertView to
		// the type that position needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return SHOWCASE;
		} else {
			return LINE;
		}
	}

	@Override
	public int getCount() {
		if (source != null) {
			int sourceCount = source.getCount();

			if (sourceCount <= 0) {
				return 0;
			}

			if (sourceCount <= VIEWS_IN_SHOWCASE) {
				return 1;
			} else {
				// ceil((sourceCount - VIEWS_IN_SHOWCASE) /
				// VIEWS_IN_LINE) + 1
				// which is equal to:
				// floor((sourceCount - VIEWS_IN_SHOWCASE - 1) /
				// VIEWS_IN_LINE) + 1 + 1

				// sourceCount is > VIEWS_IN_SHOWCASE here
				int extraViewsCount = sourceCount - VIEWS_IN_SHOWCASE;
				// For 10 items: 7 extra, (7 - 1) / 3 + 1 + 1 = 4 rows, a showcase and lines of 3,
				// 3 and 1 items.
				return (extraViewsCount - 1) / VIEWS_IN_LINE + 1 + 1;
			}
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Not used
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;

		switch (getItemViewType(position)) {
		case LINE:
			result = getLine(position, convertView);
			break;

		case SHOWCASE:
			result = getShowcase(convertView);
			break;

		default:
			AssertDebug.fail();
			result = null;
			break;
		}

		return result;
	}

	private View getShowcase(View convertView) {
		ShowcaseView view;
		if (convertView == null) {
			view = new ShowcaseView(context, PADDING);
		} else {
			view = (ShowcaseView) convertView;
		}

		// With fewer than three items the remaining showcase slots are hidden.
		for (int i = 0; i < VIEWS_IN_SHOWCASE; i++) {
			View oldView = view.getContent(i);
			if (i < source.getCount()) {
				if (oldView != null) {
					oldView.setVisibility(View.VISIBLE);
				}
				// The slot's current view is offered for reuse; setContent leaves the slot alone
				// if the source returns that same view.
				View newView = source.getView(i, oldView, view);
				view.setContent(i, newView);
			} else if (oldView != null) {
				oldView.setVisibility(View.INVISIBLE);
			}
		}

		return view;

	}

	private View getLine(int position, View convertView) {
		LineView view;
		if (convertView == null) {
			view = new LineView(context, PADDING);
			view.setBottomLineExtraPadding(bottomLineExtraPadding);
		} else {
			view = (LineView) convertView;
		}

		// Set on every bind, since a recycled line may have been the last row before.
		view.layoutAsLastView(position == getCount() - 1);

		// Row 2 starts at (2 - 1) * 3 + 3 = item 6 and shows items 6 to 8.
		int start = /* 1 is for showcase view */(position - 1) * VIEWS_IN_LINE
				+ VIEWS_IN_SHOWCASE;

		// A partial last line hides the unused slots of the recycled view.
		for (int i = start; i < (start + VIEWS_IN_LINE); i++) {
			View oldView = view.getContent(i - start);
			if (i < source.getCount()) {
				if (oldView != null) {
					oldView.setVisibility(View.VISIBLE);
				}
				View newView = source.getView(i, oldView, view);
				view.setContent(i - start, newView);
			} else if (oldView != null) {
				oldView.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			onDataSetChanged();
		}
	};

	private void onDataSetChanged() {
		// A single view type is required because each slot's old view is handed back as
		// convertView for whatever item lands in that slot.
		if (source != null && source.getViewTypeCount() > 1) {
			throw new IllegalArgumentException(
					"Need implementation for source with multiple view types");
		}

		notifyDataSetChanged();
	}

	private static final int VIEWS_IN_SHOWCASE = 3;
	private static final int VIEWS_IN_LINE = 3;
	private static final int PADDING = 2;

	private static final int LINE = 0;
	private static final int SHOWCASE = 1;
}
