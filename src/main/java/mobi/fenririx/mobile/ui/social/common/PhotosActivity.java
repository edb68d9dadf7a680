/*
 * Base activity for a social photo grid that owns the layout, the back navigation and a loading
 * dialog, and routes grid events to overridable hooks. onCreate finds the views and wires the back
 * button and scroll listener, so subclasses must call setGridAdapter and the getters only after it
 * has run. Item taps, near-end scrolling and cancelling the dialog reach onPictureClick,
 * onScrolledToBottom and onSaveCardProgressDialogCancel, each of which does nothing unless
 * overridden.
 */
package mobi.fenririx.mobile.ui.social.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.dialogs.ProgressDialog;

public abstract class PhotosActivity extends BcamDefaultActivity {

	public static final String EXTRA_ALBUM = "album";

	protected static final int SAVE_CARD_PROGRESS_DIALOG_ID = 0;

	private View progress;
	private TextView title;
	private TextView listEmptyText;

	protected PullToRefreshGridView refreshLayout;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Dialog id 0 builds the app's own ProgressDialog, whose cancel is forwarded to
		// onSaveCardProgressDialogCancel; other ids get null.
		if (id == SAVE_CARD_PROGRESS_DIALOG_ID) {
			result = new ProgressDialog(this);
			((ProgressDialog) result)
					.setMessage(R.string.socialPhoto_loadingPhoto_dialog_message);
			((ProgressDialog) result).setOnCancelListener(onSaveCardProgressDialogCancelListener);
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition is set after super so the exit animation matches the one used by the
		// on-screen back button.
		overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_photos_activity);

		progress = findViewById(R.id.progress);
		title = (TextView) findViewById(R.id.title);
		listEmptyText = (TextView) findViewById(R.id.listEmptyText);

		refreshLayout = (PullToRefreshGridView) findViewById(R.id.gridview);
		// Pull-to-refresh is switched off; the grid is used only for its scrolling and adapter.
		refreshLayout.setEnabled(false);
		refreshLayout.setOnScrollListener(onGridViewScrollListener);

		findViewById(R.id.backButton).setOnClickListener(onBackButtonClickListener);
	}

	/**
	 * The adapter gets the click listener here, not the grid, because PhotosGridAdapter reports
	 * taps itself.
	 */
	protected void setGridAdapter(PhotosGridAdapter gridAdapter) {
		refreshLayout.setAdapter(gridAdapter);
		gridAdapter.setOnClickListener(onPictureClickListener);
	}

	protected void onPictureClick(AdapterView<?> parent, View view, int position, long id) {
		// Do nothing
	}

	protected void onScrolledToBottom() {
		// Do nothing
	}

	protected View getProgress() {
		return progress;
	}

	protected TextView getListEmptyText() {
		return listEmptyText;
	}

	protected void setTitle(String title) {
		this.title.setText(title);
	}

	protected void onSaveCardProgressDialogCancel() {
	}

	private final DialogInterface.OnCancelListener onSaveCardProgressDialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			onSaveCardProgressDialogCancel();
		}

	};

	private final AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// This fires when the last visible item is within two of the end, for example total
			// 30, first 20, visible 8 gives 28 >= 28. It runs on every scroll callback and also
			// with an empty grid (0 >= -2), so subclasses must ignore repeated calls while a load
			// is running.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
				onScrolledToBottom();
			}
		}
	};

	private final View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

	private AdapterView.OnItemClickListener onPictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PhotosActivity.this.onPictureClick(parent, view, position, id);
		}
	};

}
