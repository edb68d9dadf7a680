/*
 * Shows a share menu whose rows are hidden by installed apps, by login state and by the show
 * flags, and hands a tapped row to ShareDialogController before dismissing. The flag setters only
 * take effect if called before onCreate, which reads them once when the dialog is first shown.
 * Four rows own a DropDownList timer: picking an item writes its seconds into the row view's tag,
 * and a later tap on that row passes the tag to setTimeout before the share call. The dropDownList
 * field tracks the one expanded list, and back, dismiss and any row tap collapse it first. While
 * Auth reports a login in progress, a progress view replaces the buttons.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.LoggingInChanged;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;

public class ShareDialog extends Dialog {
	/**
	 * Timer lifetimes in seconds, indexed by drop-down item. 15 s, 1 h (3600), 1 day (86400), then
	 * 1 week (604800) and 1 month (2678400). Must stay the same length and order as timerResources.
	 */
	private static final int[] timerValues = new int[]{15, 3600, 86400, 604800, 2678400};
	/**
	 * Drawable for each timer item, indexed like timerValues; onCollapse uses
	 * timerResources[index] as the list button, so index 2 shows time_1d_3.
	 */
	private static final int[] timerResources = new int[]{R.drawable.time_15s_3, R.drawable.time_1h_3, R.drawable.time_1d_3, R.drawable.time_1w_3, R.drawable.time_1m_3};

	/**
	 * Found in onCreate; updateViews swaps their visibility, so it needs onCreate to have run
	 * first.
	 */
	private View buttons;
	private View progress;
	private final Auth auth;
	private final ShareDialogController controller;
	/**
	 * The one timer list now expanded, or null. onExpand sets it, and onCollapse clears it only
	 * when the collapsing list is this one.
	 */
	private DropDownList dropDownList;

	/**
	 * Refreshes the buttons and progress swap whenever a LoggingInChanged message reaches this
	 * handler.
	 */
	private final Handler<LoggingInChanged> loggingInChangedHandler = new Handler<LoggingInChanged>(LoggingInChanged.class) {
		@Override
		protected void handle(LoggingInChanged message) {
			updateViews();
		}
	};

	/**
	 * While a timer list is open, a tap on any row only collapses that list and shares nothing.
	 * Otherwise the row id picks the controller call, and the dialog is then dismissed.
	 */
	private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dropDownList != null && dropDownList.isExpanded()) {
				dropDownList.collapse();
			} else {
				int id = v.getId();

				if (id == R.id.text_fb){
					controller.onFacebookShare();
				} else if (id == R.id.text_bcam){
					controller.onBcamShare();
				} else if (id == R.id.text_game) {
					controller.onGameShare();
				} else if (id == R.id.text_fb_messenger) {
					// Timer rows send the row's tag first. For example, after picking item 1 the
					// tag holds 3600, so setTimeout(3600) runs before onFacebookChatShare; with no
					// pick the value is -1.
					controller.setTimeout(getTimeoutValue(v));
					controller.onFacebookChatShare();
				} else if (id == R.id.text_whatsapp) {
					controller.setTimeout(getTimeoutValue(v));
					controller.onWhatsappShare();
				} else if (id == R.id.text_sendlink) {
					controller.setTimeout(getTimeoutValue(v));
					controller.onSendlinkShare();
				} else if (id == R.id.text_gallery){
					controller.onSaveToGallery();
				} else if (id == R.id.text_other){
					controller.onExternalShare();
				} else if (id == R.id.text_instagram) {
					controller.onInstagramShare();
				} else if (id == R.id.text_sms) {
					controller.setTimeout(getTimeoutValue(v));
					controller.onSmsShare();
				} else if (id == R.id.text_icq) {
					// No drop-down is wired to the ICQ row here, so its value is whatever tag the
					// row carries, or -1 when it has none.
					controller.setTimeout(getTimeoutValue(v));
					controller.onICQShare();
				} else {
					AssertDebug.fail();
				}
				// Runs after the controller call, so the controller acts while the dialog is still
				// showing.
				dismiss();
			}
		}
	};

	public ShareDialog(
			Activity activity, Auth 
			auth,
			ShareDialogController controller
	) {
		super(activity, R.style.DialogTheme);

		this.auth = auth;
		this.controller = controller;

		// A tap outside the dialog cancels it.
		setCanceledOnTouchOutside(true);
		PictureLoader.clearDefaultCache(activity);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves the result false. The next three checks and isICQInstalled work the same way for
	 * other packages.
	 */
	private static boolean isInstagramInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}

	private static boolean isFacebookChatInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.facebook.orca", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}

	private static boolean isSmsMmsInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.android.mms", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}

	private static boolean isWhatsappInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.whatsapp", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}

	private boolean showSendToBcamButton = true;
	private boolean showGameButton = false;
	private boolean showGallery = true;

	public boolean isShowGallery() {
		return showGallery;
	}

	public void setShowGallery(boolean show_gallery) {
		this.showGallery = show_gallery;
	}

	public void setShowSendToBcamButton(boolean showSendToBcamButton) {
		this.showSendToBcamButton = showSendToBcamButton;
	}

	public void setShowGameButton(boolean show) {
		showGameButton = show;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT 
		);
		// Inflating with a null parent drops the root's layout params, so wrap-content params are
		// passed to setContentView instead.
		View contentView = getLayoutInflater().inflate(R.layout.share_dialog, null);
		setContentView(contentView, params);

		// Must follow setContentView, because findViewById resolves these rows from the inflated
		// layout.
		setListener(
				onButtonClickListener, 
				R.id.text_bcam, 
				R.id.text_fb, 
				R.id.text_fb_messenger, 
				R.id.text_gallery, 
				R.id.text_sendlink, 
				R.id.text_other, 
				R.id.text_instagram, 
				R.id.text_whatsapp,
				R.id.text_sms,
				R.id.text_game,
				R.id.text_icq
		);
		// For Odnoklassniki logins the Facebook row is relabelled, but it still calls
		// onFacebookShare and is still hidden below when that app is missing.
		if (auth != null && auth.getLoginType() == Auth.LoginType.ODNOKLASNIKI) {
			((TextView)findViewById(R.id.text_fb)).setText("Odnoklassniki");
		}

		// Hiding runs before setRealIcons and setupDropDown because both check visibility: a
		// hidden row gets no icon, and a hidden timer gets no items or listeners.
		hideMenuOption(
				! showGameButton, 
				R.id.text_game, 
				R.id.separator_game
		);

		hideMenuOption(
				! ShareUtils.isAppInstalled(getContext(), "com.facebook.katana"), 
				R.id.text_fb, 
				R.id.separator_fb
		);

		// The bcam row needs an Auth as well as the flag.
		hideMenuOption(
				auth == null  ||  ! showSendToBcamButton,
				R.id.text_bcam, 
				R.id.separator_bcam
		);
		hideMenuOption(
				! isInstagramInstalled(getContext()),
				R.id.text_instagram,
				R.id.separator_instagram
		);
		hideMenuOption(
				! isFacebookChatInstalled(getContext()),
				R.id.text_fb_messenger,
				R.id.separator_fb_messenger,
				R.id.timer_fb_messenger
		);
		hideMenuOption(
				! isWhatsappInstalled(getContext()),
				R.id.text_whatsapp,
				R.id.separator_whatsapp,
				R.id.timer_whatsapp
		);
		hideMenuOption(
				! isSmsMmsInstalled(getContext()),
				R.id.text_sms,
				R.id.separator_sms,
				R.id.timer_sms
		);
		hideMenuOption(
				! isICQInstalled(getContext()),
				R.id.text_icq,
				R.id.separator_icq
		);
		// The gallery row is hidden together with separator_other.
		hideMenuOption(
				! showGallery,
				R.id.text_gallery,
				R.id.separator_other
		);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setRealIcons();
		}

		// The sendlink timer is never hidden here, so it is set up whenever the layout shows it.
		setupDropDown(R.id.timer_fb_messenger, R.id.text_fb_messenger);
		setupDropDown(R.id.timer_sendlink, R.id.text_sendlink);
		setupDropDown(R.id.timer_sms, R.id.text_sms);
		setupDropDown(R.id.timer_whatsapp, R.id.text_whatsapp);

		// Both are found before updateViews, which uses them.
		buttons = findViewById(R.id.buttons);
		progress = findViewById(R.id.progress);
		updateViews();
		// Dismissal collapses an open list, so its onCollapse undims the rows and restores the
		// background.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dropDownList != null && dropDownList.isExpanded()) {
					dropDownList.collapse();
				}
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open timer list first, and only a second press cancels the dialog.
		if (dropDownList != null && dropDownList.isExpanded()) {
			dropDownList.collapse();
		} else {
			super.onBackPressed();
		}
	}

	private boolean isICQInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.icq.mobile.client", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}

	private void setRealIcons() {
		try {

			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			// Icon edge of 26 dp in pixels; for example, density 2.0 gives 52 px for both width
			// and height.
			int dp = (int)(26 * metrics.density);

			TextView instaTextView = ((TextView)findViewById(R.id.text_instagram));
			PackageManager packageManager = getContext().getPackageManager();

			if (instaTextView.getVisibility() == View.VISIBLE) {
				try {
					Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");

					// getLaunchIntentForPackage returns null when the app has no launcher
					// activity, and the layout's icon is then kept.
					if (intent != null) {
						Drawable icon = packageManager.getActivityIcon(intent);
						icon.setBounds(0, 0, dp, dp);
						instaTextView.setCompoundDrawables(icon, null, null, null);
					}
				} catch (PackageManager.NameNotFoundException e) { }
			}

			TextView facebookTextView = ((TextView)findViewById(R.id.text_fb));

			if (facebookTextView.getVisibility() == View.VISIBLE) {
				try {
					Intent intent = packageManager.getLaunchIntentForPackage("com.facebook.katana");

					if (intent != null) {
						Drawable icon = packageManager.getActivityIcon(intent);
						icon.setBounds(0, 0, dp, dp);
						facebookTextView.setCompoundDrawables(icon, null, null, null);
					}
				} catch (PackageManager.NameNotFoundException e) { }
			}

		} catch(Throwable ex) {
			// Any failure while loading icons is logged, and the layout icons stay in place.
			Log.e(ex);
		}
	}

	/**
	 * Links a timer list to its share row: the row view goes into the list's tag so the listeners
	 * can reach it, and the row's own tag later holds the chosen seconds. Timers that are not
	 * visible are left unconfigured.
	 */
	private void setupDropDown( int dropDownId, int lineId) {
		final DropDownList timer = (DropDownList)findViewById(dropDownId);
		if (timer.getVisibility() == View.VISIBLE) {
			timer.setDrawableIds(R.array.timer_dropdownList);
			// Starts at item 0 but shows the empty timer icon, since no timeout has been picked
			// yet.
			timer.setCurrentItemIndex(0);
			timer.setButtonDrawableId(R.drawable.time_0g);
			timer.setTag(findViewById(lineId));
			timer.setOnExpandListener(new mobi.fenririx.mobile.ui.common.widget.DropDownList.OnExpandListener() {

				@Override
				public void onExpand(DropDownList view) {
					if (ShareDialog.this.dropDownList == null || ShareDialog.this.dropDownList == view) {
						ShareDialog.this.dropDownList = view;
					} else {
						// The field is switched to the new list before the old one collapses, so
						// the old list's onCollapse sees it is no longer current and neither
						// clears the field nor restores the background. Dimming runs after that
						// collapse, so the new fade is not undone by it.
						final DropDownList oldList = dropDownList;
						ShareDialog.this.dropDownList = view;
						oldList.collapse();
					}
					// Fades every listed row to 0.3 alpha; the row owning this list, found through
					// the list's tag, is given 0.0.
					dimViews(
							(View)view.getTag(),
							R.id.text_bcam,
							R.id.text_fb,
							R.id.text_sms,
							R.id.separator_sms,
							R.id.text_fb_messenger,
							R.id.text_gallery,
							R.id.text_other, 
							R.id.text_gallery, 
							R.id.text_instagram, 
							R.id.text_whatsapp,

							R.id.separator_bcam,
							R.id.separator_fb,
							R.id.separator_fb_messenger,
							R.id.separator_sendlink,
							R.id.separator_other,
							R.id.separator_instagram,
							R.id.separator_whatsapp,

							R.id.text_sendlink,
							R.id.text_icq,
							R.id.separator_icq
					);
					getWindow().setBackgroundDrawableResource(R.drawable.background_dialogue_3);
				}

				@Override
				public void onCollapse(DropDownList view) {
					// Only the current list restores the plain background and clears the field; a
					// list collapsed because another one opened leaves both alone.
					if (view == ShareDialog.this.dropDownList) {
						getWindow().setBackgroundDrawableResource(R.drawable.background_dialogue_2);
						ShareDialog.this.dropDownList = null;
					}
					// Sets alpha back to 1 for every listed row, the owner included.
					undimView(
							(View)view.getTag(),
							R.id.text_bcam,
							R.id.text_fb,
							R.id.text_sms,
							R.id.separator_sms,
							R.id.text_fb_messenger,
							R.id.text_gallery,
							R.id.text_other, 
							R.id.text_gallery, 
							R.id.text_instagram, 
							R.id.text_whatsapp,

							R.id.separator_bcam,
							R.id.separator_fb,
							R.id.separator_fb_messenger,
							R.id.separator_sendlink,
							R.id.separator_other,
							R.id.separator_instagram,
							R.id.separator_whatsapp,

							R.id.text_sendlink,

							R.id.text_icq,
							R.id.separator_icq
					);
					// A selection made in this list makes it show the icon of its own current
					// item. Before such a selection it shows the empty timer icon.
					view.setButtonDrawableId(getTimeoutValue((View)view.getTag()) >= 0 ? timerResources[view.getCurrentItemIndex()] : R.drawable.time_0g);
				}
			});
			timer.setOnItemSelectedListener(new DropDownList.OnItemSelectedListener() {

				@Override
				public void onItemSelected(DropDownList dropDownList, int index) {
					// A negative index means no item, so the stored timeout stays as it was. For
					// example, index 3 writes 604800 into the row's tag.
					if (index >= 0) {
						timerValue = timerValues[index];
						setTimeoutValue((View)dropDownList.getTag(), timerValues[index]);
					}
				}
			});
		}
	}

	/**
	 * Last picked timer in seconds, -1 until an item is chosen.
	 */
	private int timerValue = -1;

	/**
	 * A zero-duration AlphaAnimation with fillAfter keeps its alpha after it ends, so the fade
	 * lasts until undimView starts another animation on the same view.
	 */
	private void dimViews(View skipView, int... ids) {
		for (int id : ids) {
			View view = findViewById(id);
			final AlphaAnimation animation;
			if (view == skipView) {
				animation = new AlphaAnimation(0.0f, 0.0f);
			} else {
				animation = new AlphaAnimation(0.3f, 0.3f );
			}
			animation.setDuration(0);
			animation.setFillAfter( true );
			view.startAnimation( animation );
		}
	}

	/**
	 * Uses the same technique to return to full opacity; skipView gets no special treatment.
	 */
	private void undimView(View skipView, int... ids) {
		for (int id : ids) {
			View view = findViewById(id);
			final AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
			animation.setDuration(0);
			animation.setFillAfter( true );
			view.startAnimation( animation );
		}
	}

	/**
	 * Only ever hides: passing false leaves the views as the layout set them.
	 */
	private void hideMenuOption(boolean hide, int... ids) {
		if (hide) {
			for (int id : ids) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the buttons when there is no Auth or no login is in progress; otherwise shows the
	 * progress view.
	 */
	private void updateViews() {
		if (auth == null || !auth.isLoggingIn()) {
			buttons.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else {
			buttons.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

	private void setListener(View.OnClickListener listener,int... ids) {
		for (int id : ids) {
			findViewById(id).setOnClickListener(listener);
		}
	}

	/**
	 * Reads a row's chosen timeout from its tag, which holds the Integer written by
	 * setTimeoutValue. Returns -1 when the view or its tag is null. The result is unboxed when
	 * passed to setTimeout.
	 */
	private Integer getTimeoutValue(View v) {
		return (v == null || v.getTag() == null) ? -1 : (Integer)v.getTag();
	}

	private void setTimeoutValue(View v, int timeout) {
		v.setTag(timeout);
	}
}
