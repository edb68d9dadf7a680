/*
 * Shows a captured card with its watermark and share buttons, handing each share action to a
 * RenderAndShareAdapter. The card is rendered through RenderAndSaveCardTask, and the resulting Uri
 * is kept in renderedUri until a CardUpdated event replaces the card. onFinish receives both fresh
 * and cached results. EventBus events reach it only between onResume and onPause.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.messenger.MessengerThreadParams;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import mobi.fenririx.common.BitmapInput;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.card.post.RenderAndSaveCardTask;
import mobi.fenririx.mobile.model.sharelink.ShareLinkService;
import mobi.fenririx.mobile.ui.camera2.events.CardUpdated;
import mobi.fenririx.mobile.ui.camera2.events.RejectShot;
import mobi.fenririx.mobile.ui.camera2.events.SwipeDown;
import mobi.fenririx.mobile.ui.camera2.events.SwipeUp;
import mobi.fenririx.mobile.ui.camera2.util.CamUtils;
import mobi.fenririx.mobile.ui.dialogs.RateUtils;
import mobi.fenririx.mobile.ui.dialogs.share.RenderAndShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareUtils;

public class ShareFragment extends Fragment implements RenderAndShareAdapter.RenderActivityActions, View.OnClickListener,
		CallbackAsyncTask.Callback<Uri> {

	/**
	 * Read from the "card" argument in onCreate and replaced on each CardUpdated event;
	 * updateWatermark rewrites its watermark field.
	 */
	private CardData card;

	private ImageView watermarkView;

	private RenderAndShareAdapter shareAdapter;

	/**
	 * Set by onFinish and cleared whenever the card changes, so a stale render is not reused.
	 */
	private Uri renderedUri;

	private Decorations decorations;
	private ImageView savedView;

	public static ShareFragment newInstance(CardData camCard) {
		ShareFragment f = new ShareFragment();
		Bundle b = new Bundle();
		b.putSerializable("card", camCard);
		f.setArguments(b);
		return f;
	}
	
	public static ShareFragment newInstance(CardData camCard, MessengerThreadParams threadParams) {
		ShareFragment f = new ShareFragment();
		Bundle b = new Bundle();
		b.putSerializable("card", camCard);
		b.putBoolean("fbmsg", true);
		f.setArguments(b);
		return f;
	}

	public void showOkPopup(int resId) {
		if (getView() != null) {
			if (savedView == null) {
				savedView = (ImageView) getView().findViewById(R.id.img_ok);
				// The view is looked up and made invisible only on the first call; later calls
				// just change its image and restart the animation.
				savedView.setVisibility(View.INVISIBLE);
			}
			savedView.setImageResource(resId);

			Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_animation);

			savedView.startAnimation(a);

		}

	}

	private void updateWatermark() {
		int watermarkNumber = CardsUtils.cardWatermark(card, getDecorations());
		// The computed number is stored back on the card so it travels with it to rendering and
		// posting.
		setWatermarkImage(card.watermark = watermarkNumber);
	}

	private void setWatermarkImage(int watermarkNumber) {
		// Card numbers above 0 are one-based, so 0 and 1 both map to the first watermark.
		if (watermarkNumber > 0) {
			watermarkNumber -= 1;
		}

		int prevNumber = watermarkView.getTag() != null ? (Integer) watermarkView.getTag() : 0;
		// The tag holds the last index drawn; index 0 is always redrawn, any other index only when
		// it changes.
		if (prevNumber != watermarkNumber || prevNumber == 0) {
			Integer id = CardsUtils.watermarks.get(watermarkNumber);
			watermarkView.setTag(watermarkNumber);

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding without density scaling leaves the bitmap at its pixel size, so only the
			// width scale below sizes it.
			options.inScaled = false;
			options.inDensity = getResources().getDisplayMetrics().densityDpi;
			Bitmap src = BitmapFactory.decodeResource(getResources(), id, options);

			// scale the watermark relative to a 640px wide screen
			Matrix mat = new Matrix();
			// On a 1080 px wide display the scale is 1080 / 640 = 1.6875.
			float scale = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 640f;
			mat.setScale(scale, scale);
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
			// With a scale of exactly 1, createBitmap can return the source itself, which must
			// then stay unrecycled.
			if (dst != src) {
				src.recycle();
			}

			watermarkView.setImageBitmap(dst);
		}
	}

	public void onEvent(CardUpdated e) {
		renderedUri = null;
		card = e.getCardData();
		updateWatermark();

	}

	public void  onEvent(SwipeUp e){
		// Only swipes tagged with page id 2 act here.
		if (e.pageId == 2){
			shareAdapter.onExternalShare();
		}
	}
	public void onEvent(SwipeDown e){
		if (e.pageId == 2){
			shareAdapter.onSaveToGallery();
		}
	}

	private void reject() {
		EventBus.getDefault().post(new RejectShot());
	}

	private void relayoutPanels(View root) {
		ViewGroup tp = (ViewGroup) root.findViewById(R.id.topPanel);
		ViewGroup bp = (ViewGroup) root.findViewById(R.id.bottomPanel);

		Pair<Integer, Integer> p = CamUtils.calcTopBottomHeights(getActivity());

		tp.getLayoutParams().height = p.first;
		bp.getLayoutParams().height = p.second;

	}
	/**
	 * True when the fragment was created with the "fbmsg" argument. It hides the other share
	 * buttons and sets the adapter's sendBack flag.
	 */
	private boolean toMSG;

	@Override
	public void proceedShare(boolean justSaveToGallery, boolean sendToSocialNetwork) {
		// A fresh id is made on each call and passed to the post service with the request.
		String requestId = "" + UUID.randomUUID();

		// Saving only skips the post service; the popup and the rating counter run either way.
		if (!justSaveToGallery) {

			PostCardParams p = new PostCardParams(sendToSocialNetwork, true, true);

			Intent intent = new Intent(getActivity(), PostCardService.class);
			intent.putExtra(PostCardService.EXTRA_ACTION, PostCardService.ACTION_ADD);
			intent.putExtra("card", card);
			intent.putExtra("params", p);
			intent.putExtra("request_id", requestId);
			getActivity().startService(intent);

		}
		showOkPopup(sendToSocialNetwork ? R.drawable.id_shared : R.drawable.id_saved);

		RateUtils.rateCounter(getActivity(), 0.5f);
		RateUtils.rate(getActivity());
	}

	@Override
	public void renderAndSave() {
		if (!isRendered()) {
			RenderAndSaveCardTask task = new RenderAndSaveCardTask(getActivity(), getDecorations(), card, null);
			task.execute(this);
		} else {
			// An earlier render whose file still exists is handed straight to onFinish, skipping a
			// new render.
			onFinish(null, renderedUri, null);
		}
	}

	private boolean isRendered() {
		BitmapInput bi = new BitmapInput(getActivity(), renderedUri);
		return bi.exists();
	}

	private Decorations getDecorations() {
		// Built lazily from the app database and reused for the watermark and rendering.
		if (decorations == null) {
			CommonApp app = AppImpl.from(getActivity());
			decorations = new Decorations(app.db());
		}
		return decorations;
	}

	public ShareFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shareAdapter = new RenderAndShareAdapter(getActivity(), AppImpl.from(getActivity()).auth(), this, ShareLinkService.class);
		
		shareAdapter.setEventName("Share from camera");

		card = (CardData) getArguments().getSerializable("card");

		// Must run before onCreateView, whose updateWatermark reads CardsUtils.watermarks.
		CardsUtils.loadWatermarkIds(getActivity());
		
		if (getArguments().getBoolean("fbmsg", false)){
			toMSG  = true;
		}
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.preview_layout, container, false);

		// Sizes the top and bottom panels from CamUtils before the view is attached.
		relayoutPanels(v);

		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
			}
		});

		v.findViewById(R.id.share_facebook).setOnClickListener(this);
		v.findViewById(R.id.share_instagram).setOnClickListener(this);
		v.findViewById(R.id.share_whatsapp).setOnClickListener(this);
		v.findViewById(R.id.share_save).setOnClickListener(this);
		v.findViewById(R.id.share_dialog).setOnClickListener(this);	
		
		
		View msg = v.findViewById(R.id.share_messenger);
		
		msg.setOnClickListener(this);

		// The messenger button shows only when that app's package is installed and the fragment is
		// not already in messenger mode.
		if (!ShareUtils.isAppInstalled(v.getContext(), "com.facebook.orca") || toMSG){
			msg.setVisibility(View.GONE);
		}
		
		if (toMSG) {
			v.findViewById(R.id.share_facebook).setVisibility(View.GONE);
			v.findViewById(R.id.share_instagram).setVisibility(View.GONE);
			v.findViewById(R.id.share_save).setVisibility(View.GONE);
			v.findViewById(R.id.share_whatsapp).setVisibility(View.GONE);
			v.findViewById(R.id.share_dialog).setVisibility(View.GONE);
		}

		watermarkView = (ImageView) v.findViewById(R.id.watermarkView);
		
		
		// watermarkView must be assigned before this call, because it draws into that view.
		updateWatermark();

		return v;
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits swipe and card events to the
		// resumed fragment.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	public void shakeView(View v){
		Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		v.startAnimation(a);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.share_facebook) {
			shareAdapter.onFacebookShare();
		} else if (id == R.id.share_instagram) {
			// If the target app is missing, the button shakes and a toast appears instead of a
			// share.
			if (ShareUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
				shareAdapter.onInstagramShare();
			} else {
				shakeView(v);
				Toast.makeText(getActivity(), R.string.install_instagram, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.share_whatsapp) {
			if (ShareUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
				shareAdapter.onWhatsappShare();
			} else {
				shakeView(v);
				Toast.makeText(getActivity(), R.string.install_whatsapp, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.share_dialog) {
			shareAdapter.onExternalShare();
		} else if (id == R.id.share_save) {
			shareAdapter.onSaveToGallery();
		} else if (id == R.id.share_save) {
			shareAdapter.onSaveToGallery();
		} else if (id == R.id.edit || id == R.id.share_messenger) {
			// sendBack follows toMSG, so only a fragment opened in messenger mode sets it on the
			// adapter.
			shareAdapter.sendBack = toMSG;
			shareAdapter.onFacebookChatShare();
		}
		
	}

	@Override
	public void onFinish(CallbackAsyncTask<Uri> caller, Uri result, Throwable e) {
		// Successful renders are cached and passed to the adapter; failures are only logged.
		if (e == null) {
			renderedUri = result;
			shareAdapter.postRenderAction(result);
		} else {
			Log.e(e);
		}

	}
	
	private boolean getSaveToCameraRollOption(){
		// Reads the "roll" preference, which is false when never set.
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("roll", false);
	}

	public void onPageScrollEnd() {
		// When automatic camera roll saving is on, the card is saved as soon as its page settles
		// and the save button is hidden; otherwise the button is shown again. The fragment must
		// have a view at this point.
		if (getSaveToCameraRollOption()) {
			shareAdapter.onSaveToGallery();
			// already saved, so hide the save button
			getView().findViewById(R.id.share_save).setVisibility(View.INVISIBLE);
		} else {
			getView().findViewById(R.id.share_save).setVisibility(View.VISIBLE);
		}

	}
}
