/*
 * Hosts a list whose adapter chain is built in onViewCreated: a source adapter, which is the
 * default PhotoGridListAdapter unless one was supplied, wrapped by a three-column or showcase
 * decorator, wrapped by a LoadMoreAdapter. The DataSource reports loads through loadCallback,
 * which replaces items on UPDATE, appends them on LOAD_MORE and hides the progress views. It
 * reports single changes through dataChangedCallback. Scrolling to the end requests more using the
 * last item's payload, and cell clicks reach the external listener with the item payload.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.LoadMoreAdapter;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.showcase.ShowcaseAdapter;

/**
 * Generic ListView fragment with some cards:
 * - data in list is loaded by DataSource and adapter can be either given by user or created.
 * - structure of ListView adapter can be either three columns or a showcase
 * - event handling of loading data
 *
 */
public class PhotoGridSegment extends UiSegment {
	public enum DecoratorAdapterType {
		THREE_COLUMNS,
		SHOWCASE
	}

	public interface OnItemClickListener {
		void onItemClick(Object data, PhotoGridSegment segment);
	}

	private final DataSource dataSource;
	/**
	 * If the caller sets this, adapterDataInterface must be set too, since only the default path
	 * in onViewCreated assigns it.
	 */
	private BaseAdapter listAdapter;

	private AdapterDataInterface adapterDataInterface;

	private LoadMoreAdapter loadMoreAdapter;
	private View progress;
	private OnItemClickListener onItemClickListener;
	private AbsListView.OnScrollListener onListScrollListenerExternal;
	private final AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (onListScrollListenerExternal != null) {
				onListScrollListenerExternal.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			// Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 give 15 >=
			// 15, so more is requested; with a total of 16 nothing happens.
			if (visibleItemCount > 1) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					onScrolledToBottom();
				}
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onListScrollListenerExternal != null) {
				onListScrollListenerExternal.onScrollStateChanged(view, scrollState);
			}
		}
	};
	private DecoratorAdapterType decoratorAdapterType = DecoratorAdapterType.THREE_COLUMNS;

	private DataSource.LoadCallback loadCallback = new DataSource.LoadCallback() {
		@Override
		public void onLoadComplete(DataSource.LoadType type, List<ListItem> data, Throwable throwable) {
			// Relies on loadMoreAdapter and progress, which exist only after onViewCreated, so
			// loads must complete after the view is created.
			loadMoreAdapter.setShowLoadMoreProgress(false);
			if (throwable != null) {
				// On failure the error is logged and the items stay unchanged, but both progress
				// indicators are still hidden.
				Log.e(throwable);
			} else {
				switch (type) {
				case UPDATE:
					adapterDataInterface.setData(data);
					break;
				case LOAD_MORE:
					adapterDataInterface.addData(data);
					break;
				}
			}
			progress.clearAnimation();
			progress.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Receives clicks from every cell and passes on the payload that cell holds; clicks are
	 * dropped while no listener is set.
	 */
	private final ItemAdapter.OnViewClickListener onItemClickListenerProxy = new ItemAdapter.OnViewClickListener() {
		@Override
		public void onClick(ItemAdapter p_itemAdapter) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(p_itemAdapter.getData(), PhotoGridSegment.this);
			}
		}
	};

	private DataSource.DataChangedCallback dataChangedCallback = new DataSource.DataChangedCallback() {
		@Override
		public void onSingleItemChanged(int index, ListItem newItem) {
			adapterDataInterface.onSingleItemChanged(index, newItem);
		}
	};

	public PhotoGridSegment(DataSource dataSource) {
		this.dataSource = dataSource;
		dataSource.setOnLoadCompleteCallback(loadCallback);
		dataSource.setOnDataChangedCallback(dataChangedCallback);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		this.onListScrollListenerExternal = onListScrollListener;
	}

	public void setDecoratorAdapterType(DecoratorAdapterType decoratorAdapterType) {
		if (decoratorAdapterType == null) {
			throw new IllegalArgumentException();
		}
		// The decorator is chosen only in onViewCreated, so a type change after the view exists
		// would have no effect and is rejected.
		if (getView() != null) {
			throw new IllegalStateException();
		}
		this.decoratorAdapterType = decoratorAdapterType;
	}

	/**
	 * If you want to pass your own adapter instead of default one.
	 * @param listAdapter - must be compatible with PhotoGridSegment
	 */
	public void setListAdapter(BaseAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	/**
	 * Your adapter must implement this interface in order to provide data manipulation methods.
	 */
	public void setAdapterDataInterface(AdapterDataInterface adapterDataInterface) {
		this.adapterDataInterface = adapterDataInterface;
	}

	/**
	 * Gets all items held by the adapter
	 */
	public List<ListItem> getListItems() {
		return adapterDataInterface.getItems();
	}

	@Override
	protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
		return layoutInflater.inflate(R.layout.photo_grid_segment, null);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		ListView list = (ListView) view.findViewById(R.id.list);

		// Without a caller-supplied adapter, the default one serves as both list adapter and data
		// interface, with clicks routed through onItemClickListenerProxy.
		if (listAdapter == null) {
			PhotoGridListAdapter newListAdapter = new PhotoGridListAdapter(context, onItemClickListenerProxy);
			listAdapter = newListAdapter;
			adapterDataInterface = newListAdapter;
		}

		BaseAdapter decoratorAdapter;
		switch (decoratorAdapterType) {
		case SHOWCASE:
			ShowcaseAdapter showCaseAdapter = new ShowcaseAdapter(context);
			showCaseAdapter.setSourceAdapter(listAdapter);
			decoratorAdapter = showCaseAdapter;
			break;
		case THREE_COLUMNS:
			ThreeColumnsAdapter threeColumnAdapter = new ThreeColumnsAdapter(context);
			threeColumnAdapter.setSourceAdapter(listAdapter);
			decoratorAdapter = threeColumnAdapter;
			break;
		default:
			throw new IllegalStateException();
		}
		loadMoreAdapter = new LoadMoreAdapter(getActivity(), decoratorAdapter);

		list.setAdapter(loadMoreAdapter);
		list.setOnScrollListener(onListScrollListener);
		progress = view.findViewById(R.id.progress);
		// Progress fades in from the start; doUpdate makes it visible only when the list is empty,
		// and loadCallback hides it again.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anti_blink_progress_fade_in);
		animation.setDuration(300);
		progress.startAnimation(animation);

		doUpdate();
	}

	private void doUpdate() {
		// A load already running is not restarted. Example: on a fresh adapter getCount is 0, so
		// the progress view is shown until the load completes.
		if (!dataSource.isLoading()) {
			dataSource.doUpdate();
			if (listAdapter.getCount() <= 0) {
				progress.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onScrolledToBottom() {
		// Nothing is requested once the source reports the bottom or while a load runs, so
		// repeated scroll events near the end start only one request at a time.
		if (!dataSource.isBottomReached() && !dataSource.isLoading()) {
			// getItem on the source adapter yields the last item's payload, which is what loadMore
			// receives.
			Object data = listAdapter.getItem(listAdapter.getCount() - 1);
			dataSource.loadMore(data);
			loadMoreAdapter.setShowLoadMoreProgress(true);
		}
	}
}
