package mobi.fenririx.mobile.ui.edit.adapter;

import mobi.fenririx.mobile.decorations.CardDecoration;

/**
 * Clicks in the edit screen's selector, reported by ScrollingSelectorAdapter.
 */
public interface OnItemClickListener {
	/**
	 * An unlocked decoration was clicked in the list of the given mode.
	 */
	void onDecorationItemClick(Mode mode, CardDecoration decoration);

	/**
	 * A group header was clicked; index is its position in the list, expanded its new state.
	 */
	void onGroupItemClick(int index, boolean expanded);

	/**
	 * The retry row of a failed decorations sync was clicked.
	 */
	void onRetryClick();
}
