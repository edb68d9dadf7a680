/*
 * Runs a camera screen built on a three-page pager: page 0 is the side bar of effect groups, page
 * 1 is the live preview and page 2 shows the captured card for sharing. A tap on the preview takes
 * a shot at once or after a countdown. The camera controller reports back through EventBus as
 * CameraEvent, PostProcessed and surface events, and these drive the flash and face buttons, the
 * countdown and the saved frame. A saved frame is then copied to a requested URI, rendered and
 * returned to the caller, or shown on the share page. onAttach must run first so the capture mode
 * comes from the launching intent. setActive(true) registers for events and lets onResume and
 * onPause start and stop the camera.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;
import com.facebook.messenger.MessengerThreadParams;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.common.widgets.HoloCircularProgressBar;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.RenderAndSaveCardTask;
import mobi.fenririx.mobile.ui.camera.widget.CameraViewPager;
import mobi.fenririx.mobile.ui.camera.widget.ForegroundImageView;
import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;
import mobi.fenririx.mobile.ui.camera.widget.ToggleDelayButton;
import mobi.fenririx.mobile.ui.camera2.controller.CamControllerInterface;
import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;
import mobi.fenririx.mobile.ui.camera2.controller.CameraFrontController;
import mobi.fenririx.mobile.ui.camera2.controller.PostProcessed;
import mobi.fenririx.mobile.ui.camera2.events.CardUpdated;
import mobi.fenririx.mobile.ui.camera2.events.OpenGallery;
import mobi.fenririx.mobile.ui.camera2.events.RejectShot;
import mobi.fenririx.mobile.ui.camera2.events.SideBarClick;
import mobi.fenririx.mobile.ui.camera2.events.SingleTapUp;
import mobi.fenririx.mobile.ui.camera2.events.SwipeDown;
import mobi.fenririx.mobile.ui.camera2.events.SwipeRight;
import mobi.fenririx.mobile.ui.camera2.events.SwipeUp;
import mobi.fenririx.mobile.ui.camera2.util.CamUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.edit.Animation;
import mobi.fenririx.mobile.ui.edit.CameraFrameProvider;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;

public class CameraSegment extends UiSegment implements TabCompatiblePage, View.OnClickListener {
	public static final int MODE_EMBEDDED = 0;
	public static final int MODE_STANDALONE = 1;

	public static final float FLASH_ALPHA_START = 0.5f;
	public static final float FLASH_ALPHA_END = 0.0f;

	/**
	 * Cycle order of the flash button. onCameraReady keeps only the modes the camera reports, in
	 * this order, so toggleFlashState steps auto, off, on and wraps.
	 */
	private static final List<ButtonState> FLASH_DEFAULT_STATES = new ArrayList<ButtonState>(3) {
		{
			add(new ButtonState(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.camera_flash_auto));
			add(new ButtonState(Camera.Parameters.FLASH_MODE_OFF, R.drawable.camera_flash_off));
			add(new ButtonState(Camera.Parameters.FLASH_MODE_ON, R.drawable.camera_flash_on));
		}
	};

	/**
	 * Set by resume and cleared by pause, so the camera is opened and released at most once per
	 * cycle.
	 */
	private boolean isStarted;

	private View messendgerButton;
	private View editButton;
	private ToggleDelayButton toggleDelayButton;
	private CameraEffectManager effectManager;
	private PreviewLayout previewLayout;

	private HoloCircularProgressBar faceShotTimer;
	protected Uri requestOutUri;
	protected int requestCode;

	private ImageView toggleFaceShotButton;
	private ForegroundImageView toggleCameraButton;
	private ImageView toggleBlurButton;
	private ImageView toggleVignetteButton;
	private ImageView flashModeView;

	private CameraViewPager viewPager;
	/**
	 * Finishes the activity with RESULT_OK when the render task completes. The uri and error
	 * passed in are not read.
	 */
	private CallbackAsyncTask.Callback<Uri> renderCallback = new CallbackAsyncTask.Callback<Uri>() {
		@Override
		public void onFinish(CallbackAsyncTask<Uri> task, Uri uri, Throwable error) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	};

	private GestureAdapter toggleCameraAdapter;
	private ImageView galleryButton;

	private MaterialMenuView menuView;
	private View flashOverlay;
	private android.view.animation.Animation flashAnimation;
	private DelayedShotSequence delayedShotSequence;
	private CamControllerInterface cameraController;

	/**
	 * Window brightness saved by tuneBrightness and written back by restoreBrightness.
	 */
	private float prevBrightnessState;

	private ArrayList<ButtonState> flashStates;
	private ButtonState flashState;
	private boolean isFrontCamera;
	private DotIndicator indicator;
	private View indicatorBg;
	private boolean isSegmentActive;
	/**
	 * Non-null when the screen serves a messenger thread. It must be set through setParams before
	 * onCreateView, which uses it to swap in the send button.
	 */
	private MessengerThreadParams params;

	/**
	 * The card for the last captured frame. CAPTURE_FRAME_SAVED and PostProcessed replace it, and
	 * the share page, editor and render task all read it.
	 */
	private CardData card;

	@Override
	protected View onCreateView(final Context context, final LayoutInflater layoutInflater, ViewGroup rootView) {

		View view = layoutInflater.inflate(R.layout.camera_layout, null);

		// A fresh Decorations over the app database feeds the effect manager, whose effects are
		// shown on the preview and counted by the dot indicator.
		final CommonApp app = AppImpl.from(getActivity());
		final Decorations decorations = new Decorations(app.db());
		effectManager = new CameraEffectManager(decorations);

		setBlackPanelsHeights(view);
		editButton = view.findViewById(R.id.edit);
		messendgerButton = view.findViewById(R.id.messenger_send_button);
		// The messenger send button takes over the R.id.edit id and the old edit button gets id 0.
		// The lookup of R.id.edit in addListeners below therefore finds the send button, and
		// onClick routes it through the edit branch.
		if(params != null) {
			editButton.setId(0);
			messendgerButton.setId(R.id.edit);
			editButton = messendgerButton;
		}

		previewLayout = (PreviewLayout) view.findViewById(R.id.preview_layout);
		// The controller must exist before loadSettings, which passes the preferences on to it.
		cameraController = new CameraFrontController(getActivity(), previewLayout);

		toggleFaceShotButton = (ImageView) view.findViewById(R.id.toggleFaceDetector);

		// Called only after toggleFaceShotButton and cameraController are assigned, because it
		// writes to both.
		loadSettings();

		toggleCameraButton = (ForegroundImageView) view.findViewById(R.id.toggleCameraButton);
		// With fewer than two cameras there is nothing to switch to, so the button is hidden but
		// still takes its space.
		if (Camera.getNumberOfCameras() < 2) {
			toggleCameraButton.setVisibility(View.INVISIBLE);
		}
		flashModeView = (ImageView) view.findViewById(R.id.flashModeSelector);

		toggleDelayButton = (ToggleDelayButton) view.findViewById(R.id.toggleDelay);
		toggleBlurButton = (ImageView) view.findViewById(R.id.toggleBlur);
		faceShotTimer = (HoloCircularProgressBar) view.findViewById(R.id.holoCircularProgressBar);

		toggleVignetteButton = (ImageView) view.findViewById(R.id.toggleVignette);
		indicator = (DotIndicator) view.findViewById(R.id.indicator);
		indicatorBg = view.findViewById(R.id.indicator_bg);

		// One dot for each effect in the current group. setGroup recounts the dots when the group
		// changes.
		indicator.setPageCount(effectManager.effectsCount());

		galleryButton = ((ImageView) view.findViewById(R.id.openGallery));
		alignRotationSurface(view);
		// captureMode was already set from the intent in onAttach. An image-capture request from
		// another app therefore hides the gallery shortcut.
		if (captureMode == CAPTURE_MODE_EXTERNAL_REQUEST) {
			galleryButton.setVisibility(View.INVISIBLE);
		}
		setLastGalleryPicture();
		menuView = (MaterialMenuView)view.findViewById(R.id.material_menu_button);

		flashOverlay = view.findViewById(R.id.flash_overlay);
		flashAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flash_animation);
		// The white overlay is visible only while the shutter flash animation runs.
		flashAnimation.setAnimationListener(new SimpleAnimationListener() {
			public void onAnimationStart(android.view.animation.Animation animation) {
				flashOverlay.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(android.view.animation.Animation animation) {
				flashOverlay.setVisibility(View.INVISIBLE);
			}
		});

		addListeners(view.findViewById(R.id.random), view.findViewById(R.id.edit),
				toggleCameraButton, flashModeView, menuView,
				toggleDelayButton, toggleBlurButton, toggleFaceShotButton,
				toggleVignetteButton, galleryButton);

		return view;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Hides the "new" badge at once if earlier visits already met the threshold in
		// isNewBadgeShownEnough.
		if(isNewBadgeShownEnough()) {
			hideNewBadge();
		}

	}

	private void addListeners(View... views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Stops the delayed-shot sequence and hides both the face-shot ring and the countdown label,
	 * so no leftover countdown can fire.
	 */
	private void stopAllTimers() {
		hideFaceShotAnimation();
		((TextView) getView().findViewById(R.id.contdownText)).setVisibility(View.INVISIBLE);
	}

	/*
	 * Button listeners
	 */
	private void shuffle() {
		// The renderer lives on the surface view, which is missing while the camera is stopped.
		// Without a surface the click does nothing.
		if(previewLayout.surfaceView==null || previewLayout.surfaceView.renderer==null) {
			return;
		}
		effectManager.shuffle();

		previewLayout.surfaceView.renderer.useEffect(effectManager.getEffect());
		previewLayout.surfaceView.requestRender();
		indicator.setCurrentItem(effectManager.getPosition());
		// Every effect change, including the swipes below, calls reset on the delayed-shot
		// sequence. GYRO_SHAKE events call it too.
		delayedShotSequence.reset();
	}


	private void toggleFaceDetection() {
		if (toggleFaceShotButton.isSelected()) {
			cameraController.startFaceDetecion();
		} else {
			cameraController.stopFaceDetection();
		}
	}


	private void hideNewBadge() {
		findViewById(R.id.new_text).setVisibility(View.GONE);
		findViewById(R.id.badge_new).setVisibility(View.GONE);
	}

	/**
	 * The badge counts as seen only after more than two side-bar visits and once the group flag is
	 * set. touchNewBadge does both, so the third visit gives count 3, which is over 2, and hides
	 * the badge.
	 */
	private boolean isNewBadgeShownEnough() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int sideBarVisits = pref.getInt(NEW_SIDE_BAR, 0);
		boolean newGroupShown = pref.getBoolean(NEW_GROUP_SHOWN, false);
		return  sideBarVisits > 2 && newGroupShown;
	}

	private void touchNewBadge() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Increments the visit counter and sets the group flag in one asynchronous write.
		pref.edit()
				.putInt(NEW_SIDE_BAR, pref.getInt(NEW_SIDE_BAR, 0) + 1)
				.putBoolean(NEW_GROUP_SHOWN, true)
		.apply();
	}

	@Override
	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		// do nothing
	}

	@Override
	public void setContentTopPadding(float paddingDips) {
		// do nothing
	}

	@Override
	public void onPageSelected() {
		// galleryButton is null until onCreateView has run. Before then there is no thumbnail to
		// refresh.
		if (galleryButton != null) {
			setLastGalleryPicture();
		}
	}
   //---------------------------Capture normal mode-----------------------------------------

	public static final String ACTION_JUST_MAKE_SHOT = "mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_JUST_MAKE_SHOT";
	public static final String ACTION_SEND_TO_GAME = "mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_SEND_TO_GAME";

	public static final int CAPTURE_MODE_NORMAL = 0;
	public static final int CAPTURE_MODE_EXTERNAL_REQUEST = 1;
	public static final int CAPTURE_MODE_JUST_MAKE_SHOT = 2;
	public static final int CAPTURE_MODE_SEND_TO_GAME = 3;

	/**
	 * Stays CAPTURE_MODE_NORMAL unless setCaptureMode recognises the intent action. It decides
	 * what onFrameSaved does with a shot.
	 */
	private int captureMode = CAPTURE_MODE_NORMAL;

	public static final String NEW_SIDE_BAR = "new_side_bar";
	public static final String NEW_GROUP_SHOWN = "new_cam_4";

	public void setCaptureModeJustMakeShot(final Uri outUri, final int requestCode) {
		this.captureMode = CAPTURE_MODE_JUST_MAKE_SHOT;
		this.requestOutUri = outUri;
		this.requestCode = requestCode;
	}

	public void setCaptureModeSendToGame(final Uri outUri, final int requestCode) {
		this.captureMode = CAPTURE_MODE_SEND_TO_GAME;
		this.requestOutUri = outUri;
		this.requestCode = requestCode;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Created here, before onCreateView, because timer and effect-change code all call into
		// it.
		delayedShotSequence = new DelayedShotSequence();

		final Intent intent = activity.getIntent();
		// The launching intent's action and its MediaStore.EXTRA_OUTPUT URI select the capture
		// mode and the output target.
		setCaptureMode(intent.getAction(), (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Override
	public void onResume() {
		super.onResume();
		// An inactive segment keeps the camera closed even while its activity is in the
		// foreground.
		if (isSegmentActive) {
			resume();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		if (isSegmentActive) {
			pause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (delayedShotSequence != null) {
			delayedShotSequence.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed screen's page leaves EventBus, so later shots reach only the live one.
		setActive(false);
	}

	/*
	 *  Gallery & Editor
	 */
	private void openGallery() {
		EventBus.getDefault().post(new OpenGallery());
	}

	private void editor() {
		// The card is written to its file before the editor is launched with it as an extra.
		CardsUtils.saveToFile(card);
		final Intent intent = new Intent(getActivity(), EditPictureActivity.class);
		intent.putExtra("card_data", card);
		intent.putExtra("internal_launch", true);
		intent.putExtra("origin", CardData.OriginCamera);
		Activities.startActivity(getActivity(), intent);
	}

	private void toggleVignette() {
		if(previewLayout.surfaceView==null || previewLayout.surfaceView.renderer==null) {
			return;
		}
		switchSelected(toggleVignetteButton);
		// The overlay alpha is reset to 0 before the circle mode changes. The start animation then
		// fades it in and the stop animation fades it out again.
		setBounding(BOUNDING_RADIUS, BOUNDING_X, BOUNDING_Y, 0);
		// Circle mode 3 when the button is now selected, 0 to turn it off.
		previewLayout.surfaceView.renderer.useCircle(toggleVignetteButton.isSelected() ? 3 : 0);

		if (toggleVignetteButton.isSelected()) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	public static final float BOUNDING_RADIUS = 0.4f;
	public static final float BOUNDING_X = 0.5f;
	public static final float BOUNDING_Y = 0.5f;

	private Animation boundingStartAnimation;
	private Animation boundingStopAnimation;

	/**
	 * Does nothing until a surface exists, so the animation callbacks can run safely after the
	 * surface is removed.
	 */
	public void setBounding(float radius, float cx, float cy, float alpha) {
		if(previewLayout == null || previewLayout.surfaceView == null)
			return;

		previewLayout.surfaceView.cameraFrameProvider.setBounding(radius, cx, cy, alpha);
	}

	/**
	 * Second half of the fade. It drives the bounding alpha from 1 back to 0 and leaves it at
	 * exactly 0 when done.
	 */
	private Animation.Callback onBoundingStopAnimationListener = new Animation.Callback() {
		@Override
		public void onAnimatedPropertyChanged(float value) {
			setBounding(BOUNDING_RADIUS, BOUNDING_X, BOUNDING_Y, value);
		}

		@Override
		public void onAnimationComplete() {
			setBounding(BOUNDING_RADIUS, BOUNDING_X, BOUNDING_Y, 0);
		}
	};

	/**
	 * First half of the fade. On completion it clears itself and starts the stop animation from 1
	 * to 0, so one toggle gives a fade-in then a fade-out.
	 */
	private Animation.Callback onBoundingStartAnimationListener = new Animation.Callback() {
		@Override
		public void onAnimatedPropertyChanged(float value) {
			setBounding(BOUNDING_RADIUS, BOUNDING_X, BOUNDING_Y, value);
		}

		@Override
		public void onAnimationComplete() {
			boundingStartAnimation = null;
			boundingStopAnimation = new Animation(onBoundingStopAnimationListener);
			boundingStopAnimation.start(1f, 0f, 5f);
		}
	};

	/**
	 * Stops any running fade first, so that only one start or stop animation ever writes the
	 * alpha.
	 */
	private void startAnimation() {
		stopAnimation();
		boundingStartAnimation = new Animation(onBoundingStartAnimationListener);
		boundingStartAnimation.start(0f, 1f, 5f);
	}

	private void stopAnimation() {
		if (boundingStartAnimation != null) {
			boundingStartAnimation.stop();
			boundingStartAnimation = null;
		}

		if (boundingStopAnimation != null) {
			boundingStopAnimation.stop();
			boundingStopAnimation = null;
		}
	}

	private void toggleBlur() {
		if(previewLayout.surfaceView==null || previewLayout.surfaceView.renderer==null) {
			return;
		}
		switchSelected(toggleBlurButton);
		setBounding(BOUNDING_RADIUS, BOUNDING_X, BOUNDING_Y, 0);
		// The renderer gets the camera blur effect id when selected and 0 when deselected.
		previewLayout.surfaceView.renderer.useSharpness(toggleBlurButton.isSelected() ? Decorations.cameraBlurEffect.id : 0);

		if (toggleBlurButton.isSelected()) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	/*
	 * Helper functions
	 */
	private void switchSelected(final View view) {
		view.setSelected(!view.isSelected());
	}

	/*
	 * Effects and Surface rotation
	 */
	private void alignRotationSurface(View rootView) {
		viewPager = (CameraViewPager) rootView.findViewById(R.id.page_flipper);
		toggleCameraAdapter = new GestureAdapter();
		viewPager.setAdapter(toggleCameraAdapter);
		// On the side-bar page, position runs from -1 (closed) to 0 (open). It morphs the menu
		// icon and fades the pager background. Alpha is 255 × (3p + 1), clamped at 0: p = 0 gives
		// 255, p = -0.2 gives 102, and p = -1/3 or lower gives 0.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			private boolean reverseBurger;

			@Override
			public void transformPage(View view, float position) {
				if (view.getId() == R.id.sidebar_background && position >= -1f && position <= 0f) {
					// The offset runs 0 to 1 while opening (1 + p) and 1 to 2 while closing (1 −
					// p) once reverseBurger is set. The icon therefore keeps moving forward
					// instead of playing back.
					menuView.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW,
							reverseBurger ? 1f - position : 1f + position);
					int alpha = (int) Math.max(0f, 255f  * (3 * position + 1));
					viewPager.getBackground().setAlpha(alpha);
					// Flips direction only at the two ends: fully open at 0 and fully closed at
					// -1.
					if (position == 0 && !reverseBurger) {
						reverseBurger = true;
					} else if (position == -1f  && reverseBurger) {
						reverseBurger = false;
					}
				}
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Position 1 with an offset means a drag from the preview toward the share page.
				// The edit button appears past halfway.
				if (position == 1) {
					shutterEditorTransition(positionOffset);
				}
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case 1: // preview
						if (isSurfaceAvailable()) {
							previewLayout.surfaceView.switchToCamera(getActivity());
						}
						break;
					case 2:
						if (isSurfaceAvailable()) {
							// Shows the card on the surface and copies the renderer's current
							// settings into it, then tells listeners the card changed.
							previewLayout.surfaceView.switchToCard(getActivity(), card);
							previewLayout.surfaceView.renderer.copyParams(card);
							EventBus.getDefault().post(new CardUpdated(card));
						}
						break;
					case 0:
						// Each selection of the side bar counts as a visit for the "new" badge.
						touchNewBadge();
						if(isNewBadgeShownEnough()) {
							hideNewBadge();
						}
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Idle triggers onPageScrollEnd for the settled page. A new drag detaches the
				// shadow's touch filter so it does not block the swipe.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					onPageScrollEnd(viewPager.getCurrentItem());
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					View shadow = findViewById(R.id.sidebar_background);
					hideSideBarShadow(shadow);
				}
			}

			private void onPageScrollEnd(int pageNum) {
				View shadow = findViewById(R.id.sidebar_background);
				switch (pageNum) {
					case 0: // side
						showSideBarShadow(shadow);
						// Face detection stops while the side bar covers the preview.
						cameraController.stopFaceDetection();
						break;
					case 1: // preview
						// Returning to the preview drops the share page from the adapter, so the
						// next shot builds it again.
						removeShareFragment();
						hideSideBarShadow(shadow);
						if (toggleFaceShotButton.isSelected()) {
							// Restarts face detection only if the user has it switched on.
							cameraController.startFaceDetecion();
						}
						break;
					case 2: // share
						final ShareFragment shareFragment = getShareFragment();
						if (shareFragment != null) {
							shareFragment.onPageScrollEnd();
						}
						break;
				}
				// Runs after every settle so the edit button and dot indicator match the page.
				buttonsVisibility(pageNum);
			}

			@SuppressLint("ClickableViewAccessibility")
			private void showSideBarShadow(View shadow) {
				if (shadow != null) {
					shadow.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							Rect hitRect = new Rect();
							menuView.getHitRect(hitRect);
							// Consumes every touch outside the menu button's hit rect, so the
							// shadow blocks the views beneath it. Touches on the button pass
							// through and it can still close the bar.
							return !hitRect.contains((int) event.getX(), (int) event.getY());
						}
					});
				}
			}

			private void hideSideBarShadow(View shadow) {
				if (shadow != null) {
					shadow.setOnTouchListener(null);
				}
			}
		});
		// Touches count only in a band that starts below the top panel and is as tall as the
		// display is wide. With a top panel of 100 px on a 720 px wide display, the band is 100 to
		// 820.
		Pair<Integer, Integer> heights = CamUtils.calcTopBottomHeights(getActivity());
		toggleCameraAdapter.setMargins(heights.first, heights.second);
		viewPager.setTouchArea(heights.first, heights.first
				+ getActivity().getWindowManager().getDefaultDisplay().getWidth());
		// Starts on the preview without animation, so the side bar never flashes on open.
		viewPager.setCurrentItem(1, false);
	}

	private void buttonsVisibility(int position) {
		// Edit shows only on the share page. The effect dots and their background show only on the
		// preview.
		editButton.setVisibility(position == 2 ? View.VISIBLE : View.INVISIBLE);
		indicator.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
		indicatorBg.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	private void removeShareFragment() {
		toggleCameraAdapter.setShotTaken(null);
		toggleCameraAdapter.notifyDataSetChanged();
	}

	/**
	 * Finds the fragment by the "share" tag that openShareFragment adds it under. It returns null
	 * before the first shot.
	 */
	private ShareFragment getShareFragment() {
		return (ShareFragment) ((FragmentActivity) getActivity()).getSupportFragmentManager()
				.findFragmentByTag("share");
	}

	private void shutterEditorTransition(float positionOffset) {
		if (positionOffset > 0.5f) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.INVISIBLE);
		}
	}

	public void pause() {
		if (isStarted) {
			// Stops only when a view exists. With no view, isStarted stays true and the next
			// resume returns early.
			View rootView = getView();
			if (rootView != null) {
				stop();
				isStarted = false;
			}
		}
	}

	/*
	 * Camera resume/pause
	 */
	public void resume() {
		// Returns early while started, so repeated resumes never open the camera twice.
		if (isStarted) {
			return;
		}

		// Brightness is raised before the view check, even if the camera is not then started.
		tuneBrightness();

		View rootView = getView();
		if (rootView != null) {
			start();
			isStarted = true;
			stopAllTimers();
		}
	}

	public void start() {
		if (previewLayout != null) {
			// The surface is enabled before the effect is set, because the renderer belongs to the
			// surface view.
			previewLayout.enableSurface();
			// The effect manager is set up only on the first start. Later starts keep the chosen
			// effect and indicator position.
			if (effectManager.uninitialized()) {
				effectManager.initialize();
				indicator.setCurrentItem(effectManager.getPosition());
				previewLayout.surfaceView.renderer.useEffect(effectManager.getEffect());
			}
		}
		if (cameraController != null) {
			cameraController.openCamera();
		}
	}

	public void stop() {
		// Undoes tuneBrightness first, then releases the camera before its surface is removed.
		restoreBrightness();
		if (cameraController != null) {
			cameraController.releaseCamera();
		}
		if (previewLayout != null) {
			previewLayout.removeSurface();
		}
	}

	private void tuneBrightness() {
		final WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
		int mode = Settings.System.getInt(getActivity().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// Acts only under automatic system brightness and when the window is below full
		// brightness. The default window value is -1, which is saved, replaced by 1, and written
		// back on stop to hand control back to the system.
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC && layout.screenBrightness < 1) {
			prevBrightnessState = layout.screenBrightness;
			layout.screenBrightness = 1;
			getActivity().getWindow().setAttributes(layout);
		}
	}

	private void restoreBrightness() {
		int mode = Settings.System.getInt(getActivity().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// Checks the system mode again at stop time and restores the window only if it is still
		// automatic.
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			final WindowManager.LayoutParams prevLayout = getActivity().getWindow().getAttributes();
			prevLayout.screenBrightness = prevBrightnessState;
			getActivity().getWindow().setAttributes(prevLayout);
		}
	}

	/*
	 * Main flow
	 */

	private void takeShot() {
		// The delay toggle gives a number of seconds. Zero shoots at once; otherwise the sequence
		// counts down and COUNTDOWN_END takes the shot.
		int delay = toggleDelayButton.getState().toSeconds();
		if (delay != 0) {
			delayedShotSequence.start(delay);
		} else {
			cameraController.takeShot();
		}
	}

	private void onFrameSaved(CardData card) {
		// Just-make-shot mode copies the raw saved file to the caller's URI and finishes. Every
		// other mode needs the surface for rendering.
		if (captureMode == CAPTURE_MODE_JUST_MAKE_SHOT) {
			try {
				// Just-make-shot mode writes the unprocessed shot to its file and copies that. If the
				// copy fails it is only logged and the activity stays open.
				CardsUtils.saveToFile(card);
				saveToUri(getActivity(), Uri.fromFile(new File(card.source.getPath())), requestOutUri);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} catch (IOException e) {
				Log.e(e);
			}
		}
		else if (isSurfaceAvailable()) {
			// Copies the live effect settings into the card so later rendering matches the
			// preview.
			previewLayout.surfaceView.renderer.copyParams(card);

			// Swaps the EXIF 90° and 270° rotations. A shot tagged ORIENTATION_ROTATE_90 becomes
			// ORIENTATION_ROTATE_270 and the reverse. All other orientations stay as they are.
			switch (card.getOrientation()) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					card.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					card.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
					break;
			}
			// Shots from the front camera are mirrored.
			if (card.shotByFacingCamera) {
				card.mirror();
			}

			// An external capture request renders the card to the requested URI and closes. Normal
			// use refreshes the gallery thumbnail, animates it and opens the share page.
			if (captureMode == CAPTURE_MODE_EXTERNAL_REQUEST) {
				renderAndQuit();
			} else {
				setLastGalleryPicture();
				animateNewBitmap();
				openShareFragment();
			}
		}
	}

	/**
	 * Opens both ends through the content resolver, so file and content URIs both work. The output
	 * is flushed before it is closed.
	 */
	private static void saveToUri(final Context context, final Uri srcUri, final Uri dstUri) throws IOException {
		final InputStream istream = context.getContentResolver().openInputStream(srcUri);
		final BufferedInputStream bis = new BufferedInputStream(istream);
		final OutputStream ostream = context.getContentResolver().openOutputStream(dstUri);
		final BufferedOutputStream bos = new BufferedOutputStream(ostream);
		Utils.copy(bis, bos);
		bis.close();
		bos.flush();
		bos.close();
	}

	/**
	 * ACTION_IMAGE_CAPTURE means another app asked for a picture. The two custom actions pick the
	 * other modes. Any other action leaves the current mode, and requestCode is always 0 here.
	 */
	public void setCaptureMode(final String captureAction, final Uri outUri) {
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(captureAction)) {
			this.captureMode = CAPTURE_MODE_EXTERNAL_REQUEST;
			this.requestOutUri = outUri;
			this.requestCode = 0;
		} else if (ACTION_JUST_MAKE_SHOT.equals(captureAction)){
			setCaptureModeJustMakeShot(outUri, 0);
		} else if (ACTION_SEND_TO_GAME.equals(captureAction)){
			setCaptureModeSendToGame(outUri, 0);
		}
	}

	/**
	 * Shots start only from the preview page. Taps on the side bar or share page are ignored.
	 */
	public void onEvent(final SingleTapUp event) {
		if (viewPager != null &&  viewPager.getCurrentItem() == 1) {
			takeShot();
		}
	}

	/**
	 * Rejecting a shot from any other page returns to the preview. There, onPageScrollEnd drops
	 * the share page.
	 */
	public void onEvent(final RejectShot event) {
		if (viewPager != null &&  viewPager.getCurrentItem() != 1) {
			viewPager.setCurrentItem(1);

		}
	}

	/**
	 * A post-processed card replaces the current one and is redrawn, and listeners are told it
	 * changed. A null card changes nothing.
	 */
	public void onEventMainThread(PostProcessed event) {
		if (event.newCard != null) {
			card = event.newCard;
			if (isSurfaceAvailable()) {
				previewLayout.surfaceView.updateCard(getActivity(), card);
				EventBus.getDefault().post(new CardUpdated(card));
			}
		}
	}

	public void onEventMainThread(CameraFrameProvider.SurfaceTextureCreated event) {
		// A new surface texture needs the preview restarted. After that the work depends on the
		// page: the share page shows the card again, and the preview page resumes face detection
		// if it is enabled.
		cameraController.startPreview();
		if (viewPager.getCurrentItem() == 2) {
			if (isSurfaceAvailable()) {
				previewLayout.switchToCard(card);
			}
		} else if (viewPager.getCurrentItem() == 1) {
			if (toggleFaceShotButton != null && toggleFaceShotButton.isSelected()) {
				cameraController.startFaceDetecion();
			}
		}
	}

	public void onCameraReady(final CameraEvent.CameraParameters params) {

		// The flash button shows only when the camera offers more than one mode. If it reports
		// off, on and torch, flashStates becomes off then on.
		if (params.flashModes != null && params.flashModes.size() > 1) {
			flashStates = new ArrayList<>();
			for (ButtonState state : FLASH_DEFAULT_STATES) {
				if (params.flashModes.contains(state.mode)) {
					flashStates.add(state);
				}
			}
			// Picks the state that matches the camera's current mode. If flashState is still unset
			// afterwards, the first kept state is used.
			String flashMode = params.flashMode;
			for(ButtonState state : flashStates) {
				if(state.mode.equals(flashMode)) {
					setFlashState(state);
				}
			}
			if(flashState==null) {
				setFlashState(flashStates.get(0));
			}
			flashModeView.setVisibility(View.VISIBLE);
		} else {
			// With no choice of flash modes the state is cleared, so toggleFlashState becomes a
			// no-op.
			flashState = null;
			flashModeView.setVisibility(View.INVISIBLE);
		}

		if (params.faceDetectionAvailable) {
			toggleFaceShotButton.setVisibility(View.VISIBLE);
		} else {
			toggleFaceShotButton.setVisibility(View.INVISIBLE);
		}

		// Kept for FACE_APPEARED, where the front camera skips vibration.
		this.isFrontCamera = params.isFrontCamera;
		toggleCameraButton.setImageResource(isFrontCamera ? R.drawable.ic_camera_front : R.drawable.ic_camera_rear);
	}

	private void setBlackPanelsHeights(View rootView) {
		final ViewGroup topPanel = (ViewGroup) rootView.findViewById(R.id.topPanel);
		final ViewGroup bottomPanel = (ViewGroup) rootView.findViewById(R.id.bottomPanel);
		// The same top and bottom heights are used for the pager margins in alignRotationSurface.
		Pair<Integer, Integer> heights = CamUtils.calcTopBottomHeights(rootView.getContext());
		topPanel.getLayoutParams().height = heights.first;
		bottomPanel.getLayoutParams().height = heights.second;
	}

	@SuppressWarnings("deprecation")
	private void setFlashState(ButtonState state) {
		this.flashState = state;
		flashModeView.setImageResource(state.drawableId);
		// Updates the icon and passes the mode to the camera together.
		cameraController.setFlashMode(state.mode);
	}

	private void toggleFlashState() {
		if(flashStates!=null) {
			// Steps to the next supported state and wraps. From on at index 2 of three, (2 + 1) %
			// 3 = 0 gives auto. A state not in the list gives index -1, so the first state is
			// picked.
			int idx = flashStates.indexOf(flashState);
			setFlashState(flashStates.get((idx+1)%flashStates.size()));
		}
	}

	public boolean isSurfaceAvailable() {
		return previewLayout != null && previewLayout.surfaceView != null;
	}

	private void renderAndQuit() {
		final CommonApp app = AppImpl.from(getActivity());
		final Decorations decorations = new Decorations(app.db());
		// Renders the card with its decorations into requestOutUri. renderCallback then finishes
		// the activity.
		RenderAndSaveCardTask task = new RenderAndSaveCardTask(getActivity(), decorations, card, requestOutUri);
		task.execute(renderCallback);
	}

	private void openShareFragment() {
		// The card is put on the surface first, so the share page shows it when the pager arrives.
		previewLayout.surfaceView.switchToCard(getActivity(), card);

		ShareFragment fragment = getShareFragment();
		// Reuses an existing share fragment. Otherwise a new one is created, with the messenger
		// params when present, and added under the "share" tag that getShareFragment looks up.
		if (fragment == null) {
			if(params == null) {
				fragment = ShareFragment.newInstance(card);
			} else {
				fragment = ShareFragment.newInstance(card, params);
			}
			((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.pull_in_from_right, R.anim.pull_out_to_right,
							R.anim.pull_in_from_right, R.anim.pull_out_to_right)
					.add(fragment, "share")
					.commit();
		}
		final ShareFragment finalFragment = fragment;
		final Handler handler = new Handler();
		// The adapter update and the animated move to page 2 run in a later main-thread message,
		// after the current event handling returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				toggleCameraAdapter.setShotTaken(finalFragment);
				toggleCameraAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(2, true);
			}
		});
	}

	public void onShutter() {
		// flash animation
		flashAnimation.reset();
		flashAnimation.setStartTime(0L);
		flashOverlay.startAnimation(flashAnimation);
	}

	/*
	 * Events
	 */
	public void onEvent(final SwipeUp event) {
		// Only swipes on the preview page change the effect, and only while a surface exists.
		if (event.pageId == 1 && previewLayout != null && previewLayout.surfaceView!=null) {
			effectManager.nextEffect();
			previewLayout.surfaceView.renderer.useEffect(effectManager.getEffect());
			previewLayout.surfaceView.requestRender();
			indicator.setCurrentItem(effectManager.getPosition());
			delayedShotSequence.reset();
		}
	}

	public void onEvent(final SwipeDown event) {
		if (event.pageId == 1 && previewLayout != null && previewLayout.surfaceView!=null) {
			effectManager.prevEffect();
			previewLayout.surfaceView.renderer.useEffect(effectManager.getEffect());
			previewLayout.surfaceView.requestRender();
			indicator.setCurrentItem(effectManager.getPosition());
			delayedShotSequence.reset();
		}
	}

	public void onEvent(final SwipeRight event) {
		// A right swipe opens the side bar from any page.
		viewPager.setCurrentItem(0, true);
	}

	public void onEvent(final SideBarClick event) {
		setGroup(event.pos);
	}

	/**
	 * Switches the effect group, recounts and repositions the dots, applies the group's current
	 * effect and returns to the preview.
	 */
	private void setGroup(int group) {
		effectManager.setGroup(group);
		indicator.setPageCount(effectManager.effectsCount());
		indicator.setCurrentItem(effectManager.getPosition());
		previewLayout.surfaceView.renderer.useEffect(effectManager.getEffect());
		previewLayout.surfaceView.requestRender();
		viewPager.setCurrentItem(1, true);
	}

	// Preview segment
	public boolean isPreviewOpened() {
		// True only on the share page (2). isSideBarOpened checks page 0 the same way.
		return viewPager != null && viewPager.getCurrentItem() == 2;
	}

	public boolean isSideBarOpened() {
		return viewPager != null && viewPager.getCurrentItem()==0;
	}

	/*
	 * Gallery picture
	 */

	@Nullable
	public Bitmap getGalleryLast() {

		// Asks the media store for image paths, newest first by date taken, and reads just the
		// first row.
		final Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA },
				null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		Bitmap preview = null;
		if (cursor.moveToFirst()) {
			final String imageLocation = cursor.getString(0);
			// The button's tag holds the path last shown. If the newest image is the same, null is
			// returned and setGalleryPreview keeps the current thumbnail.
			if (!TextUtils.isEmpty(imageLocation) && !imageLocation.equals(galleryButton.getTag())) {
				File imageFile = new File(imageLocation);
				if (imageFile.exists()) {
					try {
						// Decodes a square thumbnail at the size of the gallery button.
						final int tempSize = (int) getActivity().getResources().getDimension(R.dimen.camera_last_pic_size);
						preview = BitmapLoader.loadOptimizedForCenterCrop(imageLocation, tempSize, tempSize, false);
						// The tag is set only after a successful decode, so a failed load is
						// retried on the next refresh.
						galleryButton.setTag(imageLocation);
					} catch (IOException e) {
						preview = null;
					}
				}
			}
		}
		Utils.closeSilently(cursor);
		return preview;
	}

	public void setGalleryPreview(Bitmap preview) {
		if (preview != null) {
			ViewGroup.LayoutParams params = galleryButton.getLayoutParams();
			// Forces the button square at the thumbnail size once a real picture is there.
			params.height = params.width = (int) getActivity().getResources().getDimension(R.dimen.camera_last_pic_size);
			galleryButton.setLayoutParams(params);
			galleryButton.setImageBitmap(preview);
		}
	}

	public void setLastGalleryPicture() {
		// Queries and decodes on a background executor, then sets the image on the UI thread. A
		// null result leaves the button unchanged.
		Task.call(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return getGalleryLast();
			}
		}, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<Bitmap, Object>() {
			@Override
			public Object then(Task<Bitmap> task) throws Exception {
				if(task.isCompleted()) {
					setGalleryPreview(task.getResult());
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	public void animateNewBitmap() {
		android.view.animation.Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.new_image_animation);
		galleryButton.startAnimation(in);
	}

	public void setActive(boolean isActive) {
		// Acts only on a real change, so repeated calls never register twice with EventBus.
		// Deactivating also stops any face-shot countdown.
		if (isSegmentActive != isActive) {
			this.isSegmentActive = isActive;
			if (isActive) {
				EventBus.getDefault().register(this);
			} else {
				hideFaceShotAnimation();
				EventBus.getDefault().unregister(this);
			}
		}
	}

	public boolean isSegmentActive() {
		return isSegmentActive;
	}

	public void saveSettings() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor =  pref.edit();
		// Stores the face-detector toggle under FD_ENABLED and then passes the same editor to the
		// controller for its own settings.
		editor.putBoolean("FD_ENABLED", toggleFaceShotButton.isSelected());
		editor.apply();
		cameraController.saveSettings(editor);
	}

	public void loadSettings() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Face detection defaults to on when nothing has been saved.
		toggleFaceShotButton.setSelected(pref.getBoolean("FD_ENABLED", true));
		cameraController.loadSettings(pref);
	}

	/**
	 * Camera events arrive here on the main thread, so the views can be changed directly.
	 */
	public void onEventMainThread(final CameraEvent event) {
		switch(event.getEventType()) {
			case CameraEvent.FACE_APPEARED:
				// Face events start the face-shot timer only while face mode is on. The phone
				// vibrates only with the rear camera.
				if(toggleFaceShotButton.isSelected()) {
					showFaceShotAnimation();
					if(!isFrontCamera) {
						vibrate();
					}
				}
				break;
			case CameraEvent.FACE_DISAPPEARED:
				hideFaceShotAnimation();
				break;
			case CameraEvent.FACE_DETECTION_DISABLED:
				hideFaceShotAnimation();
				break;
			case CameraEvent.GYRO_SHAKE:
				delayedShotSequence.reset();
				break;
			case CameraEvent.CAPTURE_FRAME_TAKEN:
				// The preview is restarted as soon as the frame is taken, before saving finishes.
				cameraController.startPreview();
				break;
			case CameraEvent.CAPTURE_FRAME_SAVED:
				// A saved event without card data means capture failed. The user sees a toast and
				// the card stays as it was.
				if(event.getExtraData()!=null) {
					card = (CardData)event.getExtraData();
					onFrameSaved(card);
				} else {
					Toast.makeText(getActivity(), R.string.capturePhotoFailed_toastText, Toast.LENGTH_LONG).show();
				}
				break;
			case CameraEvent.COUNTDOWN_END:
				countdownEnd();
				// Shoots only if face mode or a delay is still on when the countdown ends. Turning
				// both off in the meantime cancels the shot.
				if(toggleFaceShotButton.isSelected() || toggleDelayButton.getState()!=ToggleDelayButton.State.OFF) {
					cameraController.takeShot();
				}
				break;
			case CameraEvent.COUNTDOWN_TICK:
				countdownTick((Integer)event.getExtraData());
				break;
			case CameraEvent.CAMERA_READY:
				onCameraReady((CameraEvent.CameraParameters) event.getExtraData());
				break;
			case CameraEvent.ON_SHUTTER:
				onShutter();
				break;
		}
	}

	private void vibrate() {
		((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}

	/**
	 * Stopping the sequence here also cancels any pending face shot, not just the ring.
	 */
	private void hideFaceShotAnimation() {
		delayedShotSequence.stop();
		faceShotTimer.setVisibility(View.INVISIBLE);
	}

	private void showFaceShotAnimation() {
		faceShotTimer.setVisibility(View.VISIBLE);
		// The face-shot sequence is started with the fixed values 101 and 20. countdownTick turns
		// its ticks into the ring's progress.
		delayedShotSequence.start(101, 20);
	}

	public void countdownEnd() {
		faceShotTimer.setVisibility(View.INVISIBLE);
	}

	/*
	 * Count down animation
	 */
	public void countdownTick(int timerValue) {
		if (toggleFaceShotButton.isSelected()) {
			// In face mode, values below 50 leave the ring empty. Above that it fills as (v − 50)
			// / 50: 100 gives 1.0 and 75 gives 0.5.
			boolean stoppedStage = timerValue < 50;
			float progress = stoppedStage ? 0 : ((timerValue - 50) / (float) 50);
			faceShotTimer.setProgress(progress);
		} else if(toggleDelayButton.getState() != ToggleDelayButton.State.OFF){
			final TextView countdownLabel = (TextView) getView().findViewById(R.id.contdownText);
			final android.view.animation.Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_countdown_animation);
			animation.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(android.view.animation.Animation animation) {
					countdownLabel.setVisibility(View.INVISIBLE);
				}
			});
			countdownLabel.setVisibility(View.VISIBLE);
			// Shows the tick value plus one, so ticks 2, 1 and 0 display as 3, 2 and 1.
			countdownLabel.setText(Integer.toString(timerValue + 1));
			countdownLabel.startAnimation(animation);
		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves every button. Each branch is chosen by view id, including the
		// R.id.edit id the messenger send button takes over.
		int id = v.getId();
		if (id == R.id.toggleCameraButton) {
			cameraController.toggleCamera();
			// Switching cameras saves settings, so the controller can store the chosen camera.
			saveSettings();
		} else if (id == R.id.random) {
			shuffle();
		} else if(id == R.id.edit) {
			if(params == null) {
				editor();
			} else {
				// In the messenger flow, the edit-id button is the send button. Its click goes to
				// the share fragment.
				getShareFragment().onClick(v);
			}
		} else if (id == R.id.flashModeSelector) {
			toggleFlashState();
		} else if (id == R.id.toggleDelay) {
			// Delay and face shot are exclusive. Changing the delay turns face mode off and stops
			// its timers.
			if(toggleFaceShotButton.isSelected()) {
				stopAllTimers();
				switchSelected(toggleFaceShotButton);
				toggleFaceDetection();
			}
			saveSettings();
		} else if (id == R.id.toggleBlur) {
			toggleBlur();
		} else if (id == R.id.toggleFaceDetector) {
			// Turning face mode on or off resets the delay button and stops any countdown before
			// flipping the detector.
			toggleDelayButton.reset();
			stopAllTimers();
			switchSelected(v);
			toggleFaceDetection();
			saveSettings();
		} else if (id == R.id.toggleVignette ) {
			toggleVignette();
		} else if (id == R.id.openGallery) {
			openGallery();
		} else if(id == R.id.material_menu_button) {
			// Opens the side bar from the preview or share page, and closes it back to the
			// preview.
			viewPager.setCurrentItem(viewPager.getCurrentItem()==0 ? 1 : 0, true);
		}
	}

	/**
	 * Only takes effect if called before onCreateView, which swaps the edit and send buttons based
	 * on it.
	 */
	public void setParams(MessengerThreadParams params) {
		this.params = params;
	}

}
