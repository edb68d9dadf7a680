/*
 * Page that shows the signed-in user's pictures in a three-column pull-to-refresh list, or a login
 * prompt when signed out. Login runs in the auth web activity, started from the host activity,
 * which must forward its result to processInstagramCallback. A token there logs in and loads
 * pictures. Pages come from a PicturesLoader whose listener fills the grid adapter.
 * Pull-to-refresh reloads, and scrolling near the end asks for the next page. Tapping a picture
 * either reports it to a selection listener or opens a full-screen viewer.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.shamanland.fab.FloatingActionButton;
import com.shamanland.fab.ShowHideOnScroll;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareUtils;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;

public class InstagramPicturesSegment extends UiSegment implements TabCompatiblePage
{
    private View content;
    private View progress;
    private TextView listEmptyText;
    private PullToRefreshListView refreshLayout;
    private GridViewAdapter adapter;
    private PicturesLoader picturesLoader;
    private View loginButtonHolder;
    private Instagram instagram;

    private final PicturesLoader.OnPhotosLoadedListener onPhotosLoadedListener = new PicturesLoader.OnPhotosLoadedListener()
    {
        @Override
        public void onPageLoaded(List<InstagramPicture> photos, Throwable exception)
        {
            // The grid is cleared only for a refresh that succeeded, so a failed refresh leaves
            // the old pictures on screen.
            if (refreshLayout.isRefreshing() && exception == null)
            {
                adapter.clear();
            }
            // The pull-to-refresh spinner is stopped on both success and failure.
            refreshLayout.onRefreshComplete();
            if (exception == null)
            {
                adapter.addData(photos);
                // After adding the page, an empty grid shows the no-photos text; otherwise the
                // text is hidden.
                if (adapter.getCount() == 0)
                {
                    listEmptyText.setVisibility(View.VISIBLE);
                    listEmptyText.setText(R.string.socialPictures_noPhotosFound);
                }
                else
                {
                    listEmptyText.setVisibility(View.GONE);
                }
            }
            else
            {
                // A load error shows a message only when the grid is empty; with pictures already
                // shown, nothing changes apart from the progress state.
                if (adapter.getCount() == 0)
                {
                    listEmptyText.setVisibility(View.VISIBLE);
                    listEmptyText.setText(R.string.socialPictures_couldntLoadPhotos);
                }
            }
            // Checked after handling the page, because the loader's loading flag decides whether
            // the indicator stays.
            updateProgress();
        }
    };

    /**
     * Reacts to login-state messages by re-running the same visibility and loading logic as a page
     * selection.
     */
    private final Handler<LoggedInChanged> loggedInChangedHandeler = new Handler<LoggedInChanged>(LoggedInChanged.class)
    {
        @Override
        protected void handle(LoggedInChanged message)
        {
            onLogInChanged();
        }
    };
    private ItemAdapter.OnItemClickListener onPictureClickListener = new ItemAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(InstagramPicture instagramPicture)
        {
            onPictureClick(instagramPicture);
        }
    };
    private boolean isInSelectMode;
    private OnItemSelectedListener onItemSelectedListener;
    private AbsListView.OnScrollListener onListScrollListener;
    /**
     * Top padding in dips. It is applied only in onViewCreated, so a value set after the view is
     * built does not change the current view.
     */
    private float contentPadding;
    /**
     * Defaults to 2000. processInstagramCallback accepts only results carrying this code, so
     * setRequestCode has to be called before the login button is tapped.
     */
    private int requestCode = 2000;
    private final View.OnClickListener mOnLoginClickListener = new View.OnClickListener()
    {@Override
    public void onClick(View v)
    {
        Intent intent = new Intent(getActivity(), InstagramAuthWebActivity.class);
        // Started on the activity rather than on this segment, so the result arrives in the
        // activity's onActivityResult, which must pass it on.
        getActivity().startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }
    };

    public interface OnItemSelectedListener
    {
        void onItemSelected(InstagramPicture picture);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Taken at attach time; onLogInChanged uses it, so that method relies on onAttach having
        // already run.
        instagram = Instagram.instance(activity);
    }

    public void setRequestCode(int requestCode)
    {
        this.requestCode = requestCode;
    }

    public void setSelectMode(boolean selectMode)
    {
        this.isInSelectMode = selectMode;
    }

    public void processInstagramCallback(int requestCode, int resultCode, Intent data)
    {
        // A cancelled login (result not OK) is ignored. An OK result with only an error extra is
        // logged and leaves the screen unchanged.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK)
        {
            String token = data.getStringExtra(InstagramAuthWebActivity.RESULT_EXTRA_TOKEN);
            String error = data.getStringExtra(InstagramAuthWebActivity.RESULT_EXTRA_ERROR);
            if (error != null)
            {
                Log.d(error);
            }
            if (token != null)
            {
                // Stores the token, then refreshes visibility and starts loading with that token.
                instagram.login(token);
                FlurryAgent.logEvent("Login to Instagram");
                onLogInChanged();
            }
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener)
    {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setOnListScrollListener(AbsListView.OnScrollListener onScrollListener)
    {
        this.onListScrollListener = onScrollListener;
    }

    @Override
    public void setContentTopPadding(float paddingDips)
    {
        contentPadding = paddingDips;
    }

    @Override
    public void onPageSelected()
    {
        // The login state is checked again each time this tab becomes the selected page.
        onLogInChanged();
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup parent)
    {
        return layoutInflater.inflate(R.layout.instagram_pictures_segment, null);
    }

    @Override
    protected void onViewCreated(Context context, View view)
    {
        View loginView = view.findViewById(R.id.login_button);
        loginView.setOnClickListener(mOnLoginClickListener);
        View followView = view.findViewById(R.id.follow_button);
        followView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openFollowPage();
            }
        });
        content = view.findViewById(R.id.content);
        progress = view.findViewById(R.id.progress);
        listEmptyText = (TextView) view.findViewById(R.id.listEmptyText);
        refreshLayout = (PullToRefreshListView)view.findViewById(R.id.listView);
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openFollowPage();
            }
        });
        // The floating button hides and shows according to touch scrolling on the list.
        refreshLayout.setOnTouchListener(new ShowHideOnScroll(fab));
        refreshLayout.setOnScrollListener(onGridViewScrollListener);
        // Converts the stored dips to pixels for the top padding only; the other sides keep their
        // layout values.
        refreshLayout.setPadding(refreshLayout.getPaddingLeft(), Ui.toPixels(context, contentPadding), refreshLayout.getPaddingRight(), refreshLayout.getPaddingBottom());
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // After a pull, the loader's callback sees isRefreshing and replaces the grid
                // instead of appending to it.
                picturesLoader.reload();
            }
        });
        loginButtonHolder = findViewById(R.id.login_button_holder);
        adapter = new GridViewAdapter(context, getHttpClient());
        adapter.setOnItemClickListener(onPictureClickListener);
        // The list is given the three-column wrapper, which draws its cells from the grid adapter.
        ThreeColumnsAdapter threeColumnAdapter = new ThreeColumnsAdapter(getActivity(), -1, 0);
        threeColumnAdapter.setSourceAdapter(adapter);
        refreshLayout.setAdapter(threeColumnAdapter);
        picturesLoader = new PicturesLoader(getHttpClient());
        picturesLoader.setOnPhotosLoadedListener(onPhotosLoadedListener);
        // A first page is requested before any token is set. When the user is logged in,
        // onLogInChanged then sets the token and requests again.
        picturesLoader.requestNextPage();
        onLogInChanged();
    }

    private void openFollowPage()
    {
        Intent i;
        // With the Instagram app installed, its URL handler activity opens the profile inside the
        // app; otherwise a plain VIEW intent lets any handler open the link.
        if (ShareUtils.isAppInstalled(getActivity(), "com.instagram.android"))
        {
            i = getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            i.setComponent(new ComponentName("com.instagram.android","com.instagram.android.activity.UrlHandlerActivity"));
        }
        else
        {
            i = new Intent(Intent.ACTION_VIEW);
        }
        i.setData(Uri.parse("http://instagram.com/_u/sampleaccount"));
        getActivity().startActivity(i);
    }

    protected HttpClient getHttpClient()
    {
        return AppImpl.from(getActivity()).httpClient();
    }

    private void onLogInChanged()
    {
        // Does nothing until the segment is attached and its views are built, because it uses both
        // the instagram model and the views.
        if (getActivity() != null && content != null)
        {
            if (instagram.isLoggedIn())
            {
                loginButtonHolder.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                // Each logged-in check sets the token again and asks the loader for the next page.
                picturesLoader.setAccessToken(instagram.getToken());
                picturesLoader.requestNextPage();
            }
            else
            {
                loginButtonHolder.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
        }
    }

    protected void onPictureClick(InstagramPicture instagramPicture)
    {
        // In select mode the picture only goes to the selection listener and nothing is opened;
        // with no listener set, the tap does nothing.
        if (isInSelectMode)
        {
            if (onItemSelectedListener != null)
            {
                onItemSelectedListener.onItemSelected(instagramPicture);
            }
        }
        else
        {
            // The viewer is found through an implicit action. Adding this app's package name as a
            // category limits matches to filters that declare it.
            Intent intent = new Intent("mobi.fenririx.mobile.ui.social.action.OPEN_INSTAGRAM_PICTURE_FULLSREEN");
            intent.addCategory(getActivity().getPackageName());
            intent.putExtra("image_url", instagramPicture.standardResolution);
            intent.putExtra("origin", CardData.OriginInstagram);
            intent.putExtra("source_type", CardData.SOURCE_SERVICE_INSTAGRAM);
            intent.putExtra("source_service_share_id", instagramPicture.id);
            Activities.startActivity(getActivity(), intent);
        }
    }

    private final AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (onListScrollListener != null)
            {
                onListScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Fires within two items of the end. For example, first 10 + visible 5 = 15 >= total
            // 17 - 2 = 15, so the next page is requested.
            if (firstVisibleItem + visibleItemCount >= (totalItemCount - 2))
            {
                onScrolledToBottom();
            }
            if (onListScrollListener != null)
            {
                onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    protected void onScrolledToBottom()
    {
        // Scroll paging starts only once the grid holds at least one picture; the first page comes
        // from onViewCreated or a login change.
        if (picturesLoader != null && adapter.getCount() > 0)
        {
            picturesLoader.requestNextPage();
        }
    }

    private void updateProgress()
    {
        // Follows the loader's loading state: VISIBLE while loading, GONE otherwise.
        progress.setVisibility(picturesLoader.isLoading()? View.VISIBLE: View.GONE);
    }
}
