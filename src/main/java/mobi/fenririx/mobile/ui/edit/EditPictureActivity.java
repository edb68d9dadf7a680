/*
 * Runs a picture-card editor. It builds a CardData from saved state, an extra or an incoming
 * share, view or crop intent, and previews it on a GLSurfaceView driven by PreviewRenderer and
 * PictureRendererFrameProvider. Frame, glow, watermark and caption views sit on top of the
 * preview. Taps in the decoration selector and toolbar change fields on the card, and
 * onCardParamsChanged pushes the card's state to the renderer and the overlay views. The intent
 * action picks an ActivityMode, which decides what the done button does: open a share dialog,
 * render and save, return a crop, or queue the card for posting. The GL view is removed in onPause
 * and rebuilt in onResume, so glSurfaceView and renderer are replaced and code that touches them
 * checks for null.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.BitmapInput;
import mobi.fenririx.common.Exif;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.CorruptionCheckTask;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.gl.FrameDrawnListener;
import mobi.fenririx.mobile.gl.PreviewGlView;
import mobi.fenririx.mobile.gl.PreviewRenderer;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.card.BgrBitmap;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.card.post.RenderAndSaveCardTask;
import mobi.fenririx.mobile.model.sharelink.ShareLinkService;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.ProgressDialog;
import mobi.fenririx.mobile.ui.dialogs.RateUtils;
import mobi.fenririx.mobile.ui.dialogs.share.RenderAndShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.adapter.Mode;
import mobi.fenririx.mobile.ui.edit.adapter.OnItemClickListener;
import mobi.fenririx.mobile.ui.edit.adapter.ScrollingSelectorAdapter;
import mobi.fenririx.mobile.ui.edit.widget.CaptionEditText;
import mobi.fenririx.mobile.ui.edit.widget.TransitionDrawable;

/**
 * Serves as the share adapter's render host through renderAndSave and proceedShare, and receives
 * the renderer's first-frame notice through onFrameDrawn.
 */
