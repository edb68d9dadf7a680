/*
 * Shows the user's conversations in a pull-to-refresh list and keeps it current. A
 * ConversationsListLoader supplies pages: its listener replaces the adapter data on a reload and
 * appends on a next-page load, and the scroll listener asks for the next page near the end of the
 * list. A segment state is recomputed after each load or auth change; it swaps the adapter and
 * pull mode. A retry layout appears when a failed load leaves the list empty. While resumed, a
 * broadcast receiver bumps unread counts or reloads on invitations, and message handlers drop
 * deleted conversations and react to sign-in changes.
 */
package mobi.fenririx.mobile.ui.conversation;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.conversation.conversations.ConversationListAdapter;
import mobi.fenririx.mobile.ui.conversation.gallery.PicturesGalleryActivity;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;

public class SentLinksActivity extends BcamDefaultActivity {

	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	
	/**
	 * segmentState starts at 0, which matches none of these, so the first updateSegmentState call
	 * always runs onSegmentStateChanged.
	 */
	private static final int SEGMENT_STATE_LOGGED_OUT = 1;
	private static final int SEGMENT_STATE_NO_CONVERSATION = 2;
	private static final int SEGMENT_STATE_HAS_CONVERSATIONS = 3;

	private int segmentState;
	private ConversationListAdapter listAdapter;
	private PullToRefreshListView pullToRefresh;
	private ListView list;
	private Auth auth;
	private boolean wasSuccessfullyUpdated;
	/**
	 * Set when the latest load returned null and cleared by a later success; with an empty adapter
	 * it shows the retry layout.
	 */
	private boolean wasNetworkProblems;
	private BroadcastReceiver receiver;
	private ConversationsListLoader conversationsListLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callbacks use views that are assigned further down, before doRefresh starts the
		// first load.
		conversationsListLoader = new ConversationsListLoader(this, new ConversationsListLoader.OnConversationsListLoaded() {
			@Override
			public void conversationsListLoaded(List<BCConversation> conversationsList) {
				feedLoadingProgress.setVisibility(View.GONE);
				pullToRefresh.onRefreshComplete();
				// Null means the load failed or had no result; existing rows stay and only the
				// failure flag is set.
				if (conversationsList != null) {
					listAdapter.addData(conversationsList);
					wasSuccessfullyUpdated = true;
					wasNetworkProblems = false;
				} else {
					wasNetworkProblems = true;
				}
				updateSegmentState();
				updateRetryVisibility();
			}
			@Override
			public void conversationsListReloaded(List<BCConversation> conversationsList) {
				feedLoadingProgress.setVisibility(View.GONE);
				pullToRefresh.onRefreshComplete();
				if (conversationsList != null) {
					listAdapter.setData(conversationsList);
					wasSuccessfullyUpdated = true;
					wasNetworkProblems = false;
				} else {
					wasNetworkProblems = true;
				}
				updateSegmentState();
				updateRetryVisibility();
			}
		});
		auth = AppImpl.from(this).auth();
		setContentView(R.layout.conversation_segment);

		final View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		pullToRefresh = (PullToRefreshListView) findViewById(R.id.feed_pullToRefresh);
		pullToRefresh.setOnRefreshListener(onPullToRefreshListener);
		list = pullToRefresh.getRefreshableView();
		list.setCacheColorHint(0);
		list.setDivider(null);
		list.setSelector(android.R.color.transparent);
		list.setScrollingCacheEnabled(false);

		listAdapter = new ConversationListAdapter(this);
		listAdapter.setOnItemClickListener(onListItemClickListener);

