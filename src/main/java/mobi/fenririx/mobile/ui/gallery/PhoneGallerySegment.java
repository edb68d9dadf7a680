/*
 * Shows the phone's photo gallery in a ListView, either as a flat list or as a grid wrapped in a
 * timeline. The mode comes from the constructor, or from the segment's shared preferences when it
 * is -1. When the view is created, the segment registers a MediaStore observer, applies the scroll
 * listener and top padding set earlier, picks the adapter, and restores the list position. Later
 * media changes make the current adapter reload its items.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.grid.GalleryAdapter;
import mobi.fenririx.mobile.ui.gallery.grid.TimelineAdapter;

public class PhoneGallerySegment extends UiSegment implements TabCompatiblePage {
	private static final String SEGMENT_PREFERENCES_FILE_NAME = "ui.capture.panel";
	
	public static final int GALLERY_MODE_LIST = 0;
	public static final int GALLERY_MODE_GRID = 1;

    /**
     * -1 means the mode is read from preferences in onViewCreated.
     */
    private int mode = -1;

    private ListView list;

    /**
     * In grid mode this holds the inner GalleryAdapter, not the TimelineAdapter set on the list,
     * so updateLists reaches the adapter that owns the data.
     */
    protected BaseAdapter listAdapter;
    protected SelectModeAdapter selectModeAdapter;

    private OnItemClickListener onGalleryItemClickListener;
    private AbsListView.OnScrollListener onListScrollListener;
    private float contentPaddint;

    public PhoneGallerySegment(int mode) {
        this.mode = mode;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when the view was never created.
		if (list!=null) {
		    saveListPosition(list, outState);
		}
	}

	/**
	 * This setter, setOnListScrollListener and setContentTopPadding only store values that
	 * onViewCreated reads, so they must be called before the view is created to take effect.
	 */
	public void setOnGalleryItemClickListener(OnItemClickListener onGalleryItemClickListener) {
		this.onGalleryItemClickListener = onGalleryItemClickListener;
	}

    @Override
    public void setOnListScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onListScrollListener = onScrollListener;
    }

    @Override
    public void setContentTopPadding(float paddingDips) {
        this.contentPaddint = paddingDips;
    }

	@Override
	public void onPageSelected() {
	}

    @Override
    public View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
        return layoutInflater.inflate(R.layout.gallery_segment, null);
    }

    @Override
    public void onViewCreated(Context context, View view) {
		// Descendant URIs are included, so a change to a single image also triggers a reload.
		context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, galleryContentObserver);

        list = (ListView)getView().findViewById(R.id.listView);
        list.setOnScrollListener(onListScrollListener);
        // Only the top padding changes; the stored dips are converted to pixels.
        list.setPadding(list.getPaddingLeft(), Ui.toPixels(context, contentPaddint), list.getPaddingRight(), list.getPaddingBottom());

        final SharedPreferences preferences = getActivity().getSharedPreferences(SEGMENT_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // Only the upper bound is clamped: a stored value above grid becomes grid, while a
        // negative stored value reaches the default branch of onModeChanged.
        if (mode==-1) {
	        // detect mode
	        mode = preferences.getInt(VIEW_MODE, GALLERY_MODE_GRID);
	        if (mode>GALLERY_MODE_GRID) {
	            mode = GALLERY_MODE_GRID;
	        }
        }

        onModeChanged();

        // The position is restored from the activity's launch extras, not from the state written
        // in onSaveInstanceState.
        restoreListPosition(list, getActivity().getIntent().getExtras());
    }
    
    @Override
    public void onDestroy() {
    	// Undoes the registration made in onViewCreated.
    	getActivity().getContentResolver().unregisterContentObserver(galleryContentObserver);
	}

	private static final String VIEW_MODE = "view_mode";

	@SuppressWarnings("unused")
    private void onModeChanged() {
        switch (mode) {
            case GALLERY_MODE_LIST: {
                ListAdapter adapter = new ListAdapter(getActivity(), onGalleryItemClickListener);
                list.setAdapter(adapter);

                listAdapter = adapter;
                selectModeAdapter = adapter;
            } break;
            case GALLERY_MODE_GRID: {
                // The grid adapter is wrapped by a TimelineAdapter, and it is the wrapper that the
                // ListView shows.
                GalleryAdapter adapter = new GalleryAdapter(getActivity(), onGalleryItemClickListener);

                TimelineAdapter timelineAdapter = new TimelineAdapter(getActivity());
                timelineAdapter.setSourceAdapter(adapter);

                list.setAdapter(timelineAdapter);

                listAdapter = adapter;
                selectModeAdapter = adapter;
            } break;
            default: {
                AssertDebug.fail();
            }
        }
    }
	
    /**
     * The Handler is created while the segment is being constructed, so change callbacks arrive on
     * that thread's looper.
     */
    private final ContentObserver galleryContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity()==null || getView()==null) {
				// View is not created
				return;
			}
			
			updateLists();
		}
    };
    
    private void updateLists() {
    	// Reloads whichever adapter onModeChanged chose; an adapter of any other type is left as
    	// it is.
    	if (listAdapter instanceof GalleryAdapter) {
    		GalleryAdapter castedAdapter = (GalleryAdapter)listAdapter;
    		castedAdapter.updateAdapters();
    	} else if (listAdapter instanceof ListAdapter) {
    		ListAdapter castedAdapter = (ListAdapter)listAdapter;
    		castedAdapter.updateAdapters();
    	}
    }
}
