/*
 * A ListItemAdapter that puts one shared click listener on each view attached to it and reports
 * the tap, with this item, to its OnItemClickListener.
 */
package mobi.fenririx.mobile.ui.common.list;

import android.view.View;

/**
 * A list item that reports taps on its views to one listener.
 */
public abstract class ListItemClickListeningAdapter extends ListItemAdapter {

	public interface OnItemClickListener {
		void onItemClick(ListItemAdapter item);
	}

	private OnItemClickListener onItemClickListener;

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onViewClick();
		}
	};

	public void setOnClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * With no listener set, the tap is ignored.
	 */
	protected void onViewClick() {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(this);
		}
	}

	@Override
	protected void onViewAttached(View view) {
		// Set on each attach, because a recycled view may still carry the listener of the item it
		// showed before.
		view.setOnClickListener(onClickListener);
	}
}
