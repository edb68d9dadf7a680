/*
 * Shows the user's albums in a pull-to-refresh list, or a login holder when there is no current
 * access token or the token lacks the user_photos permission. onViewCreated wires the views,
 * builds the ListAdapter and AlbumsLoader and starts the first load. Pull-to-refresh reloads from
 * page one through refreshUserData, and scrolling near the end asks the loader for the next page.
 * Each page arrives in onAlbumsLoadedListener, which replaces or appends rows and sets the empty
 * text and progress. Two message handlers react to session and auth changes by toggling visibility
 * and, on login, resetting the adapter and reloading.
 */
package mobi.fenririx.mobile.ui.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.shamanland.fab.FloatingActionButton;
import com.shamanland.fab.ShowHideOnScroll;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;
import mobi.fenririx.mobile.ui.social.facebook.gridview.FacebookPhotosActivity;

public class FacebookAlbumsSegment extends UiSegment implements TabCompatiblePage {
	private View content;
	private View loginViewHover;
	/**
	 * In dips. It is converted to pixels and applied as the list's top padding only in
	 * onViewCreated, so it must be set before the view is created.
	 */
	private float contentPadding;
	private PullToRefreshListView listView;
	private ListAdapter listAdapter;
	private AlbumsLoader albumsLoader;
	private TextView listEmptyText;
	private View progress;
	/**
	 * Receives every scroll event after the segment's own paging check has run.
	 */
	private AbsListView.OnScrollListener onListScrollListenerExternal;
	private View.OnClickListener onLogInClickListener;

	private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler
			= new Handler<FacebookSessionStatusBroadcast>(FacebookSessionStatusBroadcast.class) {
		@Override
		protected void handle(FacebookSessionStatusBroadcast message) {
			onFacebookLogInStatusChanged();
		}
	};

	private final AlbumsLoader.OnAlbumsLoadedListener onAlbumsLoadedListener
			= new AlbumsLoader.OnAlbumsLoadedListener() {
		@Override
		public void onPageLoaded(List<FacebookAlbum> albums, Throwable exception) {
			// Only a successful pull-to-refresh replaces the old rows; paging results append, and
			// a failed refresh keeps the albums already shown.
			if (listView.isRefreshing() && exception == null) {
				listAdapter.clear();
			}
			
			// Called on every outcome so the refresh indicator always stops.
			listView.onRefreshComplete();

			if (exception == null) {
				listAdapter.addData(albums);

				// The count is checked after appending. An empty first page shows the "no albums"
				// text, while an empty later page leaves the existing rows in view.
				if (listAdapter.getCount() == 0) {
					listEmptyText.setVisibility(View.VISIBLE);
					listEmptyText.setText(R.string.profile_noAlbumsFound);
				} else {
					listEmptyText.setVisibility(View.GONE);
				}
			} else {
				// The error text appears only when nothing is listed; otherwise the earlier rows
				// stay visible without a message.
				if (listAdapter.getCount() == 0) {
					listEmptyText.setVisibility(View.VISIBLE);
					listEmptyText.setText(R.string.profile_couldntLoadAlbums);
				} else {
					listEmptyText.setVisibility(View.GONE);
				}
			}
			
			// Progress is hidden after any page result, success or failure.
			progress.setVisibility(View.GONE);
		}
	};