public class EditPictureActivity extends BcamDefaultActivity implements RenderAndShareAdapter.RenderActivityActions,
		FrameDrawnListener {

	/**
	 * Intent extra carrying a serialized CardData; extractParams uses it when there is no saved
	 * instance state.
	 */
	public static final String EXTRA_CARD_DATA = "card_data";
	/**
	 * When true, a finished share triggers the rating prompt, and orientation is re-read from EXIF
	 * unless the card origin is 1.
	 */
	public static final String EXTRA_INTERNAL_LAUNCH = "internal_launch";
	/**
	 * Integer origin stored on the card; without it, external intents get
	 * OriginExternalShareRequest and other launches hit a debug assertion.
	 */
	public static final String EXTRA_ORIGIN = "origin";

	/**
	 * Key for the card in onSaveInstanceState; extractParams prefers it over every intent source.
	 */
	public static final String SAVE_CARD_DATA = "card_data";

	/**
	 * Read only when the action is ACTION_RENDER_AND_SAVE; it becomes resultOutputUri.
	 */
	public static final String EXTRA_OUTPUT_URI = "output_uri";

	public static final String EXTRA_PREVIEW = "preview";

	public static final String ACTION_SEND_TO_GAME_FEED = "mobi.fenririx.mobile.ui.EditPictureActivity.action.game";
	public static final String ACTION_RENDER_AND_SAVE = "mobi.fenririx.mobile.ui.EditPictureActivity.action.render";

	/**
	 * extractParams sets this from the intent action, and onDoneButtonClick switches on it.
	 */
	public static enum ActivityMode {
		DEFAULT, RENDER_AND_SAVE, SHARE, CROP, SEND_TO_GAME_FEED
	}

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog.
	 */
	private static final int CONFIRM_EXIT_DIALOG = 0;
	public static final int SHARE_DIALOG = 2;
	public static final int SAVE_CARD_PROGRESS_DIALOG = 11;

	/**
	 * Makes sure the rating counter is bumped at most once per activity instance, even if the card
	 * is shared several times.
	 */
	private boolean cntIncreaced;

	/**
	 * Leaves the editor after the user confirms that unsaved changes may be discarded.
	 */
	private final DialogInterface.OnClickListener onConfirmExitDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Activities.finishActivity(EditPictureActivity.this);
		}
	};

	/**
	 * Cancel does nothing, so the editor stays open with the card unchanged.
	 */
	private final DialogInterface.OnClickListener onExitDialogCancelPressedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Builds the three dialogs this activity shows and passes other ids to the superclass. The
	 * share adapter is created on first use and kept in a field, because
	 * renderAndSaveCardTaskProgressListener later calls postRenderAction on that same instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		if (id == CONFIRM_EXIT_DIALOG) {
			AlertDialog dlg = new AlertDialog(this);
			d = dlg;
			dlg.setMessage(R.string.editCard_confirmExit_dialog_message);
			dlg.setPositiveButton(R.string.dialog_exitButton, onConfirmExitDialogConfirmPressedListener);
			dlg.setNegativeButton(R.string.dialog_cancelButton, onExitDialogCancelPressedListener);
		} else if (id == SAVE_CARD_PROGRESS_DIALOG) {
			ProgressDialog dialog = new ProgressDialog(this);
			d = dialog;
			dialog.setMessage(R.string.editCard_saveCard_dialog_message);
		} else if (id == SHARE_DIALOG) {
			Auth auth = AppImpl.from(this).auth();
			if (shareAdapter == null) {
				shareAdapter = new RenderAndShareAdapter(this, auth, this, ShareLinkService.class);
			}
			ShareDialog dialog = new ShareDialog(this, auth, shareAdapter);
			dialog.setShowSendToBcamButton(false); 
			d = dialog;
		} else {
			d = super.onCreateDialog(id);
		}
		return d;
	}


	/**
	 * Looks up the target activity class by name at run time; if the class cannot be loaded the
	 * exception is swallowed and no navigation happens. CLEAR_TOP brings an existing instance
	 * forward and closes the activities above it.
	 */
	protected void onShareFinish(boolean justSavedToGallery, String requestKey) {
		try {
			Intent intent = new Intent(this, Class.forName("mobi.fenririx.editork.ui.main.MainActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("page", 1);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
		}
	}
	/**
	 * Created lazily by onCreateDialog for SHARE_DIALOG; null until the share dialog has been
	 * shown once.
	 */
	protected RenderAndShareAdapter shareAdapter;

	/**
	 * Maps each of the five selector buttons registered in onCreate to its Mode; setMode uses it
	 * to highlight the active button, and the click listener uses it to find the clicked mode.
	 */
	private final Map<View, Mode> modesButtons = new HashMap<View, Mode>(5);
	private GestureDetector gestureDetector;
	/**
	 * Overlay with crop and resize hints; shown by showCropResizeArrowsAnimation and hidden once a
	 * circle is picked.
	 */
	private View cropResizeOverlay;

	private HListView scrollingSelector;
	private ScrollingSelectorAdapter scrollingSelectorAdapter;

	/**
	 * Created lazily by getDecorations. In onCreate the first call happens while building the
	 * renderer, so later direct reads of this field there see a non-null value.
	 */
	private Decorations decorations;

	/**
	 * Set from the service connection and cleared on disconnect; onRetryClick checks it before
	 * starting a sync.
	 */
	private DecorationsSyncService.Binder decorationsSyncServiceBinder;

	private GLSurfaceView glSurfaceView;
	/**
	 * Pulse that drives the circle bounding value. The start animation goes 0 to 1 and then hands
	 * over to a stop animation that goes 1 to 0, so at most one of these is live at a time.
	 */
	private Animation boundingStartAnimation;
	private Animation boundingStopAnimation;

	/**
	 * Called by the renderer after it draws a frame; only the first call after each renderer
	 * creation does work. The UI work is posted with runOnUiThread so views are only touched on
	 * the main thread. It clears the placeholder image in frameView (the frame decoration lives in
	 * its background), fades it out over 150 ms, and shows the crop arrows 800 ms later.
	 */
	@Override 
	public void onFrameDrawn() {
		if (!firstFrameDrawn) {
			firstFrameDrawn = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView imgStub = (ImageView) findViewById(R.id.frameView);
					imgStub.setImageDrawable(null);
					android.view.animation.Animation a = AnimationUtils.loadAnimation(EditPictureActivity.this, android.R.anim.fade_out);
					a.setDuration(150);
					imgStub.startAnimation(a);
					new android.os.Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showCropResizeArrowsAnimation();
						}
					}, 800);
				}
			});
		}
	}

	/**
	 * Capture strategies chosen by getCaptureMethod and run by captureImage before the done
	 * action.
	 */
	public static final int CAPTURE_NORMAL = 0;
	public static final int CAPTURE_UI = 1;
	public static final int CAPTURE_SCREEN = 2;

	/**
	 * Matches Build.DEVICE against a fixed list of prefixes; a match sends capture through
	 * captureScreen.
	 */
	public static boolean needsGalaxyYHack() {
		return Build.DEVICE.startsWith("GT-S5360") || Build.DEVICE.startsWith("GT-S5830") || Build.DEVICE.startsWith("GT-S5570I")
				|| Build.DEVICE.startsWith("GT-S5300") || Build.DEVICE.startsWith("V768") || Build.DEVICE.startsWith("GT-S5363")
				|| Build.DEVICE.startsWith("GT-S6802") || Build.DEVICE.startsWith("GT-B5512") || Build.DEVICE.startsWith("GT-S6102")
				|| Build.DEVICE.startsWith("cayman") || Build.DEVICE.startsWith("warp2");
	}
	/**
	 * The card being edited. Decoration ids of 0 mean none selected, and a null card after
	 * extractParams makes onCreate finish the activity.
	 */
	private CardData card;
	/**
	 * Reset each time a renderer is created, so onFrameDrawn runs its placeholder fade once per
	 * renderer.
	 */
	private boolean firstFrameDrawn;
	private boolean internalLaunch;

	// GLSurfaceView fields
	private PictureRendererFrameProvider frameProvider;
	/**
	 * Replaced by safeGLResume after each pause, so other objects must not keep the old instance.
	 */
	private PreviewRenderer renderer;
	public ArrayList<Long> touchedGroups = new ArrayList<Long>();
	
	/**
	 * Inflated from a ViewStub on first need, so it is null until a caption is shown or edited.
	 */
	private CaptionEditText captionEditText;

	/**
	 * setEditingCaption stores this flag; toggleTextMode flips it.
	 */
	private boolean isEditingCaption;

	/**
	 * Every text change writes the caption into the card and drops the editing background.
	 */
	private final TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			card.caption = s.toString();
			setEditingCaption(false);
		}
	};

	private View frameView;
	private ImageView glowView;
	private ImageView watermarkView;
	
	/**
	 * Target for ACTION_RENDER_AND_SAVE; otherwise it stays null.
	 */
	private Uri resultOutputUri;
	private View toggleSharpenButton;
	/**
	 * True while TransformController reports a touch; onCardParamsChanged then leaves the overlay
	 * views alone while they fade out.
	 */
	private boolean showOriginal;

	/**
	 * Handler and runnables that let touch events queue the overlay hide and show animations on
	 * the main thread.
	 */
	private android.os.Handler handler;

	private Runnable startHidingRunnable;

	private Runnable startShowingRunnable;

	private android.view.animation.Animation hideAnimation;

	private android.view.animation.Animation showAnimation;
	protected ActivityMode activityMode;

	/**
	 * Returns the decoration for the id, or the entry stored under id 0 if the id is missing. For
	 * example, with filters stored under 0, 3 and 7, asking for 5 returns the one under 0. The
	 * result is null only if both lookups miss.
	 */
	private static <T extends CardDecoration> T getItemByDecorationIdOrDefault(Map<Integer, T> items, int decorationId) {
		T item = items.get(decorationId);
		if (null == item) {
			item = items.get(0);
		}
		return item;
	}

	/**
	 * ViewStub.inflate may only run once, because the stub is replaced in the hierarchy; the null
	 * check on captionEditText guards that.
	 */
	private void checkStubInflated() {
		if (captionEditText == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.edittextstub);
			captionEditText = (CaptionEditText) stub.inflate();
			// The text is set before the watcher is attached, so loading the saved caption does
			// not fire afterTextChanged.
			captionEditText.setText(card.caption);
			captionEditText.addTextChangedListener(watcher);
		}
	}

	/**
	 * Turning editing off never inflates the stub: the view is only touched when editing starts or
	 * the caption view already exists.
	 */
	public void setEditingCaption(boolean isEditing) {
		isEditingCaption = isEditing;
		if (isEditing || captionEditText != null) {
			checkStubInflated();
			if (isEditing) {
				Drawable background = getResources().getDrawable(R.drawable.edit_card_edittext_background);
				captionEditText.setBackgroundDrawable(background);
			} else {
				captionEditText.setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Cross-fades from the watermark being shown to the new bitmap over 100 ms. When nothing is
	 * shown yet, it sets the new image directly, since there is nothing to fade from.
	 */
	private void setWatermarkWithTransition(ImageView watermarkView, Bitmap newWatermark) {
		BitmapDrawable[] drawables = new BitmapDrawable[] { 
				(BitmapDrawable) currentWatermarkDrawable(),
				new BitmapDrawable(getResources(), newWatermark), 
		};

		if (null == drawables[0]) {
			watermarkView.setImageDrawable(drawables[1]);
			return;
		}
		TransitionDrawable watermarkTransition = new TransitionDrawable(drawables, drawables[0].getIntrinsicWidth(),
				drawables[0].getIntrinsicHeight(), newWatermark.getWidth(),
				newWatermark.getHeight(), 0);

		watermarkTransition.setCrossFadeEnabled(true);
		watermarkView.setImageDrawable(watermarkTransition);
		watermarkTransition.startTransition(100);
	}

	/**
	 * While a transition is running, returns its second layer, the newest image, so quick repeated
	 * taps fade from the latest watermark and do not nest transitions.
	 */
	private Drawable currentWatermarkDrawable() {
		Drawable drawable = watermarkView.getDrawable();
		if (drawable instanceof TransitionDrawable) {
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		} else if (drawable instanceof BitmapDrawable) {
			return drawable;
		}
		return drawable;
	}

	/**
	 * Syncs the card's state to the GL renderer and the overlay views. It returns at once while
	 * the GL view is torn down between onPause and onResume. Renderer parameters are always
	 * pushed, followed by one redraw request. Overlays, caption, selector highlights and watermark
	 * are refreshed only when the original is not being shown. Decoration images are requested at
	 * the square pictureSize dimension.
	 */
	public void onCardParamsChanged() {
		if (glSurfaceView == null) {
			return;
		}
		final int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.pictureSize);

		renderer.useEffect(card.effect);
		renderer.useBeautifier(card.beautifier);
		renderer.useCircle(card.circle);
		renderer.useSharpness(card.sharpness);
		
		glSurfaceView.requestRender();
		if (!showOriginal) {
			glowView.setImageDrawable(null);
			// Filter id 0 means no glow, so the view is hidden and no image lookup happens.
			if (card.filter == 0) {
				glowView.setVisibility(View.GONE);
			} else {
				glowView.setVisibility(View.VISIBLE);
				Filter filter = getItemByDecorationIdOrDefault(decorations.getFilters(), card.filter);
				glowView.setImageBitmap(filter.getImage(this, dimensionPixelSize, dimensionPixelSize));
			}
			Frame frame = null;
			// Clears the old background first, so a removed or changed frame never leaves a stale
			// image behind.
			frameView.setBackgroundDrawable(null);
			if (card.frame != 0) {
				frameView.setVisibility(View.VISIBLE);
				frame = getItemByDecorationIdOrDefault(decorations.getFrames(), card.frame);
				
				// Compound frames combine a top and a bottom image in a FrameDrawable; other
				// frames use a single bitmap.
				if (frame.isCompound()) {
					FrameDrawable frameDrawable = new FrameDrawable(
							frame.getImage(this, dimensionPixelSize, dimensionPixelSize), 
							frame.getBottomImage(this, dimensionPixelSize, dimensionPixelSize));
					frameView.setBackgroundDrawable(frameDrawable);
				} else {
					frameView.setBackgroundDrawable(new BitmapDrawable(frame.getImage(this, dimensionPixelSize, dimensionPixelSize)));
				}
				
			} else {
				frameView.setVisibility(View.GONE);
			}
			if (card.withCaption) {
				checkStubInflated();
				captionEditText.setVisibility(View.VISIBLE);
				// The caption style follows the selected frame, or the first built-in frame when
				// none is selected.
				captionEditText.setTextStyleFromFrame(frame != null ? frame : Decorations.FRAMES[0]);
			} else {
				if (captionEditText != null) {
					captionEditText.setVisibility(View.GONE);
				}
			}
			toggleTextButton.setSelected(card.withCaption);
			// Keeps the selector highlights in step with the card after any change, including
			// changes from saved state or toggles.
			scrollingSelectorAdapter.setCurrentItem(Mode.CIRCLES, card.circle);
			scrollingSelectorAdapter.setCurrentItem(Mode.EFFECTS, card.effect);
			scrollingSelectorAdapter.setCurrentItem(Mode.GLOWS, card.filter);
			scrollingSelectorAdapter.setCurrentItem(Mode.FRAMES, card.frame);
			scrollingSelectorAdapter.setCurrentItem(Mode.BEAUTIFIERS, card.beautifier);
			// Until the user picks a watermark with toggleWatermark, it is recomputed from the
			// current card and decorations on every change.
			if(!manualWatermark) {
				card.watermark = cardWatermark();
			}
			watermarkView.setVisibility(View.VISIBLE);
			setWatermarkImage(card.watermark, false);
			
		}
	}

	private View toggleTextButton;

	/**
	 * exitSelectMode runs before the toggle because setMode can reset isEditingCaption. For
	 * example, with mode EFFECTS and editing off, setMode(OFF) writes false and the toggle then
	 * turns editing on.
	 */
	private void toggleTextMode() {
		card.withCaption = !card.withCaption;
		exitSelectMode();
		setEditingCaption(!isEditingCaption);
		onCardParamsChanged();
	}

	/**
	 * OFF means the decoration selector is hidden and no mode button is selected.
	 */
	private Mode mode = Mode.OFF;

	public Mode getMode() {
		return mode;
	}

	/**
	 * Does nothing if the mode is unchanged. Otherwise it shows or hides the selector, switches
	 * the adapter's content, ends caption editing, and updates the button highlights. Bounding
	 * mode is turned on only for CIRCLES. Each mode's saved scroll position is restored, or the
	 * list starts at the first item.
	 */
	public void setMode(Mode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			scrollingSelector.setVisibility(mode == Mode.OFF ? View.GONE : View.VISIBLE);
			scrollingSelectorAdapter.switchTo(mode);

			setEditingCaption(false);

			Collection<View> buttons = modesButtons.keySet();
			for (View button : buttons) {
				button.setSelected(modesButtons.get(button) == mode);
			}
			transformController.setBoundingMode(mode == Mode.CIRCLES);

			if (mode != Mode.OFF) {
				Long scroll = savedScrollPosition.get(mode);
				if (scroll != null) {
					// The value is the packed index and offset written by saveScrollingPosition.
					scrollingSelector.setScrollTo(scroll);
				} else {
					scrollingSelector.setScrollTo(0L);
				}
			}
		}
	}
	
	/**
	 * Handles pan and zoom gestures on the overlay and changes the card's transform; created in
	 * onCreate after frameProvider.
	 */
	TransformController transformController;

	// Controls and event listening

	private final OnItemClickListener adapterClickListener = new OnItemClickListener() {
		// Every case toggles: tapping the decoration that is already selected clears it to 0, and
		// tapping another selects it. For example, tapping circle 4 while card.circle is 4 sets it
		// to 0. Each case ends with onCardParamsChanged.
		@Override
		public void onDecorationItemClick(Mode mode, CardDecoration decoration) {
			switch (mode) {
			case CIRCLES:
				// Picking a circle hides the crop hint arrows so they do not cover the circle
				// being placed.
				if (cropResizeOverlay.getVisibility() == View.VISIBLE) {
					cropResizeOverlay.setVisibility(View.GONE);
					cropResizeOverlay.startAnimation(fadeOutAnimation);
				}
				card.circle = card.circle != decoration.id ? decoration.id : 0;
				renderer.useCircle(card.circle);
				// Restarts the bounding pulse so a newly picked circle shows its area; with no
				// circle, only the stop happens.
				stopAnimation();
				if (card.circle != 0) {
					startAnimation();
				}
				break;
			case EFFECTS:
				card.effect = card.effect != decoration.id ? decoration.id : 0;
				// An effect whose shader failed to load stays selected; the user only sees a
				// toast.
				boolean shaderValid = renderer.isShaderValid(card.effect);
				if(!shaderValid) {
					(Toast.makeText(EditPictureActivity.this, R.string.loadShaderFailed_toastText, Toast.LENGTH_LONG)).show();
				}
				break;
			case GLOWS:
				card.filter = card.filter != decoration.id ? decoration.id : 0;
				break;
			case FRAMES:
				card.frame = card.frame != decoration.id ? decoration.id : 0;
				break;
			case BEAUTIFIERS:
				card.beautifier = card.beautifier != decoration.id ? decoration.id : 0;
				break;
			default:
				break;
			}
			onCardParamsChanged();
		}

		@Override
		public void onGroupItemClick(int itemIndex, boolean isExpanded) {
			// Scrolls an expanded group to the left edge so its children come into view.
			if (isExpanded) {
				scrollingSelector.scrollItemToLeft(itemIndex);
			}
		}

		@Override
		public void onRetryClick() {
			// Starts a sync only while bound to a service that is not already running, and only if
			// the network is up; otherwise the user gets a toast.
			if (decorationsSyncServiceBinder != null && !decorationsSyncServiceBinder.isRunning()) {
				if (Utils.isNetworkAvailable(EditPictureActivity.this)) {
					Intent intent = new Intent(EditPictureActivity.this, DecorationsSyncService.class);
					startService(intent);
				} else {
					CustomToast.create(EditPictureActivity.this, R.string.network_not_available).show();
				}
			}
		}
	};

	/**
	 * Animates the bounding value back to 0. glSurfaceView is checked because the animation can
	 * outlive onPause, which nulls the view; completion forces exactly 0.
	 */
	private Animation.Callback onBoundingStopAnimationListener = new Animation.Callback() {
		@Override
		public void onAnimatedPropertyChanged(final float animatedPropertyValue) {
			if (glSurfaceView != null) {
				frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, animatedPropertyValue);
				glSurfaceView.requestRender();
			}
		}

		@Override
		public void onAnimationComplete() {
			if (glSurfaceView != null) {
				frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 0.0f);
				glSurfaceView.requestRender();
			}
		}
	};

	/**
	 * Animates the bounding value up to 1. On completion it clears its own field and starts the
	 * 1-to-0 stop animation, so stopAnimation only ever has one of the two to stop.
	 */
	private Animation.Callback onBoundingStartAnimationListener = new Animation.Callback() {
		@Override
		public void onAnimatedPropertyChanged(final float animatedPropertyValue) {
			frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, animatedPropertyValue);
			if (glSurfaceView != null) {
				glSurfaceView.requestRender();
			}
		}

		@Override
		public void onAnimationComplete() {
			frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 1.0f);
			if (glSurfaceView != null) {
				glSurfaceView.requestRender();
			}

			boundingStartAnimation = null;
			boundingStopAnimation = new Animation(onBoundingStopAnimationListener);
			boundingStopAnimation.start(1.0f, 0.0f, 5.0f);
		}
	};

	/**
	 * Sharpen toggle state, 0 or 1, copied into card.sharpness on each tap.
	 */
	private int sharpenIndex = 0;
	/**
	 * Forwards the sync service binder to the activity and the selector adapter, and passes null
	 * when the service disconnects.
	 */
	private ServiceConnection decorationsSyncServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			setDecorationsSyncServiceBinder((DecorationsSyncService.Binder) service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			setDecorationsSyncServiceBinder(null);
		}
	};

	/**
	 * On DecorationsUpdated messages, refreshes the selector and rebuilds the GL programs;
	 * unregistered in onDestroy.
	 */
	private final Handler<DecorationsSyncService.DecorationsUpdated> decorationsUpdatedHandler = new Handler<DecorationsSyncService.DecorationsUpdated>(
			DecorationsSyncService.DecorationsUpdated.class) {
		@Override
		protected void handle(DecorationsSyncService.DecorationsUpdated message) {
			onDecorationsUpdated();
		}
	};

	/**
	 * Dropdown entries by index: 0 shows the crop hints, 1 rotates, 2 mirrors, 3 toggles the
	 * source shape. Indexes 0 to 2 also set bits 1, 2 and 4 in geometryOperations, and only bit 2
	 * counts in cardIsDirty. The index order must match R.array.cropResize_dropdownList.
	 */
	private final DropDownList.OnItemSelectedListener onRotateCropSelectedListener = new DropDownList.OnItemSelectedListener() {

		@Override
		public void onItemSelected(DropDownList view, int index) {
			transformController.setBoundingMode(false);
			exitSelectMode();
			setEditingCaption(false);
			if (index == 0) {
				card.geometryOperations |= 1;
				showCropResizeArrowsAnimation();
			} else if (index == 1) {
				card.geometryOperations |= 2;
				card.rotate();
				// After rotating or mirroring the card, the frame provider and the transform
				// controller need the new orientation so the preview and gestures agree.
				frameProvider.setOrientation(card.getOrientation());
				
				transformController.onRotationChanged();
				
				
			} else if (index == 2) {
				card.geometryOperations |= 4;
				card.mirror();
				frameProvider.setOrientation(card.getOrientation());
				transformController.onRotationChanged();
				
			} else if (index == 3) {
				toggleSourceShape();
			}
		}
	};

	// ------ On touch listener for picture view -----------------------------

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns the detector's result, so the touch is consumed only when the detector
			// handles it.
			return gestureDetector.onTouchEvent(event);
		}
	};

	// ------ Done action --------------------------------------------------------------

	private void resultCrop(CardData card, Uri outputUri) {
		// Unlike renderAndSave, this path does not show the progress dialog; cropListener still
		// tries to dismiss it.
		RenderAndSaveCardTask renderAndSaveCardTask = new RenderAndSaveCardTask(this, decorations, card, outputUri);
		renderAndSaveCardTask.execute(cropListener);
	}

	/**
	 * On success, hands the saved Uri to cropHelper; errors are only logged.
	 */
	private final CallbackAsyncTask.Callback<Uri> cropListener = new CallbackAsyncTask.Callback<Uri>() {
		@Override
		public void onFinish(CallbackAsyncTask<Uri> task, Uri result, Throwable exception) {
			if (exception == null) {
				cropHelper.onSaveClicked(result, EditPictureActivity.this);
			} else {
				Log.e(exception);
			}
			// dismissDialog throws if the dialog was never shown, which is the case on the crop
			// path, so the exception is ignored.
			try {
				dismissDialog(SAVE_CARD_PROGRESS_DIALOG);
			} catch (Exception e) {
				// silent
			}
		}
	};

	/**
	 * Builds the Decorations from the app database on first use and reuses it afterwards.
	 */
	private Decorations getDecorations() {
		if (decorations == null) {
			CommonApp app = AppImpl.from(this);
			decorations = new Decorations(app.db());
		}
		return decorations;
	}

	/**
	 * Drives the confirm-exit dialog. Any chosen decoration, a caption, or a rotation (bit 2)
	 * makes the card dirty. A mirror alone (geometryOperations 4) or a crop hint (bit 1) does not.
	 */
	private boolean cardIsDirty() {
		return card.effect != 0 || card.filter != 0 || card.frame != 0 || card.beautifier != 0 || card.circle != 0 || Utils.isNotEmpty(card.caption) || (card.geometryOperations & 2) == 2;
	}

	/**
	 * Only created in CROP mode, and only used by cropListener.
	 */
	private CropHelper cropHelper;
	/**
	 * Asks for confirmation only when cardIsDirty reports changes.
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cardIsDirty()) {
				showDialog(CONFIRM_EXIT_DIALOG);
			} else {
				Activities.finishActivity(EditPictureActivity.this);
			}
		}
	};

	private View.OnClickListener onWatermarkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleWatermark();
		}
	};

	public int cardWatermarkPos() {
		return CardsUtils.cardWatermarkPos(card, decorations);
	}
	
	public int cardWatermark() {
		return CardsUtils.cardWatermark(card, decorations);
	}

	private boolean manualWatermark = false;

	/**
	 * Cycles the 1-based watermark number and stops automatic updates from onCardParamsChanged.
	 * With three watermarks: 0 goes to 2, 2 to 3, 3 to 4, which wraps to 1, then 1 goes to 2.
	 */
	public void toggleWatermark() {
		manualWatermark = true;
		if (card.watermark == 0) {
			card.watermark+=2;
		} else {
			 card.watermark++;
		}
		if (card.watermark > CardsUtils.watermarks.size()) {
			card.watermark = 1;
		}
		setWatermarkImage(card.watermark, true);
	}

	/**
	 * Called on a decorations update: gives the adapter the new data and rebuilds the renderer's
	 * shader programs.
	 */
	private void onDecorationsUpdated() {
		scrollingSelectorAdapter.decorationsChanged(decorations);
		renderer.createPrograms(decorations);
		renderer.requestProgramUpdates();
	}

	/**
	 * Stops any running pulse first, so only one animation writes the bounding value.
	 */
	private void startAnimation() {
		stopAnimation();
		boundingStartAnimation = new Animation(onBoundingStartAnimationListener);
		boundingStartAnimation.start(0.0f, 1.0f, 5.0f);
	}

	/**
	 * A start animation is checked first. While it runs, no stop animation exists, because the
	 * stop animation is only created when the start one completes.
	 */
	private void stopAnimation() {
		if (boundingStartAnimation != null) {
			boundingStartAnimation.stop();
			boundingStartAnimation = null;
		} else if (boundingStopAnimation != null) {
			boundingStopAnimation.stop();
			boundingStopAnimation = null;
		}
	}

	/**
	 * Renders the card offscreen at 640x640 through CardsUtils while renderer capturing is on;
	 * bordered sources use the bordered frame builder.
	 */
	private void captureOnUIThread() {
		PreviewRenderer.enableCapturing();

		try {
			BgrBitmap bitmap;
			if (card.sourceType == CardData.SOURCE_TYPE_BORDERED) {
				bitmap = CardsUtils.createRendererFrameWithBorders(this, card, 640);
			} else {
				bitmap = CardsUtils.createRendererFrame(this, card, 640);
			}
			CardsUtils.applyEffect(bitmap, 640, 640, card.effect, card.beautifier, card.sharpness, card.circle,
					card.boundingRadius, card.boundingX, card.boundingY, card.getOrientation(), decorations, 
					this);
		} catch (IOException e) {
			return;
		}

		PreviewRenderer.stopCapturing();
	}

	/**
	 * Turns capturing on, requests a GL render, and polls every 50 ms until the GL thread
	 * publishes PreviewRenderer.frameBitmap. The calling thread is blocked until then. The capture
	 * is then scaled to 640x640.
	 */
	private void captureScreen() {
		PreviewRenderer.enableCapturing();
		glSurfaceView.requestRender();
		while (PreviewRenderer.frameBitmap == null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
			}
		}
		PreviewRenderer.frameBitmap = Bitmap.createScaledBitmap(PreviewRenderer.frameBitmap, 640, 640, true);

		PreviewRenderer.stopCapturing();
	}

	/**
	 * CAPTURE_NORMAL does nothing here.
	 */
	private void captureImage() {
		final int captureMethod = getCaptureMethod();
		switch (captureMethod) {
		case CAPTURE_UI:
			captureOnUIThread();
			break;
		case CAPTURE_SCREEN:
			captureScreen();
			break;
		default:
			break;
		}
	}

	private int getCaptureMethod() {
		// The device list wins first. Then API levels below HONEYCOMB use CAPTURE_UI, and all
		// others use CAPTURE_NORMAL.
		return needsGalaxyYHack() ? CAPTURE_SCREEN : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? CAPTURE_UI : CAPTURE_NORMAL;
	}

	/**
	 * Switches between bordered and original source. It clears the card matrix so the transform
	 * starts fresh, reloads the frame into the provider, and resets the controller to match.
	 */
	private void toggleSourceShape() {
		if (card.sourceType == CardData.SOURCE_TYPE_BORDERED) {
			card.sourceType = CardData.SOURCE_TYPE_ORIGINAL;
		} else {
			card.sourceType = CardData.SOURCE_TYPE_BORDERED;
		}
		card.matrix = null;
		frameProvider.load(this, card);
		transformController.resetAlgebra();
	}

	// ------ Handlers -------------------------------------------------------
	private final View.OnClickListener onSelectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saves the scroll position of the mode being left before switching; tapping the
			// active mode's button closes the selector.
			saveScrollingPosition();
			Mode newMode = modesButtons.get(v);
			setMode(EditPictureActivity.this.mode == newMode ? Mode.OFF : newMode);
		}
	};

	/**
	 * Packed scroll position for each mode, filled by saveScrollingPosition and read by setMode.
	 */
	private EnumMap<Mode, Long> savedScrollPosition = new EnumMap<Mode, Long>(Mode.class);

	private final Handler<StateChanged> authStateChangedhandler = new Handler<StateChanged>(StateChanged.class) {
		@Override
		protected void handle(StateChanged message) {
			// The adapter changes what it offers depending on login state.
			scrollingSelectorAdapter.setLoggedIn(message.isLoggedIn);
		}
	};

	private View.OnClickListener onSharpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (glSurfaceView != null) {
				// toggles sharpenIndex between 0 and 1
				sharpenIndex = Math.abs(sharpenIndex - 1);
				toggleSharpenButton.setSelected(sharpenIndex != 0);
				card.sharpness = sharpenIndex;
				transformController.setBoundingMode(false);
				exitSelectMode();
				setEditingCaption(false);
				onCardParamsChanged();
				renderer.useSharpness(sharpenIndex);
				glSurfaceView.requestRender();
			}
		}
	};

	public void onPurchaseResult(int resultCode, Intent data) {
		scrollingSelectorAdapter.updateLocked();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 is the purchase flow; every result is also passed to the app callback
		// manager.
		if (requestCode == 11) {
			onPurchaseResult(resultCode, data);
		}
		AppImpl.from(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	private void saveScrollingPosition() {
		// Packs the first visible index into the high 32 bits and the first child's left offset
		// into the low 32 bits. The mask stops a negative offset from spreading sign bits into the
		// index. For example, index 3 with left -20 gives 0x3_FFFFFFEC.
		long index = scrollingSelector.getFirstVisiblePosition();
		View v = scrollingSelector.getChildAt(0);
		long position = (index << 32) | (0xFFFFFFFFL & (v == null ? 0 : v.getLeft()));
		savedScrollPosition.put(mode, position);
	}

	/**
	 * The card stores the watermark 1-based with 0 for none, and the watermarks list is 0-based,
	 * so both 0 and 1 map to index 0. The view's tag caches the last index shown, and the bitmap
	 * is rebuilt only when it changes or is index 0.
	 */
	private void setWatermarkImage(int newWatermark, boolean animate) {
		// starts from 1 stored at card.watermark, 0 - no watermark
		if(newWatermark > 0) {
			--newWatermark;
		}
		int oldWatermark = 0;
		if (watermarkView.getTag() != null) {
			oldWatermark = (Integer) watermarkView.getTag();
		}
		if (oldWatermark != newWatermark || oldWatermark == 0) {
			Integer id = CardsUtils.watermarks.get(newWatermark);

			watermarkView.setTag(Integer.valueOf(newWatermark));
			BitmapFactory.Options wmo = new BitmapFactory.Options();
			// Decoding with inScaled false skips density scaling; the image is then scaled by
			// display width over 640. For example, a 1080-pixel-wide display gives 1.6875.
			wmo.inScaled = false;
			wmo.inDensity = getResources().getDisplayMetrics().densityDpi;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id, wmo);

			// scale the watermark to the display width
			Matrix mtrx = new Matrix();
			float _scaling = (((float) getWindowManager().getDefaultDisplay().getWidth()) / 640f);
			mtrx.setScale(_scaling, _scaling);

			Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtrx, true);

			// createBitmap can return the same bitmap when no scaling is needed, so the source is
			// only recycled when a new one was made.
			if (result != bitmap) {
				bitmap.recycle();
			}
			if (animate) {
				setWatermarkWithTransition(watermarkView, result);
			} else {
				watermarkView.setImageBitmap(result);
			}

		}
	}

	/**
	 * Turns the source Uri into a path (content Uris through the media lookup, file Uris by path,
	 * others as text) and reads its EXIF orientation. EXIF 90 and 270 are swapped when stored on
	 * the card; undefined leaves the card untouched, and other values are copied.
	 */
	private void updateOrientation() {
		String fpath = null;
		final String scheme = card.source.getScheme();
		if ("content".equalsIgnoreCase(scheme)) {
			fpath = BitmapInput.convertMediaUriToPath(this, card.source);
		} else {
			fpath = "file".equalsIgnoreCase(scheme) ? card.source.getPath() : card.source.toString();
		}
		int orientationFromExif = Exif.helper().orientation(fpath);
		switch (orientationFromExif) {
		case ExifInterface.ORIENTATION_UNDEFINED:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			card.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			card.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
			break;
		default:
			card.setOrientation(orientationFromExif);
			break;
		}
	}

	/**
	 * extractParams runs before the layout is set and decides whether there is a card at all;
	 * without one the activity logs and finishes. The GL objects are built before
	 * TransformController, which needs frameProvider. onCardParamsChanged comes last, because it
	 * uses the overlay views, the selector adapter and the text button set up above.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Auth auth = AppImpl.from(this).auth();
		extractParams(getIntent(), savedInstanceState);

		setContentView(R.layout.edit_picture_layout);
		if (card == null) {
			handleEmptyCard();
		} else {

			cropResizeOverlay = findViewById(R.id.cropResizeOverlay);

			findViewById(R.id.backButton).setOnClickListener(onBackClickListener);

			GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout) findViewById(R.id.gesture_detector);
			gestureDetector = new GestureDetector(this,closingGestureListener);
			// Double taps and long presses are turned off, so the detector only reports single
			// taps, scrolls and flings.
			gestureDetector.setOnDoubleTapListener(null);
			gestureDetector.setIsLongpressEnabled(false);
			gestureDetectorLayout.setTouchListener(onTouchListener);
			

			if (activityMode == ActivityMode.CROP) {
				cropHelper = new CropHelper(this, getIntent());
			}

			View nextButton = findViewById(R.id.action_button);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDoneButtonClick();
				}
			});

			// start opengl stuff 
			glSurfaceView = (GLSurfaceView) findViewById(R.id.preview);
			// The frame provider lives for the whole activity; safeGLResume only gives it a new
			// view and renderer.
			frameProvider = new PictureRendererFrameProvider(this, card, glSurfaceView);
			renderer = new PreviewRenderer(this, frameProvider, getDecorations());
			firstFrameDrawn = false;
			renderer.setFrameDrawnListener(this);
			glSurfaceView.setRenderer(renderer);
			// In WHEN_DIRTY mode nothing redraws by itself, so every card change must be followed
			// by requestRender.
			glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			renderer.requestProgramUpdates();
			
			transformController = new TransformController(this, card, frameProvider);
			transformController.setOverlay(findViewById(R.id.gestureOverlay));
			
			// end opengl stuff  
			
			DropDownList cropResizeDropdownList = (DropDownList) findViewById(R.id.cropResize_dropDownList);
			cropResizeDropdownList.setDrawableIds(R.array.cropResize_dropdownList);
			cropResizeDropdownList.setCurrentItemIndex(0);
			cropResizeDropdownList.setVisibility(View.VISIBLE);
			cropResizeDropdownList.setButtonDrawableId(R.drawable.ic_transform);
			cropResizeDropdownList.setOnItemSelectedListener(onRotateCropSelectedListener);

			toggleSharpenButton = findViewById(R.id.toggleSharpen_button);
			toggleSharpenButton.setOnClickListener(onSharpenListener);
			toggleSharpenButton.setSelected(card.sharpness != 0);
			
			scrollingSelector = (HListView) findViewById(R.id.filterSelector);
			scrollingSelectorAdapter = new ScrollingSelectorAdapter(this, decorations);
			scrollingSelectorAdapter.setOnItemClickListener(adapterClickListener);
			
			
			scrollingSelectorAdapter.setLoggedIn(auth.isLoggedInNotPhantom());
			scrollingSelector.setAdapter(scrollingSelectorAdapter);
			scrollingSelector.setOnScrollListener(scrollingSelectorAdapter);
			
			fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			
			// Fills CardsUtils.watermarks before onCardParamsChanged reads it for the watermark
			// image.
			CardsUtils.loadWatermarkIds(this);
			
			modesButtons.put(findViewById(R.id.selectCircles_button), Mode.CIRCLES);
			modesButtons.put(findViewById(R.id.selectFrame_button), Mode.FRAMES);
			modesButtons.put(findViewById(R.id.selectEffect_button), Mode.EFFECTS);
			modesButtons.put(findViewById(R.id.selectGlory_button), Mode.GLOWS);
			modesButtons.put(findViewById(R.id.selectBeautifiers_button), Mode.BEAUTIFIERS);
			Collection<View> views = modesButtons.keySet();
			for (View button : views) {
				button.setOnClickListener(onSelectButtonClickListener);
			}
			
			showOriginalInit();

			toggleTextButton = findViewById(R.id.toggleTextMode_button);
			toggleTextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTextMode();
				}
			});

			frameView = findViewById(R.id.frameView);
			glowView = (ImageView) findViewById(R.id.glowView);
			
			watermarkView = (ImageView) findViewById(R.id.watermarkView);
			watermarkView.setOnClickListener(onWatermarkListener);
			cropResizeOverlay = findViewById(R.id.cropResizeOverlay);
			
			
			glSurfaceView = (GLSurfaceView) findViewById(R.id.preview);
			
			renderer.getEffects(decorations);
			onCardParamsChanged();

			// Starts the background integrity check of downloaded decorations; the result arrives
			// in corruptionCallback.
			runCorruptionCheck(getDecorations());

		}
	}


	private android.view.animation.Animation fadeOutAnimation;
	/**
	 * Sets up the handler, runnables and 100 ms animations that fade the overlays out while the
	 * picture is touched and back in afterwards. Each animation sets the final visibility when it
	 * ends and then clears the animations from the three views.
	 */
	private void showOriginalInit() {
		handler = new android.os.Handler();
		startHidingRunnable = new Runnable() {
			@Override
			public void run() {
				startHiding();
			}
		};
		startShowingRunnable = new Runnable() {
			@Override
			public void run() {
				startShowing();
			}
		};

		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.dots_out);
		hideAnimation.setDuration(100);
		hideAnimation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(android.view.animation.Animation animation) {
				hide();
				clearAnimation();
			}
		});
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.dots_in);
		showAnimation.setDuration(100);
		showAnimation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(android.view.animation.Animation animation) {
				show();
				clearAnimation();
			}
		});

	}

	private void startHiding() {
		// The watermark's visibility stands in for all three overlays, so hiding only starts while
		// they are shown.
		if (watermarkView.getVisibility() == View.VISIBLE) {
			frameView.startAnimation(hideAnimation);
			glowView.startAnimation(hideAnimation);
			watermarkView.startAnimation(hideAnimation);
		}
	}

	private void startShowing() {
		// Checks for INVISIBLE, not GONE, so only overlays hidden by hide() are shown again.
		if (watermarkView.getVisibility() == View.INVISIBLE) {
			frameView.startAnimation(showAnimation);
			glowView.startAnimation(showAnimation);
			watermarkView.startAnimation(showAnimation);
		}
	}

	private void cancelHiding() {
		// Drops a queued hide and detaches running animations, so a quick release cancels a
		// pending fade-out.
		handler.removeCallbacks(startHidingRunnable);

		frameView.setAnimation(null);
		glowView.setAnimation(null);
		watermarkView.setAnimation(null);
	}

	public void maybeShow() {
		cancelHiding();
		handler.post(startShowingRunnable);
	}

	public void maybeStartHiding() {
		cancelHiding();
		handler.post(startHidingRunnable);
	}

	private void clearAnimation() {
		frameView.clearAnimation();
		glowView.clearAnimation();
		watermarkView.clearAnimation();
	}

	private void hide() {
		frameView.setVisibility(View.INVISIBLE);
		glowView.setVisibility(View.INVISIBLE);
		watermarkView.setVisibility(View.INVISIBLE);
	}

	public void show() {
		frameView.setVisibility(View.VISIBLE);
		glowView.setVisibility(View.VISIBLE);
		watermarkView.setVisibility(View.VISIBLE);
	}

	private void onDoneButtonClick() {
		// Passing true captures the image for the current capture method before any save or share
		// starts.
		exitSelectMode(true);
		switch (activityMode) {
		case DEFAULT:
		case SHARE:
			showDialog(SHARE_DIALOG);
			break;
		case RENDER_AND_SAVE:
			renderAndSave(card, resultOutputUri);
			break;
		case CROP:
			resultCrop(card, resultOutputUri);
			break;
		case SEND_TO_GAME_FEED:
			proceedShare(false, false);
			break;
		}
	}

	/**
	 * In RENDER_AND_SAVE mode, returns the launching intent as RESULT_OK and finishes. Other modes
	 * pass the rendered Uri to the share adapter. Errors are only logged, and the progress dialog
	 * is dismissed in every case.
	 */
	private final CallbackAsyncTask.Callback<Uri> renderAndSaveCardTaskProgressListener = new CallbackAsyncTask.Callback<Uri>() {
		@Override
		public void onFinish(CallbackAsyncTask<Uri> task, Uri result, Throwable exception) {
			if (exception == null) {
				if (activityMode == ActivityMode.RENDER_AND_SAVE) {
					Intent data = getIntent();
					setResult(RESULT_OK, data);
					finish();
				} else {
					shareAdapter.postRenderAction(result);
				}
			} else {
				Log.e(exception);
			}
			try {
				dismissDialog(SAVE_CARD_PROGRESS_DIALOG);
			} catch (Exception e) {
				// silent
			}
		}
	};

	@Override
	public void proceedShare(boolean justSavedToGallery, boolean sendToSocialNetwork) {
		// The rating counter is bumped here, at most once per instance, before the post is queued.
		onPictureSavedOrQueuedForSend();
		// A fresh random key ties the queued post to the onShareFinish call.
		String requestKey = UUID.randomUUID().toString();
		// A gallery-only save skips the post service.
		if (!justSavedToGallery) {
			PostCardParams params = new PostCardParams(sendToSocialNetwork, true, true);
			Intent intent = new Intent(this, PostCardService.class);
			intent.putExtra(PostCardService.EXTRA_ACTION, PostCardService.ACTION_ADD);
			intent.putExtra("card", card);
			intent.putExtra("params", params);
			intent.putExtra("request_id", requestKey);
			startService(intent);
		}
		// Only DEFAULT and SEND_TO_GAME_FEED navigate onward after sharing.
		if (activityMode == ActivityMode.DEFAULT || activityMode == ActivityMode.SEND_TO_GAME_FEED) {
			onShareFinish(justSavedToGallery, requestKey);
		}
		if (internalLaunch) {
			RateUtils.rate(this);
		}
		finishOriginal();
	}

	/**
	 * Shows the progress dialog before the task starts; renderAndSaveCardTaskProgressListener
	 * dismisses it.
	 */
	private void renderAndSave(CardData card, Uri outputUri) {
		showDialog(SAVE_CARD_PROGRESS_DIALOG);
		RenderAndSaveCardTask renderAndSaveCardTask = new RenderAndSaveCardTask(this, getDecorations(), card, outputUri);
		renderAndSaveCardTask.execute(renderAndSaveCardTaskProgressListener);
	}

	/**
	 * Share adapter entry point; a null output Uri leaves the location to the render task.
	 */
	@Override
	public void renderAndSave() {
		renderAndSave(card, null);
	}

	/**
	 * The whole card is serialized so an activity recreated by the system resumes with the same
	 * edits.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVE_CARD_DATA, card);
	}

	/**
	 * Picks the ActivityMode from the intent action, then finds the card. A saved bundle comes
	 * first, then EXTRA_CARD_DATA, then a Uri from a send, view or crop intent. Content Uris go
	 * through CardsUtils, and file Uris are used only if the file exists; any other scheme leaves
	 * card null.
	 */
	private void extractParams(Intent intent, Bundle savedInstanceState) {
		String action = intent.getAction();
		boolean intentActionSend = Intent.ACTION_SEND.equals(action);
		boolean intentActionView = Intent.ACTION_VIEW.equals(action);
		boolean cropImage = "com.android.camera.action.CROP".equals(action);

		if (ACTION_RENDER_AND_SAVE.equals(action)) {
			activityMode = ActivityMode.RENDER_AND_SAVE;
			resultOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT_URI);
		} else if (ACTION_SEND_TO_GAME_FEED.equals(action)) {
			activityMode = ActivityMode.SEND_TO_GAME_FEED;
		} else if (intentActionSend || intentActionView) {
			activityMode = ActivityMode.SHARE;
		} else if (cropImage) {
			FlurryAgent.logEvent("CropTool");
			activityMode = ActivityMode.CROP;
		} else {
			activityMode = ActivityMode.DEFAULT;
		}

		internalLaunch = intent.getBooleanExtra(EXTRA_INTERNAL_LAUNCH, false);

		if (savedInstanceState != null) {
			card = (CardData) savedInstanceState.getSerializable(SAVE_CARD_DATA);
		} else if (intent.hasExtra(EXTRA_CARD_DATA)) {
			card = (CardData) intent.getSerializableExtra(EXTRA_CARD_DATA);
		} else if (intentActionSend || intentActionView || cropImage) {
			Uri sourceUri;
			if (intentActionSend) {
				sourceUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			} else {
				sourceUri = intent.getData();
			}
			if (sourceUri != null) {
				if ("content".equals(sourceUri.getScheme())) {
					card = CardsUtils.createCardFromUri(this, sourceUri);
				} else if ("file".equals(sourceUri.getScheme())) {
					if (new File(sourceUri.getPath()).exists()) {
						card = new CardData();
						card.source = sourceUri;
					}
				}
			}
		}

		if (card != null) {
			if (intent.hasExtra(EXTRA_ORIGIN)) {
				card.origin = (Integer) intent.getSerializableExtra(EXTRA_ORIGIN);
			} else if (intentActionSend || intentActionView || cropImage) {
				card.origin = CardData.OriginExternalShareRequest;
			} else {
				AssertDebug.fail("Specify card origin when starting edit picture activity");
			}
			// EXIF orientation is applied to every external or non-internal card, and skipped only
			// for an internal launch with origin 1.
			if (!internalLaunch || card.origin != 1) {
				updateOrientation();
			}
		}
	}

	/**
	 * Removes the GL view from the content root and nulls the field; that null is what
	 * onCardParamsChanged and the animation callbacks check.
	 */
	private void safeGLPause() {
		ViewGroup root = (ViewGroup) findViewById(R.id.content);
		root.removeView(glSurfaceView);
		glSurfaceView = null;
	}

	/**
	 * Does nothing right after onCreate, when the layout's view still exists. Otherwise it adds a
	 * new PreviewGlView at index 0 so it stays under the overlays, and builds a new renderer bound
	 * to the existing frame provider.
	 */
	private void safeGLResume() {
		if (glSurfaceView == null) {
			ViewGroup root = (ViewGroup) findViewById(R.id.content);
			glSurfaceView = new PreviewGlView(this);

			root.addView(glSurfaceView, 0);

			frameProvider.setGLView(glSurfaceView);
			renderer = new PreviewRenderer(this, frameProvider, getDecorations());
			firstFrameDrawn = false;
			renderer.setFrameDrawnListener(this);
			glSurfaceView.setRenderer(renderer);
			glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for EventBus delivery of TransformController.TouchedEvent to onEvent while the
		// activity is in the foreground.
		EventBus.getDefault().register(this);
		safeGLResume();

		// The renderer is given the card's parameters again because onPause reset them to 0 before
		// the view was discarded.
		glSurfaceView.onResume();
		renderer.useEffect(card.effect);
		renderer.useBeautifier(card.beautifier);
		renderer.useCircle(card.circle);
		renderer.useSharpness(card.sharpness);
		glSurfaceView.requestRender();
		
		bindService(new Intent(this, DecorationsSyncService.class), decorationsSyncServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		try {
			// unbindService throws if the service was never bound, so failures are ignored.
			unbindService(decorationsSyncServiceConnection);
		} catch (Throwable e) {
			// silent
		}

		if (glSurfaceView != null) {
			// Resets the renderer to neutral parameters and unloads its programs before the view
			// is removed.
			glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			glSurfaceView.onPause();
			renderer.unloadPrograms();
			
			renderer.useBeautifier(0);
			renderer.useEffect(0);
			renderer.useCircle(0);

			renderer.useSharpness(0);
			safeGLPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Capturing is turned off when the activity leaves the screen, so no capture state carries
		// over.
		PreviewRenderer.disableCapturing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		decorationsUpdatedHandler.unRegister();
		authStateChangedhandler.unRegister();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open selector, then asks for confirmation if the card has changes,
		// and only otherwise leaves.
		if (getMode() != Mode.OFF) {
			exitSelectMode();
		} else if (cardIsDirty()) {
			showDialog(CONFIRM_EXIT_DIALOG);
		} else {
			super.onBackPressed();
		}
	}

	public void setDecorationsSyncServiceBinder(DecorationsSyncService.Binder decorationsSyncServiceBinder) {
		this.decorationsSyncServiceBinder = decorationsSyncServiceBinder;
		scrollingSelectorAdapter.setDecorationsSyncServiceBinder(decorationsSyncServiceBinder);
	}

	public void exitSelectMode() {
		setMode(Mode.OFF);
	}

	/**
	 * With updateCard, captures first and forces the adapter to OFF even when mode is already OFF,
	 * where setMode would do nothing.
	 */
	public void exitSelectMode(boolean updateCard) {
		if (updateCard) {
			captureImage();
			scrollingSelectorAdapter.switchTo(Mode.OFF);
		}
		setMode(Mode.OFF);
	}

	/**
	 * Fades the hint arrows in and, 1500 ms later, fades them out over 800 ms if they are still
	 * visible, for example if a circle tap has not already hidden them.
	 */
	private void showCropResizeArrowsAnimation() {
		cropResizeOverlay.setVisibility(View.VISIBLE);
		android.view.animation.Animation fadeInAni = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		cropResizeOverlay.startAnimation(fadeInAni);
		final android.os.Handler fadeOutCropResizeOverlayHandler = new android.os.Handler(); 
		fadeOutCropResizeOverlayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (cropResizeOverlay.getVisibility() == View.VISIBLE) {
					android.view.animation.Animation a = AnimationUtils.loadAnimation(EditPictureActivity.this, android.R.anim.fade_out);
					a.setDuration(800);
					cropResizeOverlay.startAnimation(a);
					cropResizeOverlay.setVisibility(View.GONE);
				}
			}
		}, 1500);
	}

	
	
	private void onPictureSavedOrQueuedForSend() {
		if (!cntIncreaced) {
			cntIncreaced = true;
			RateUtils.rateCounter(this, 1f);
		}
	}

	/**
	 * Any positive result starts the sync service in restore mode. Results from 1 to 3 also show
	 * an alert, posted to the UI thread and skipped if the activity is finishing.
	 */
	private CallbackAsyncTask.Callback<Integer> corruptionCallback = new CallbackAsyncTask.Callback<Integer>() {

		@Override
		public void onFinish(CallbackAsyncTask<Integer> task, final Integer result, Throwable throwable) {
			if(result > 0) {
				Intent intent = new Intent(EditPictureActivity.this, DecorationsSyncService.class);
				intent.putExtra("MODE", "restore");
				startService(intent);
				if (result < 4) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								AlertDialog dialog = new AlertDialog(EditPictureActivity.this);
								dialog.setMessage(R.string.corrupted_effects);
								dialog.setNegativeButton(R.string.dialog_okButton, null);
								dialog.show();
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Delivered by EventBus during a touch. Pressing fades out the overlays to show the original,
	 * and releasing fades them back. onCardParamsChanged then refreshes the overlays only when not
	 * showing the original.
	 */
	public void onEvent(TransformController.TouchedEvent event) {
		showOriginal = event.isTouched;
		if(showOriginal) {
			maybeStartHiding();
		} else {
			maybeShow();
		}
		onCardParamsChanged();
	}

	/**
	 * Records every extra, read as a string (non-string values give null), together with the
	 * action, before finishing; nothing else is set up.
	 */
	private void handleEmptyCard() {
		Bundle bundle = getIntent().getExtras();
		HashMap<String, String> details = new HashMap<String, String>();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				details.put(key, bundle.getString(key));
			}
		}
		details.put("Action", getIntent().getAction());
		FlurryAgent.logEvent("Unhandler card", details);
		finish();
	}

	/**
	 * The check only runs once some decorations version has been stored, that is when the version
	 * is greater than 0.
	 */
	public void runCorruptionCheck(Decorations decorations) {
		if (decorations.getVersion(EditPictureActivity.this) > 0) {
			CorruptionCheckTask task = new CorruptionCheckTask(decorations);
			task.execute(corruptionCallback );
		}
	}
}
