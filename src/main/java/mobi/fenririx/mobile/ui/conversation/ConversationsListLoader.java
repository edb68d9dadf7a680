/*
 * Pages through the conversation list with at most one LoadConversationListTask running at a time.
 * reloadFeedPage fetches the first page and requestNextPage fetches the URL the previous result
 * produced; while a task runs, either call is ignored, not queued. Each of the two callbacks
 * clears the running task, stores the next page URL and forwards the list to the listener: reload
 * results go to conversationsListReloaded and page results to conversationsListLoaded. A failure
 * or a missing result nulls the next page URL, which stops paging until the next reload, and hands
 * the listener null instead of a list.
 */
package mobi.fenririx.mobile.ui.conversation;

import android.content.Context;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;

public class ConversationsListLoader {
	private LoadConversationListTask loadConversationsListTask;
	/**
	 * Null before the first load, after an empty page and after any failure; hasNextPage and
	 * requestNextPage both depend on it.
	 */
	private String nextPageUrl;
	private Context context;
	private final OnConversationsListLoaded onConversationsListListener;

	public ConversationsListLoader(Context context, OnConversationsListLoaded listener) {
		this.context = context;
		this.onConversationsListListener = listener;
	}

	public interface OnConversationsListLoaded {
		void conversationsListLoaded(List<BCConversation> conversationsList);
		void conversationsListReloaded(List<BCConversation> conversationsList);
	}

	/**
	 * Dropping the reference makes isLoading false at once, so a new load can start right after;
	 * nextPageUrl is left as it was.
	 */
	public void cancel() {
		if (loadConversationsListTask != null) {
			loadConversationsListTask.abandon();
			loadConversationsListTask = null;
		}
	}
	
	public void reloadFeedPage() {
		String reloadPageUrl = "https://api.example/api/v4/conversations";
		// A next-page load that is still running also blocks a reload, so callers wanting a fresh
		// first page must cancel first.
		if (loadConversationsListTask == null && reloadPageUrl != null) {
			loadConversationsListTask = new LoadConversationListTask(context, reloadPageUrl);
			loadConversationsListTask.execute(reloadPhotoFeedTaskController);
		}
	}

	public void requestNextPage() {
		if (loadConversationsListTask == null && nextPageUrl != null) {
			loadConversationsListTask = new LoadConversationListTask(context, nextPageUrl);
			loadConversationsListTask.execute(loadPhotoFeedTaskController);
		}
	}
	
	public boolean hasNextPage(){
		return (nextPageUrl != null);
	}
	
	public boolean isLoading(){
		return (loadConversationsListTask != null);
	}

	private enum UpdateType {
		RELOAD_PAGE, LOAD_NEXT_PAGE,
	}

	/**
	 * Clears the running task and sets the next page first, so the listener may start another
	 * load from inside its callback.
	 */
	private final CallbackAsyncTask.Callback<LoadConversationListTask.Result> loadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadConversationListTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadConversationListTask.Result> task, LoadConversationListTask.Result result, Throwable exception) {
			loadConversationsListTask = null;
			if (exception == null) {
				if (result != null) {
					nextPageUrl = result.nextPageUrl;
					notifyListener(UpdateType.LOAD_NEXT_PAGE, result.conversationsList);
				} else {
					nextPageUrl = null;
					notifyListener(UpdateType.LOAD_NEXT_PAGE, null);
				}
			} else {
				Log.e(exception);
				nextPageUrl = null;
				notifyListener(UpdateType.LOAD_NEXT_PAGE, null);
			}
		}
	};
	
	/**
	 * Mirrors the next-page callback but reports through conversationsListReloaded, so the
	 * listener can replace its data instead of appending.
	 */
	private final CallbackAsyncTask.Callback<LoadConversationListTask.Result> reloadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadConversationListTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadConversationListTask.Result> task, LoadConversationListTask.Result result, Throwable exception) {
			loadConversationsListTask = null;
			if (exception == null) {
				if (result != null) {
					nextPageUrl = result.nextPageUrl;
					notifyListener(UpdateType.RELOAD_PAGE, result.conversationsList);
				} else {
					nextPageUrl = null;
					notifyListener(UpdateType.RELOAD_PAGE, null);
				}
			} else {
				Log.e(exception);
				nextPageUrl = null;
				notifyListener(UpdateType.RELOAD_PAGE, null);
			}
		}
	};

	/**
	 * Without a listener results are dropped, though the callbacks have already updated the task
	 * and page state.
	 */
	private void notifyListener(UpdateType updateType, List<BCConversation> feed) {
		if (onConversationsListListener != null) {
			switch (updateType) {
			case RELOAD_PAGE:
				onConversationsListListener.conversationsListReloaded(feed);
				break;
			case LOAD_NEXT_PAGE:
				onConversationsListListener.conversationsListLoaded(feed);
				break;
			}
		}
	}
}