		feedLoadingProgress = findViewById(R.id.progressLayout);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only fully logged-in users page forward; phantom users get reloads of the first
				// page only.
				if (auth.isLoggedInNotPhantom()) {
					// Fires once the last visible row reaches the second-to-last item, e.g. rows
					// 10 to 19 visible of 21 gives 10 + 10 >= 20; the isLoading and hasNextPage
					// checks stop repeats while a page is in flight or after the last page.
					if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1 && !conversationsListLoader.isLoading() && conversationsListLoader.hasNextPage()) {
						conversationsListLoader.requestNextPage();
					}
				}
			}
		});

		setupConnectionLostLayout();

		updateSegmentState();
		doRefresh();
	}

	private final ConversationListAdapter.OnItemClickListener onListItemClickListener = new ConversationListAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BCConversation conversation) {
			if(conversation.cover != null){
				Intent intent = new Intent(SentLinksActivity.this, PicturesGalleryActivity.class);
				intent.putExtra("conversation_id", conversation.uid);
				Activities.startActivity(SentLinksActivity.this, intent);
			}
		}
	};
	
	@Override
	public void onResume() { 
		super.onResume();
		// A new receiver is registered on each resume and unregistered in onPause, so broadcasts
		// only touch the list while the activity is in the foreground.
		IntentFilter intentFilter = new IntentFilter("CONVERSATION_NOTIFICATION");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String receivedConversationId = intent.getStringExtra("CONVERSATION_ID");
				// A broadcast without a type counts one new message for the matching conversation;
				// an id not in the list is ignored, and other types besides invitations change
				// nothing but still toast.
				if(!intent.hasExtra(NOTIFICATION_TYPE)){
					int listSize = listAdapter.getCount();
					for(int i = 0; i < listSize; i++){
						BCConversation c = listAdapter.getItem(i);
						if(c.uid.equals(receivedConversationId)){
							c.newMessagesCount = c.newMessagesCount + 1;
							listAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				else if(intent.getStringExtra(NOTIFICATION_TYPE).equals("conversation_new_invitation")){
					doRefresh();
				}
				String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
				// A missing extra yields 0, so only broadcasts carrying an id cancel a
				// notification.
				Integer notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
				if(notificationId != 0){
					NotificationManager notifiactionManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					notifiactionManager.cancel(notificationId);
				}				
				Toast.makeText(SentLinksActivity.this, notificationMessage, Toast.LENGTH_SHORT).show();
			}
		};
		// The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private View connectionLostLayout;
	private View feedLoadingProgress;

	private final Handler<Conversations.Deleted> conversationDeletedHandler = new Handler<Conversations.Deleted>(Conversations.Deleted.class) {
		@Override
		protected void handle(Conversations.Deleted message) {
			listAdapter.removeConversation(message.conversationId);
		}
	};


	private final Handler<StateChanged> authStateChangedhandler = new Handler<StateChanged>(StateChanged.class) {
		@Override
		protected void handle(StateChanged message) {
			// Otherwise (signed out or phantom) any running load is cancelled and the refresh
			// indicator closed before the segment is recomputed.
			if (auth.isLoggedInNotPhantom()) {
				doRefresh();
			} else {
				conversationsListLoader.cancel();
				pullToRefresh.onRefreshComplete();
			}
			updateSegmentState();
		}
	};

	private void setupConnectionLostLayout() {
		connectionLostLayout = findViewById(R.id.connectionLostLayout);
		connectionLostLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isNetworkAvailable(getApplicationContext())) {
					AlertDialog dialog = new AlertDialog(SentLinksActivity.this);
					dialog.setMessage(R.string.connectionLost);
					dialog.setPositiveButton(R.string.dialog_openSettingsButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(intent);
							overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
							dialog.dismiss();
						}
					});
					dialog.setNegativeButton(R.string.dialog_cancelButton, null);
					dialog.show();
				} else {
					doRefresh();
				}
			}
		});
	}

	public void doRefresh() {
		// Signed-out users get no load and no retry layout; for others the progress overlay
		// appears only on an empty list, so existing rows stay visible during a refresh.
		if (!auth.isLoggedInNotPhantom() && !auth.isPhantomLoggedIn()) {
			connectionLostLayout.setVisibility(View.INVISIBLE);
		} else {
			if (listAdapter.getCount() < 1) {
				connectionLostLayout.setVisibility(View.INVISIBLE);
				feedLoadingProgress.setVisibility(View.VISIBLE);
			}
			// A running load makes this a no-op, which is why the pull-to-refresh listener cancels
			// before reloading.
			if (!conversationsListLoader.isLoading()) {
				conversationsListLoader.reloadFeedPage();
			}
		}
	}

	private void updateSegmentState() {
		final int newSegmentState;
		if (auth.isLoggedInNotPhantom() || auth.isPhantomLoggedIn()) {
			// An empty list counts as having conversations until a load succeeds, so a failed
			// first load keeps the list segment and its retry layout instead of the empty state.
			if (listAdapter.getCount() > 0 || !wasSuccessfullyUpdated) {
				newSegmentState = SEGMENT_STATE_HAS_CONVERSATIONS;
			} else {
				newSegmentState = SEGMENT_STATE_NO_CONVERSATION;
			}
		} else {
			newSegmentState = SEGMENT_STATE_LOGGED_OUT;
		}

		if (newSegmentState != segmentState) {
			segmentState = newSegmentState;
			onSegmentStateChanged();
		}
	}

	private void onSegmentStateChanged() {
		if (segmentState == SEGMENT_STATE_HAS_CONVERSATIONS) {
			pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			list.setAdapter(listAdapter);
		} else {
			feedLoadingProgress.setVisibility(View.GONE);
			// Phantom users keep pull-to-refresh outside the list segment so they can still
			// reload.
			if (!auth.isPhantomLoggedIn()) {
				pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
			} else {
				pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			list.setAdapter(null);
		}
	}

	private void updateRetryVisibility() {
		if (wasNetworkProblems && listAdapter.getCount() == 0) {
			connectionLostLayout.setVisibility(View.VISIBLE);
		} else {
			connectionLostLayout.setVisibility(View.INVISIBLE);
		}
	}

	private PullToRefreshBase.OnRefreshListener<ListView> onPullToRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Cancelling lets the reload start at once; doRefresh then only adjusts the overlays,
			// because its own reload is skipped while this one runs.
			if (conversationsListLoader.isLoading()) {
				conversationsListLoader.cancel();
			}
			conversationsListLoader.reloadFeedPage();
			doRefresh();
		}
	};
	
}
