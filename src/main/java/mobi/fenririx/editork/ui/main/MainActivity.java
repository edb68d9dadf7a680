/*
 * Hosts the app's main screen: a ViewPager with an icon tab strip over camera, phone gallery,
 * Facebook albums, Instagram and settings pages, each backed by a Segment. onCreate calls
 * createSegments, which registers every segment in the shared segments list, then
 * updatePagerAdapter, which hands the visible pages to the pager; the activity lifecycle callbacks
 * then fan out to that list in registration order. Page changes update the tab chrome at once, and
 * the camera is switched on or off once scrolling settles. EventBus events are received only
 * between onResume and onPause. Activity results feed Instagram and Facebook login, and picked or
 * captured images open the editor.
 */
package mobi.fenririx.editork.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.widget.AbsHListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.Segment;
import mobi.fenririx.common.segment.SegmentPagerAdapter;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.widgets.TintableImageView;
import mobi.fenririx.editork.R;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.gcfo.setup.Initializer;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusCallback;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.camera2.CameraSegment;
import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;
import mobi.fenririx.mobile.ui.camera2.events.OpenGallery;
import mobi.fenririx.mobile.ui.camera2.events.RejectShot;
import mobi.fenririx.mobile.ui.camera2.util.CamUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.OnItemClickListener;
import mobi.fenririx.mobile.ui.gallery.PhoneGallerySegment;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;
import mobi.fenririx.mobile.ui.profile.SettingsSegment;
import mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsSegment;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPicturesSegment;

/**
 * Also acts as the PictureLoaderProvider for its segments, handing out one loader that is shared
 * while it stays reachable.
 */
public class MainActivity extends FragmentActivity implements PictureLoader.PictureLoaderProvider {
	
    public static final String PARAM_CONVERSATION_ID = "PARAM_CONVERSATION_ID";
    public static final boolean CAMERA_DEFAULT_PAGE = true;
    
    /**
     * Holds a pager index; onCreate honours it only on a fresh start, and onNewIntent applies it
     * whenever it is present.
     */
    public static final String EXTRA_SHOW_PAGE = "page";
    public static final String EXTRA_FORCE_UPDATE = "EXTRA_FORCE_UPDATE";
    /**
     * Read from the default shared preferences; when true the app starts on the camera page,
     * otherwise on the grid.
     */
    public static final String KEY_START_CAMERA = "camera_start";
    /**
     * Stored in this activity's private preferences; it reads true only until the first onCreate
     * writes false.
     */
    private static final String KEY_FIRST_RUN = "first_start";

    /**
     * Pager positions in the order that updatePagerAdapter adds pages: camera 0, grid 1, and
     * settings 4.
     */
    public static final int PAGE_ID_CAMERA = 0;
    public static final int PAGE_ID_GRID = 1;
    public static final int PAGE_ID_PROFILE = 4;

    /**
     * Ids for onCreateDialog; any other id triggers AssertDebug.fail and yields no dialog.
     */
    private static final int CONFIRM_EXIT_DIALOG = 0;
    private static final int LOG_OUT_DIALOG = 2;
    /**
     * Request codes that onActivityResult compares against; a camera or gallery result both lead
     * to the editor.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_PLUS_ONE = 10;

    private ViewPager viewPager;

    private CameraSegment cameraSegment;
    private PhoneGallerySegment phoneGridSegment;
    private FacebookAlbumsSegment facebookSegment;
    private InstagramPicturesSegment instagramPicturesSegment;
    private SettingsSegment settingsSegment;

    /**
     * A weak reference lets the loader be collected once nothing else holds it, and
     * getPictureLoader builds a fresh one on demand.
     */
    private WeakReference<PictureLoader> pictureLoaderReference;

	/**
	 * Only a single tap acts, opening the detail view; long clicks and double taps are ignored.
	 */
	private final OnItemClickListener onGalleryItemClickListener = new OnItemClickListener() {
        @Override
		public void onItemClick(long imageId, Bitmap thumbnail) {
			onGalleryItemClick(imageId);
		}

		@Override
		public void onItemLongClick(long imageId) {
		}

        @Override
        public void onItemDoubleTap(long imageId, Bitmap thumbnail) {
        }
	};
    /**
     * True when the activity was launched with ACTION_IMAGE_CAPTURE; the pager then holds only the
     * camera page, and that page is forced as the start page.
     */
    private boolean captureMode;

