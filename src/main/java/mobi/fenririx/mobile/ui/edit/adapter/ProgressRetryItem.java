/*
 * Trailing selector row that shows a progress spinner while the decorations sync service reports
 * that it is running, and a retry button otherwise. The binder is set from outside, and each set
 * redraws the row. Without a binder the row counts as not running and offers retry.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.view.View;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.ui.common.list.ListItemClickListeningAdapter;

/**
 * Trailing row of the selector: a spinner while the decorations sync runs, otherwise a retry
 * button.
 */
public class ProgressRetryItem extends ListItemClickListeningAdapter {
	private DecorationsSyncService.Binder decorationsSyncServiceBinder;

	public ProgressRetryItem() {
	}

	public void setDecorationsSyncServiceBinder(DecorationsSyncService.Binder decorationsSyncServiceBinder) {
		this.decorationsSyncServiceBinder = decorationsSyncServiceBinder;
		updateViews();
	}

	@Override
	protected void onViewUpdate(View convertView) {
		// Checked only when the row is drawn, so a change in the service's state shows only after
		// updateViews runs again.
		boolean running = decorationsSyncServiceBinder != null && decorationsSyncServiceBinder.isRunning();
		// GONE on the hidden view lets the visible one take the row's space.
		convertView.findViewById(R.id.progress).setVisibility(running ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.retry).setVisibility(running ? View.GONE : View.VISIBLE);
	}
}
