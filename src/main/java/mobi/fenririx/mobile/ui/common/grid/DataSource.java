package mobi.fenririx.mobile.ui.common.grid;

import java.util.List;

/**
 * Loads the items of a PhotoGridSegment page by page and reports the results through callbacks.
 */
public interface DataSource {
	enum LoadType {
		UPDATE,
		LOAD_MORE
	}

	interface LoadCallback {
		/**
		 * type tells whether the result answers doUpdate or loadMore.
		 */
		void onLoadComplete(LoadType type, List<ListItem> data, Throwable throwable);
	}

	interface DataChangedCallback {
		/**
		 * Reports a replacement for the item at index.
		 */
		void onSingleItemChanged(int index, ListItem newItem);
	}

	void setOnLoadCompleteCallback(LoadCallback callback);

	void setOnDataChangedCallback(DataChangedCallback callback);

	boolean isLoading();

	boolean isBottomReached();

	/**
	 * Reloads from the first page; the result comes as UPDATE.
	 */
	void doUpdate();

	/**
	 * Loads the page after the item whose data is given; the result comes as LOAD_MORE.
	 */
	void loadMore(Object lastItemData);
}