    /**
     * Lays the background drawable over the whole content frame; it does nothing if the content
     * view is not a FrameLayout.
     */
    public static void setupForeground(Activity activity) {
        View view = activity.getWindow().findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            FrameLayout viewGroup = (FrameLayout) view;
            Drawable foreground = activity.getResources().getDrawable(R.drawable.background_0);
            viewGroup.setForeground(foreground);
            viewGroup.setForegroundGravity(Gravity.FILL);
        }
    }

    /**
     * Does nothing on devices flagged by glWhiteScreenBugDevice. Before Jelly Bean it uses the
     * window fullscreen flag; on later versions it sets the decor view's system UI visibility,
     * where SYSTEM_UI_FLAG_VISIBLE is zero and so clears every UI flag.
     */
    private void toggleFullscreen(boolean full) {
        if (mobi.fenririx.mobile.ui.camera2.util.CamUtils.glWhiteScreenBugDevice()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (full) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = full ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

	/**
	 * Reuses the loader while the weak reference still resolves. Otherwise it builds a new one
	 * whose thread count comes from the current active network, and keeps only a weak reference to
	 * it.
	 */
	@Override
	public PictureLoader getPictureLoader() {
		PictureLoader loader = null;
		if(pictureLoaderReference != null) {
			loader = pictureLoaderReference.get();
		}
		if(loader == null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			loader = new PictureLoader(this, 8,  Utils.threadCountForNetwork(cm.getActiveNetworkInfo()));
			pictureLoaderReference = new WeakReference<PictureLoader>(loader);
		}
		return loader;
	}

	/**
	 * Appends the media store id to the external images URI (for example, id 42 becomes
	 * .../images/media/42) and passes that URI to the detail view as its first image.
	 */
	private void onGalleryItemClick(long imageId) {
        mobi.fenririx.mobile.common.CommonApp app = AppImpl.from(MainActivity.this);
		Intent intent = new Intent(MainActivity.this, GalleryDetailViewActivity.class);
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		intent.putExtra("initial_image_uri", uri);
		Activities.startActivity(this, intent);
	}
	
	/**
	 * Forwards the restart to every registered segment.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		for (Segment segment : segments) {
			segment.onRestart();
		}
	}

	/**
	 * Builds the managed dialogs by id: confirming exit finishes the activity, and confirming
	 * logout records an analytics event before logging out of the app's auth.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog dialog;
		switch (id) {
			case CONFIRM_EXIT_DIALOG:
				dialog = new AlertDialog(this);
				dialog.setMessage(R.string.main_confirmExit_dialogMessage);
				dialog.setPositiveButton(R.string.dialog_exitButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setNegativeButton(R.string.dialog_cancelButton, null);
				break;
			case LOG_OUT_DIALOG:
				dialog = new AlertDialog(this);
				dialog.setMessage(R.string.logOutDialog_message);
				dialog.setPositiveButton(R.string.logOutDialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent.logEvent("Logout pressed");
						App.getAuthStatic().logout();
					}
				});
				dialog.setNegativeButton(R.string.logOutDialog_no, null);
				break;
            default:
                AssertDebug.fail();
                dialog = null;
                break;
		}
		return dialog;
	}

	/**
	 * Every result first goes to the Instagram segment and to the Facebook callback manager,
	 * whatever its request code, so each can recognise its own result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		instagramPicturesSegment.processInstagramCallback(requestCode, resultCode, data);
		AppImpl.from(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);

		// If a Facebook token now exists but the app auth is not logged in as a real user, the app
		// logs in with that token and its expiry in milliseconds.
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null) {
			if (!App.getAuthStatic().isLoggedInNotPhantom()) {
				App.getAuthStatic().facebookLogIn(token.getToken(), token.getExpires().getTime(), "MainActivity");
			}
		}

		// For an OK camera or gallery result, a card is built from the returned URI and the editor
		// opens with it, flagged as an internal launch; a result without a URI is dropped.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_CAMERA) {
				Uri uri = data.getData();
				if (uri != null) {
					CardData card = CardsUtils.createCardFromUri(this, uri);

					Intent intent = new Intent(this, EditPictureActivity.class);
					intent.putExtra("card_data", card);
					intent.putExtra("internal_launch", true);
					startActivity(intent);
				}
			}

		} else if (REQUEST_CODE_PLUS_ONE == requestCode) {
			Log.d("Plus one completed successfully");
		}
	}

    /**
     * On the camera page with the preview or side bar open, Back posts RejectShot on the event bus
     * instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (viewPager != null && viewPager.getCurrentItem() == PAGE_ID_CAMERA && (cameraSegment.isPreviewOpened() || cameraSegment.isSideBarOpened())) {
            EventBus.getDefault().post(new RejectShot());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters here: capture mode must be known before the segments and adapter are
     * built, the pager must exist before the start page is chosen, and the camera view is created
     * only after the pager is set up.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setupForeground(this);

        if (getIntent().getBooleanExtra("notifications", false)) {
            Log.toFlurry("Push Notification Clicked", "type", getIntent().getStringExtra("notifications_type"));
        }

		// The first-run flag is read and then cleared at once, so only the very first onCreate
		// sees true.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		boolean firstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
		editor.putBoolean(KEY_FIRST_RUN, false);
		editor.apply();

        // Must be set before createSegments and updatePagerAdapter, because the adapter's page
        // list depends on it.
        captureMode = MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction());
		createSegments();
		
		View pagerContainer = getLayoutInflater().inflate(R.layout.main_activity, null);
        SmartTabLayout viewPagerTab = (SmartTabLayout) pagerContainer.findViewById(R.id.viewpagertab);
        // Gives each tab an icon by position, 0 to 4; in capture mode only position 0 exists.
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                TintableImageView icon = (TintableImageView) getLayoutInflater().inflate(R.layout.custom_tab_icon, container, false);
                Resources r = getResources();
                switch (position) {
                    case 0:
                        icon.setImageDrawable(r.getDrawable(R.drawable.ab_cam));
                        break;
                    case 1:
                        icon.setImageDrawable(r.getDrawable(R.drawable.ab_tl));
                        break;
                    case 2:
                        icon.setImageDrawable(r.getDrawable(R.drawable.ab_fb));
                        break;
                    case 3:
                        icon.setImageDrawable(r.getDrawable(R.drawable.ab_ig));
                        break;
                    case 4:
                        icon.setImageDrawable(r.getDrawable(R.drawable.ab_pref));
                        break;
                }
                return icon;
            }
        });

        this.viewPager = (ViewPager) pagerContainer.findViewById(R.id.content);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.setDrawingCacheBackgroundColor(0x00);
		// The same listener is given to both the pager and the tab layout.
		viewPager.setOnPageChangeListener(onPageChangedListener);
        updatePagerAdapter();
        viewPagerTab.setOnPageChangeListener(onPageChangedListener);
        viewPagerTab.setViewPager(viewPager);

		addContentView(pagerContainer, new AbsHListView.LayoutParams(
                AbsHListView.LayoutParams.MATCH_PARENT, AbsHListView.LayoutParams.MATCH_PARENT));

        int currentItem;

        // An explicit page extra wins only on a fresh start; otherwise the preference picks camera
        // or grid, and capture mode overrides both. For example, a fresh intent with page 4 opens
        // settings, unless capture mode forces 0.
        if (savedInstanceState == null && getIntent().hasExtra(EXTRA_SHOW_PAGE)) {
            currentItem = getIntent().getIntExtra(EXTRA_SHOW_PAGE, PAGE_ID_CAMERA);
        } else {
            currentItem = getStartCameraOption() ? PAGE_ID_CAMERA : PAGE_ID_GRID;
        }
        if (captureMode) {
            currentItem = PAGE_ID_CAMERA;
        }
        this.viewPager.setCurrentItem(currentItem);
        // Called directly so the tab chrome and the camera state match the start page, because
        // setCurrentItem reports no change when the pager is already on that page, such as page 0.
        this.onPageChangedListener.onPageSelected(currentItem);
        this.onPageChangedListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

		Intent intent = getIntent();
		// The post and decoration sync services start only on a fresh launcher start, not when the
		// activity is recreated.
		if (savedInstanceState == null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(this, PostCardService.class);
            serviceIntent.putExtra(PostCardService.EXTRA_ACTION, PostCardService.ACTION_KICK_START);
            startService(serviceIntent);

            Intent serviceIntent2 = new Intent(this, DecorationsSyncService.class);
            startService(serviceIntent2);
		}
		
		// The .nomedia marker is written only on the first run, and only on a fresh start.
		if (firstRun) {
			if (savedInstanceState == null) {
            	createNomediaFile();
			}
		}

		cameraSegment.createView(this, getLayoutInflater());

        // initialization that needs the activity context
		Initializer.init(this);
	}

	/**
	 * Forwards the destroy to every registered segment after the activity's own teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Segment segment : segments) {
			segment.onDestroy();
		}
	}

	/**
	 * Unregistering here pairs with the registration in onResume, so the onEvent handlers run only
	 * while the activity is resumed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		for (Segment segment : segments) {
			segment.onPause();
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A value of -1 means no page was requested, and the current page is kept.
        int pageId = intent.getIntExtra(EXTRA_SHOW_PAGE, -1);
        if (pageId != -1) {
            viewPager.setCurrentItem(pageId);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		for (Segment segment : segments) {
			segment.onResume();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (Segment segment : segments) {
			segment.onSaveInstanceState(outState);
		}
	}

	/**
	 * Location reporting is turned off before the analytics session starts; the session ends in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Segment segment : segments) {
			segment.onStop();
		}
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Falls back to CAMERA_DEFAULT_PAGE when the user has never set the option.
	 */
	private boolean getStartCameraOption() {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useCamera = defaultPreferences.getBoolean(KEY_START_CAMERA, CAMERA_DEFAULT_PAGE);
		return useCamera;
	}

	/**
	 * Filled by addSegment in createSegments; every lifecycle fan-out walks it in this order.
	 */
	private final ArrayList<Segment> segments = new ArrayList<Segment>();
	
	/**
	 * On success it logs into the app auth with the Facebook token and its expiry; on failure it
	 * only logs the exception message.
	 */
	private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler
	        = new Handler<FacebookSessionStatusBroadcast>(FacebookSessionStatusBroadcast.class, false) {
        @Override
        protected void handle(FacebookSessionStatusBroadcast message) {
            if (message.exception == null) {
                AccessToken token = message.loginResult.getAccessToken();
                App.getAuthStatic().facebookLogIn(token.getToken(), token.getExpires().getTime(), "MainActivity");
            } else {
                Log.d("Main activity FB login exception: " + message.exception.getMessage());
            }
        }
    };

    /**
     * Scrolls with animation to the phone gallery page.
     */
    public void onEvent(OpenGallery event) {
        viewPager.setCurrentItem(PAGE_ID_GRID, true);
    }

    public void onEvent(CameraEvent event) {
        // Only a camera error is handled; the dialog is shown only when root access is available.
        if (event.getEventType() == CameraEvent.CAMERA_ERROR) {
            if (mobi.fenririx.mobile.ui.camera2.util.CamUtils.hasRootAccess()) {
                final AlertDialog dialog = new AlertDialog(this);
                dialog.setMessage("Camera is not responding.\nRestart Android Camera Service?\n(root access required)");
                dialog.setPositiveButton(R.string.dialog_okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int which) {
                        _dialog.dismiss();
                        mobi.fenririx.mobile.ui.camera2.util.CamUtils.restartCameraService();
                    }
                });
                dialog.setNegativeButton(R.string.dialog_cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int which) {
                        _dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Shared by the gallery, Facebook and Instagram segments; both of its callbacks do nothing.
     */
    private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};

    /**
     * Page selection updates the chrome at once, while camera work waits for SCROLL_STATE_IDLE so
     * that it happens only after the swipe settles.
     */
    private final ViewPager.OnPageChangeListener onPageChangedListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			MainActivity.this.onPageChanged(index);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
            // When the pager settles on the camera page, the camera is activated and resumed, the
            // window goes fullscreen and the screen is kept on; on any other page all four steps
            // are reversed.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
            	int currentItem = MainActivity.this.viewPager.getCurrentItem();
            	if (MainActivity.this.viewPager != null && currentItem == PAGE_ID_CAMERA) {
					cameraSegment.setActive(true);
					cameraSegment.resume();
                    toggleFullscreen(true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					cameraSegment.setActive(false);
					cameraSegment.pause();
                    toggleFullscreen(false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
            }
		}
		
	};
	
	/**
	 * Appends to the lifecycle list, so the call order decides the order in which segments receive
	 * callbacks, and it attaches the segment to this activity.
	 */
	protected void addSegment(Segment segment) {
		segments.add(segment);
		segment.onAttach(this);
	}

    /**
     * Listeners are wired before the segments are registered. All five segments are added even in
     * capture mode, so lifecycle calls also reach the pages that the pager does not show.
     */
    private void createSegments() {
        cameraSegment = new CameraSegment();

        settingsSegment = new SettingsSegment();

        phoneGridSegment = new PhoneGallerySegment(PhoneGallerySegment.GALLERY_MODE_GRID);
        phoneGridSegment.setOnGalleryItemClickListener(onGalleryItemClickListener);
        phoneGridSegment.setOnListScrollListener(onListScrollListener);

        facebookSegment = new FacebookAlbumsSegment();
        facebookSegment.setOnLogInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.handleFacebookLoginClick("facebook");
            }
        });
        facebookSegment.setOnListScrollListener(onListScrollListener);

        instagramPicturesSegment = new InstagramPicturesSegment();
        instagramPicturesSegment.setOnListScrollListener(onListScrollListener);

        addSegment(cameraSegment);
        addSegment(phoneGridSegment);
        addSegment(facebookSegment);
        addSegment(instagramPicturesSegment);
        addSegment(settingsSegment);
    }

    /**
     * In capture mode the adapter holds only the camera segment; otherwise it holds all five, in
     * the order that matches the PAGE_ID constants.
     */
    private void updatePagerAdapter() {
        ArrayList<UiSegment> list = new ArrayList<UiSegment>(5);
        list.add(cameraSegment);
        if (!captureMode) {
            list.add(phoneGridSegment);
            list.add(facebookSegment);
            list.add(instagramPicturesSegment);
            list.add(settingsSegment);
        }
        SegmentPagerAdapter adapter = new mobi.fenririx.common.segment.PagerAdapter(this, list.toArray(new UiSegment[list.size()]));
        viewPager.setAdapter(adapter);
    }

    /**
     * Clears keep-screen-on at once, which onPageScrollStateChanged adds back when the pager
     * settles on the camera. It hides the tab strip and shadow on the camera page, then tells the
     * selected segment if it is a TabCompatiblePage.
     */
    private void onPageChanged(int position) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean isCameraPage = position == PAGE_ID_CAMERA;
        if (isCameraPage) {
            findViewById(R.id.viewpagertab).setVisibility(View.GONE);
            findViewById(R.id.topbar_shadow).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.viewpagertab).setVisibility(View.VISIBLE);
            findViewById(R.id.topbar_shadow).setVisibility(View.VISIBLE);
        }
        mobi.fenririx.common.segment.PagerAdapter pagerAdapter = (mobi.fenririx.common.segment.PagerAdapter) viewPager.getAdapter();
        UiSegment segment = pagerAdapter.getItem(position);
        if (segment instanceof TabCompatiblePage) {
            TabCompatiblePage page = (TabCompatiblePage) segment;
            page.onPageSelected();
        }
    }

    /**
     * The origin string is passed on to the login callback; without a network connection a toast
     * is shown instead of the login dialog.
     */
    private void handleFacebookLoginClick(String loginOriginFlurryString) {
        if (Utils.isNetworkAvailable(this)) {
            FacebookSessionStatusCallback callback = new FacebookSessionStatusCallback(App.getAuthStatic(), loginOriginFlurryString);
            FacebookUtils.showLoginDialog(this, callback);
        } else {
            CustomToast.create(this, R.string.network_not_available).show();
        }
    }

    /**
     * Places a .nomedia marker in the cache directory; an existing file is left as it is.
     */
    private void createNomediaFile() {
        File nomedia = new File(FileDir.cache() + "/.nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
            }
        }
    }

}