	private ListAdapter.OnItemClickListener onItemClickListener
			= new ListAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(FacebookAlbum album) {
			FlurryAgent.logEvent("SN album");
			launchPhotosActivity(album);
		}
	};
	
	private final Handler<StateChanged> authStateChangedhandler
			= new Handler<StateChanged>(StateChanged.class) {
		@Override
		protected void handle(StateChanged message) {
			// The handler can run while the segment has no activity; the message is then ignored.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			
			onLogInChanged();
			
			// A login in progress drops the old rows so albums from a previous account are not
			// shown.
			if (message.isLoggingIn) {
				if (listAdapter != null) {
					listAdapter.clear();
				}
			}

			if (message.isLoggedIn) {
				onFacebookLogInStatusChanged();

				// listAdapter is null until onViewCreated has run. The rows are cleared and the
				// new token is set so that cover URLs use it, then progress is shown and paging
				// restarts from the first page.
				if (listAdapter != null) {
					listAdapter.clear();
					listAdapter.setAccessToken(AccessToken.getCurrentAccessToken());
					progress.setVisibility(View.VISIBLE);
					refreshUserData();
				}
			} else {
				onFacebookLogInStatusChanged();
			}
		}
	};
	
	/**
	 * Needs an attached activity; it is first called from onViewCreated.
	 */
	protected HttpClient getHttpClient() {
    	return AppImpl.from(getActivity()).httpClient();
    }
    
    protected void launchPhotosActivity(FacebookAlbum album) {
    	Intent intent = new Intent(getActivity(), FacebookPhotosActivity.class);
    	// The album is passed under the key "album" for FacebookPhotosActivity to read.
    	intent.putExtra("album", album);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }
    
    protected Auth getAuth() {
    	return AppImpl.from(getActivity()).auth();
    }

    public void setOnLogInClickListener(View.OnClickListener onClickListener) {
		onLogInClickListener = onClickListener;
	}

    @Override
	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		this.onListScrollListenerExternal = onListScrollListener;
	}

	@Override
	public void setContentTopPadding(float paddingDips) {
		this.contentPadding = paddingDips;
	}
	
	@Override
	public void onPageSelected() {
	}
	
	@Override
	protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.facebook_albums_segment, null);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		View loginView = view.findViewById(R.id.login_button);
		loginViewHover = view.findViewById(R.id.login_button_holder);
		View followView = view.findViewById(R.id.follow_button);
		followView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFollowPage();
			}
		});

		// The listener is read only here, so calling setOnLogInClickListener after the view exists
		// does not change the button.
		loginView.setOnClickListener(onLogInClickListener);
		content = view.findViewById(R.id.content);
    	listView = (PullToRefreshListView) view.findViewById(R.id.albums_list);

		FloatingActionButton fab =(FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFollowPage();
			}
		});
		listView.setOnTouchListener(new ShowHideOnScroll(fab));
    	listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshUserData();
			}
		});
    	listAdapter = new ListAdapter(context, onItemClickListener);
		// Only the top padding is replaced; the other sides keep their layout values.
		listView.setPadding(listView.getPaddingLeft(), Ui.toPixels(context, contentPadding),
				listView.getPaddingRight(), listView.getPaddingBottom());
		// The token may be null here. setAccessToken then ignores it, and addData adds no rows
		// until a token is set.
		listAdapter.setAccessToken(AccessToken.getCurrentAccessToken());
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(onListScrollListener);
		progress = view.findViewById(R.id.progress);
		listEmptyText = (TextView)view.findViewById(R.id.listEmptyText);

		// The loader is bound to its listener before the first refresh, so the first page is not
		// missed.
		albumsLoader = new AlbumsLoader(getHttpClient());
		albumsLoader.setOnAlbumsLoadedListener(onAlbumsLoadedListener);
		
		progress.setVisibility(View.VISIBLE);

		// If there is no current token, update returns without a request. In that case
		// onLogInChanged below may hide the progress again.
		refreshUserData();
		
		onFacebookLogInStatusChanged();
		onLogInChanged();
	}
	
	/**
	 * Shows progress while the app's auth is logging in and makes it invisible when there is no
	 * non-phantom login. When the user is logged in, progress is left as it is.
	 */
	private void onLogInChanged() {
		if (getActivity() == null || content == null) {
			return;
		}
		
		if (getAuth().isLoggingIn()) {
			progress.setVisibility(View.VISIBLE);
		} else if (!getAuth().isLoggedInNotPhantom()) {
			progress.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns false at the first requested permission missing from the token's granted set; at
	 * present only user_photos is requested.
	 */
	private boolean enoughPermissions(AccessToken accessToken) {
		Set<String> grantedPermissions = accessToken.getPermissions();

		List<String> requestedPermissions = Collections.singletonList("user_photos");
		for(String permission : requestedPermissions) {
			if (!grantedPermissions.contains(permission)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Before the view exists, content is null and this returns without effect.
	 */
	private void onFacebookLogInStatusChanged() {
		if (getActivity() == null || content == null) {
			return;
		}
		
		// The token must be present and must hold every requested permission for the list to show.
		// Otherwise the login holder replaces the content.
		if (AccessToken.getCurrentAccessToken() != null && enoughPermissions(AccessToken.getCurrentAccessToken())) {
			content.setVisibility(View.VISIBLE);
			listEmptyText.setVisibility(View.GONE);
			this.loginViewHover.setVisibility(View.GONE);
		} else {
			content.setVisibility(View.GONE);
    		this.loginViewHover.setVisibility(View.VISIBLE);
		}
	}

	private void refreshUserData() {
		albumsLoader.update(AccessToken.getCurrentAccessToken());
	}
	
	/**
	 * albumsLoader is null until onViewCreated, so scroll events that arrive earlier are ignored.
	 */
	private void onScrolledToBottom() {
		if (albumsLoader != null) {
			albumsLoader.requestNextPage();
		}
	}

	/**
	 * The page URL is opened in the Facebook app when its package is installed. The link form
	 * depends on whether the app's versionCode is at or above a fixed value. A
	 * NameNotFoundException means the package is absent, and the plain web URL is opened instead.
	 */
	private void openFollowPage() {
		String FACEBOOK_URL = "https://www.facebook.com/examplepage";
		try {
			int versionCode = getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) {
				Uri uri = Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_URL);
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				// open the Facebook app using facebooks protocol:
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://page/100000000000000")));
			}
		} catch (PackageManager.NameNotFoundException e) {
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(FACEBOOK_URL)));
		}
	}

	private final AbsListView.OnScrollListener onListScrollListener
			= new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onListScrollListenerExternal != null) {
				onListScrollListenerExternal.onScrollStateChanged(view, scrollState);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires when the last item is visible. For example, first 8 plus 5 visible reaches a
			// total of 13 and triggers. It fires on every scroll callback at the bottom, and the
			// loader's in-flight guard drops the repeats. Layouts with one or no visible item are
			// skipped.
			if (visibleItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
				onScrolledToBottom();
			}
			
			if (onListScrollListenerExternal != null) {
				onListScrollListenerExternal.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};
}
