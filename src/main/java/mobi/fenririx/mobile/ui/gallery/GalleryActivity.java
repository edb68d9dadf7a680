/*
 * Shows picture sources as three segments in a ViewPager: the phone gallery, Facebook albums and
 * Instagram pictures. A radio-button top bar stays in step with the current page. In the phone
 * gallery, a tap opens the detail view and a double tap opens the editor. If the activity was
 * started with ACTION_GET_CONTENT or ACTION_PICK, either gesture instead returns the picked image
 * URI to the caller and finishes. Activity results go to the Instagram segment and the Facebook
 * callback manager; a Facebook token found afterwards logs the user into the app's auth. The page
 * index is saved and restored when the activity is recreated.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;

import java.util.ArrayList;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.RadioButtonController;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusCallback;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;
import mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsSegment;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPicturesSegment;

public class GalleryActivity extends BcamDefaultActivity {

	/**
	 * mode chooses what taps do: MODE_NORMAL opens other screens, and MODE_SELECT returns the
	 * picked image as the activity result.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SELECT = 1;
	protected int mode = MODE_NORMAL;

	private PhoneGallerySegment phoneGallerySegment;
	private FacebookAlbumsSegment facebookSegment;
	private InstagramPicturesSegment instagramPicturesSegment;
	private ViewPager viewPager;
	private RadioButtonController topBarController;

	/**
	 * Forwards gestures from the phone gallery segment; on a single click the bitmap is dropped
	 * and only the id is used.
	 */
	private final OnItemClickListener onGalleryItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(long imageId, Bitmap bitmap) {
			onGalleryItemClick(imageId);
		}

		@Override
		public void onItemLongClick(long imageId) {
			onGalleryItemLongClick(imageId);
		}

		@Override
		public void onItemDoubleTap(long objId, Bitmap bitmap) {
			onGalleryItemDoubleClick(objId, bitmap);
		}
	};

	private static final String EXTRA_SHOW_SUBPAGE = "subpage";

	/**
	 * Index of the shown page, starting on the phone gallery (0); setSourceMode writes it and
	 * onSaveInstanceState saves it.
	 */
	private int subpage = 0;

	/**
	 * Read in createSegments; setInstagramRequestCode changes it later and also updates the
	 * segment if it already exists.
	 */
	private int instagramRequestCode = 202;


	@Override
	protected void onStart() {
		super.onStart();
		Log.toFlurry("Start", "Start type", "Gallery");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed on whatever its request code; telling their own codes apart is
		// left to the segment and the callback manager.
		instagramPicturesSegment.processInstagramCallback(requestCode, resultCode, data);

		AppImpl.from(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);

		// With a Facebook token present and auth().isLoggedInNotPhantom() false, the token and its
		// expiry in milliseconds are passed to the app login; with no token, the broadcast handler
		// is registered to wait for a session result.
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
		if (currentAccessToken != null) {
			if (!AppImpl.from(this).auth().isLoggedInNotPhantom()) {
				AppImpl.from(this).auth().facebookLogIn(currentAccessToken.getToken(), currentAccessToken.getExpires().getTime(), "MainActivity");
			}
		} else {
			facebookSessionStatusHandler.register();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_tabs_segment);

		// Order matters: setupViewPager reads the segment fields, and setSourceMode moves the
		// pager only once viewPager is set.
		createSegments();
		setupViewPager();
		setupTopBar();

		// subpage is still 0 here; a saved page is applied later by onRestoreInstanceState, which
		// the platform calls after onCreate.
		setSourceMode(subpage);

		String action = getIntent().getAction();
		// Both picker actions switch taps from opening screens to returning the chosen URI.
		if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
			setSelectMode();
		}
	}

	private void setupTopBar() {
		ViewGroup topBar = (ViewGroup) findViewById(R.id.topBar);
		SparseIntArray pageToButtonMap = new SparseIntArray();
		// Child index i is mapped to page i, so the top-bar buttons must appear in the layout in
		// the same order as the pager pages: phone, Facebook, Instagram.
		for (int i = 0; i < topBar.getChildCount(); ++i) {
			View view = topBar.getChildAt(i);
			pageToButtonMap.put(i, view.getId());
		}
		topBarController = new RadioButtonController(topBar, pageToButtonMap);
		topBarController.setOnItemSelectedListener(new RadioButtonController.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int item, View view) {
				setSourceMode(item);
			}
		});
		topBarController.setSelection(subpage);
	}

	private void createSegments() {
		phoneGallerySegment = new PhoneGallerySegment(PhoneGallerySegment.GALLERY_MODE_GRID);
		phoneGallerySegment.setOnGalleryItemClickListener(onGalleryItemClickListener);
		facebookSegment = new FacebookAlbumsSegment();
		facebookSegment.setOnLogInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbLoginClick();
			}
		});
		instagramPicturesSegment = new InstagramPicturesSegment();
		instagramPicturesSegment.setRequestCode(instagramRequestCode);

		addSegment(phoneGallerySegment);
		addSegment(facebookSegment);
		addSegment(instagramPicturesSegment);
	}

	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.content);
		viewPager.setDrawingCacheEnabled(false);
		viewPager.setDrawingCacheBackgroundColor(0);
		viewPager.setOnPageChangeListener(onPageChangedListener);

		// This order defines the page indexes used by subpage, the top bar and onPageSelected.
		ArrayList<UiSegment> segments = new ArrayList<UiSegment>(3);
		segments.add(phoneGallerySegment);
		segments.add(facebookSegment);
		segments.add(instagramPicturesSegment);
		PagerAdapter adapter = new PagerAdapter(this, segments.toArray(new UiSegment[segments.size()]));

		viewPager.setAdapter(adapter);
	}

	/**
	 * Hook for subclasses; long clicks do nothing in this class.
	 */
	protected void onGalleryItemLongClick(long imageId) {
	}

	public void setInstagramRequestCode(int requestCode) {
		instagramRequestCode = requestCode;
		if (instagramPicturesSegment != null) {
			instagramPicturesSegment.setRequestCode(requestCode);
		}
	}

	protected void onGalleryItemDoubleClick(long objId, Bitmap bitmap) {
		// Appends the id as a path segment; for example, id 42 gives the external images URI
		// followed by /42, the same form ContentUris.withAppendedId produces in
		// onGalleryItemClick.
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(objId));
		switch (mode) {
			case MODE_NORMAL: {
				CardData cardData = CardsUtils.createCardFromUri(GalleryActivity.this, uri);
				Intent intent = new Intent(GalleryActivity.this, EditPictureActivity.class);
				intent.putExtra("card_data", cardData);
				intent.putExtra("internal_launch", true);
				// The preview is added only when the segment supplied a decoded bitmap.
				if (bitmap != null) {
					intent.putExtra("preview", bitmap);
				}
				intent.putExtra("origin", Integer.valueOf(CardData.OriginGallery));
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
			}
			break;
			case MODE_SELECT: {
				// The launching intent itself is returned as the result, with the picked URI set
				// as its data.
				Intent intent = getIntent();
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
			default:
				AssertDebug.fail();
		}
	}

	public void setSelectMode() {
		mode = MODE_SELECT;
	}

	private void fbLoginClick() {
		// Connectivity is checked first; offline, only a toast is shown and no login dialog opens.
		if (Utils.isNetworkAvailable(this)) {
			FacebookSessionStatusCallback facebookSessionStatusCallback = new FacebookSessionStatusCallback(
					AppImpl.from(this).auth(), "facebook");
			FacebookUtils.showLoginDialog(this, facebookSessionStatusCallback);
		} else {
			CustomToast.create(this, R.string.network_not_available).show();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_SHOW_SUBPAGE)) {
				// Applies the saved page through setSourceMode, which moves the pager with
				// animation and sets subpage again.
				setSourceMode(savedInstanceState.getInt(EXTRA_SHOW_SUBPAGE));
			}
			super.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only setSourceMode writes subpage, so this saves the last page chosen through it.
		outState.putInt(EXTRA_SHOW_SUBPAGE, subpage);
		super.onSaveInstanceState(outState);
	}

	public void processInstagramCallback(int requestCode, int resultCode, Intent data) {
		if (instagramPicturesSegment != null) {
			instagramPicturesSegment.processInstagramCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * The parameter shadows the mode field and is a page index, not MODE_NORMAL or MODE_SELECT;
	 * before the pager exists only subpage is stored.
	 */
	private void setSourceMode(int mode) {
		subpage = mode;
		if (viewPager != null) {
			viewPager.setCurrentItem(mode, true);
		}
	}

	private void onGalleryItemClick(long imageId) {
		if (mode == MODE_NORMAL) {
			AppImpl.from(GalleryActivity.this);
			Intent onePhotoActivity = new Intent(GalleryActivity.this, GalleryDetailViewActivity.class);
			// The detail activity receives the tapped image as a content URI under the external
			// images collection and starts there.
			Uri initialImageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
			onePhotoActivity.putExtra("initial_image_uri", initialImageUri);
			Activities.startActivity(GalleryActivity.this, onePhotoActivity);
		} else if (mode == MODE_SELECT) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
			getIntent().setData(uri);
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			AssertDebug.fail();
		}
	}

	/**
	 * Registered from onActivityResult when no token is present; a successful broadcast logs the
	 * app in with the login result's token, and a failure is only logged.
	 */
	private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler = new Handler<FacebookSessionStatusBroadcast>(
			FacebookSessionStatusBroadcast.class, false) {
		@Override
		protected void handle(FacebookSessionStatusBroadcast message) {
			if (message.exception == null) {
				AccessToken currentAccessToken = message.loginResult.getAccessToken();
				AppImpl.from(GalleryActivity.this).auth().facebookLogIn(currentAccessToken.getToken(), currentAccessToken.getExpires().getTime(), "MainActivity");
			} else {
				Log.d("Main activity FB login exception: " + message.exception.getMessage());
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChangedListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the top bar in step when the user swipes between pages.
			topBarController.setSelection(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
