/*
 * Shares an image that the host activity must render first. Each share button stores the pending
 * target in afterRenderAction, asks RenderActivityActions.renderAndSave to produce the image and
 * logs an analytics event under eventName. postRenderAction then takes the saved Uri, runs the
 * pending share and clears the pending action back to 0. Only one action can be pending, so a
 * second press before postRenderAction replaces the first. Posting to the app itself skips
 * rendering and calls proceedShare directly.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;

public class RenderAndShareAdapter implements ShareDialogController {

    /**
     * Pending-action codes matched by postRenderAction; 0 means nothing is pending, so each code
     * must be distinct and non-zero.
     */
    private static final int AFTER_RENDER_SEND_TO_ANOTHER_APP = 1;
	private static final int AFTER_RENDER_SEND_TO_INSTAGRAM = 2;
	private static final int AFTER_RENDER_SAVE_TO_GALLERY = 3;
	private static final int AFTER_RENDER_SEND_TO_MESSENGER = 4;
	private static final int AFTER_RENDER_SEND_TO_WHATSAPP = 5;
	private static final int AFTER_RENDER_SEND_TO_LINK = 6;
	private static final int AFTER_RENDER_SEND_SMS = 7;
    private static final int AFTER_RENDER_SEND_TO_ICQ = 8;
    private static final int AFTER_RENDER_SEND_TO_FB_NATIVE = 9;
    private final RenderActivityActions renderActivityActions;
	private final Activity activity;
	private final Auth auth;
	private final Class<?> shareLinkServiceClass;

	private String eventName;

	private int afterRenderAction = 0;
	private int afterFacebookLoginAction = -1;
	/**
	 * Set by the host; when true, the Messenger branch finishes a share back to Messenger instead
	 * of starting a new one.
	 */
	public boolean sendBack;
	
	public RenderAndShareAdapter(final Activity activity, final Auth auth,
	                             final RenderActivityActions renderActivityActions,
	                             Class<?> shareLinkServiceClass) {
        eventName = "Share from editor: dialog button click";
		this.activity = activity;
		this.auth = auth;
		this.renderActivityActions = renderActivityActions;
		this.shareLinkServiceClass = shareLinkServiceClass;
	}

	/**
	 * Implemented by the host: renderAndSave produces the image, after which postRenderAction
	 * expects the rendered Uri, and proceedShare hands posting or saving back to the host.
	 */
	public interface RenderActivityActions {
		void proceedShare(boolean hideResult, final boolean needPostToFacebook);
		void renderAndSave();
	}
	
	public void setEventName(String eventName) {
	    this.eventName = eventName;
	}
	
	/**
	 * Dispatches on the action stored by the last button press; 0 or an unknown code runs no
	 * branch. The reset at the end means a second call without a new press does nothing.
	 */
	public void postRenderAction(final Uri result) {
		if (afterRenderAction == AFTER_RENDER_SEND_TO_ANOTHER_APP) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, result);

			SendImageIntentChooserDialog shareDialog = new SendImageIntentChooserDialog(activity, shareIntent);
			shareDialog.setFlurryEventName("Share external editor");
			shareDialog.show();
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_INSTAGRAM) {
			// send to instagram
			Intent instagramIntent = new Intent(android.content.Intent.ACTION_SEND);
			instagramIntent.setType("image/*");
			instagramIntent.putExtra(Intent.EXTRA_STREAM, result);
			instagramIntent.putExtra(Intent.EXTRA_TEXT, "#brightcam");
			instagramIntent.setPackage("com.instagram.android");

			activity.startActivity(instagramIntent);
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_FB_NATIVE) {
			SharePhoto photo = new SharePhoto.Builder().
					setImageUrl(result).
					build();
			SharePhotoContent content = new SharePhotoContent.Builder().
					addPhoto(photo).
					build();

			com.facebook.share.widget.ShareDialog.show(activity, content);
		} else if (afterRenderAction == AFTER_RENDER_SAVE_TO_GALLERY) {
			// The rendered Uri is not used here; saving goes back to the host with hideResult true
			// and no Facebook post.
			renderActivityActions.proceedShare(true, false);
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_MESSENGER) {
			String mimeType = "image/jpeg";
			ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(result, mimeType).build();
			if (sendBack) {
				MessengerUtils.finishShareToMessenger(activity, shareToMessengerParams);
			} else {
				MessengerUtils.shareToMessenger(activity, 0, shareToMessengerParams);
			}
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_WHATSAPP) {
			// Sends a link rather than the image and launches only the resolved activity whose
			// package matches the fixed name; when none matches nothing starts.
			String link = ShareUtils.createLinkForSharing(activity, result, timeout);
			Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
			whatsappIntent.setType("text/plain");
			whatsappIntent.putExtra(Intent.EXTRA_TEXT,link);
			final PackageManager pm = activity.getPackageManager();
			final List<ResolveInfo> matches = pm.queryIntentActivities(whatsappIntent, 0);
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
					whatsappIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					activity.startActivity(whatsappIntent);
					break;
				}
			}
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_ICQ) {
			Intent icqIntent = new Intent(android.content.Intent.ACTION_SEND);
			icqIntent.setType("image/*");
			icqIntent.putExtra(Intent.EXTRA_STREAM, result);
			icqIntent.setPackage("com.icq.mobile.client");
			activity.startActivity(icqIntent);
		} else if (afterRenderAction == AFTER_RENDER_SEND_TO_LINK) {
			// Sends a link to the rendered image as plain text, through the chooser dialog.
			String link = ShareUtils.createLinkForSharing(activity, result, timeout);
			Intent shareTextIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareTextIntent.setType("text/plain");
			shareTextIntent.putExtra(Intent.EXTRA_TEXT, link);

			SendImageIntentChooserDialog shareDialog = new SendImageIntentChooserDialog(activity, shareTextIntent);
			shareDialog.setFlurryEventName("Send link external editor");
			shareDialog.show();
		} else if (afterRenderAction == AFTER_RENDER_SEND_SMS) {
			// Uses the same ShareUtils SMS path as sharing an original image, now with the
			// rendered Uri.
			ShareUtils.onSmsShare(activity, shareLinkServiceClass, result, timeout);
		}
		afterRenderAction = 0;
	}

	@Override
	public void onGameShare() {
        // Game sharing takes the same path as posting to the app's own feed.
        onBcamShare();
	}

	@Override
	public void onFacebookShare() {
        afterRenderAction = AFTER_RENDER_SEND_TO_FB_NATIVE;
        renderActivityActions.renderAndSave();
        doFlurryLogging("facebook native app");
	}

	@Override
    public void onBcamShare() {
		// No render step here: the host's proceedShare(false, false) handles posting directly, and
		// any pending afterRenderAction is left as it is.
		renderActivityActions.proceedShare(false, false);
        doFlurryLogging("bright camera");
	}

	@Override
	public void onFacebookChatShare() {
		afterRenderAction = AFTER_RENDER_SEND_TO_MESSENGER;
		renderActivityActions.renderAndSave();
        doFlurryLogging("FB chat");
	}

	@Override
	public void onWhatsappShare() {
		afterRenderAction = AFTER_RENDER_SEND_TO_WHATSAPP;
		renderActivityActions.renderAndSave();
        doFlurryLogging("WhatsApp");
	}

	@Override
	public void onSendlinkShare() {
		afterRenderAction = AFTER_RENDER_SEND_TO_LINK;
		renderActivityActions.renderAndSave();
        doFlurryLogging("Send link");
	}

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Passed to link creation and SMS sharing and logged with each event; it is 0 until setTimeout
     * is called.
     */
    private int timeout;

	@Override
	public void onExternalShare() {
		afterRenderAction = AFTER_RENDER_SEND_TO_ANOTHER_APP;
		renderActivityActions.renderAndSave();
        doFlurryLogging("With other app");
	}

	@Override
	public void onInstagramShare() {
		afterRenderAction = AFTER_RENDER_SEND_TO_INSTAGRAM;
		renderActivityActions.renderAndSave();
        doFlurryLogging("Instagram");
	}

	@Override
	public void onSaveToGallery() {
		// Saving also renders first; postRenderAction then passes the save back to the host
		// through proceedShare.
		afterRenderAction = AFTER_RENDER_SAVE_TO_GALLERY;
		renderActivityActions.renderAndSave();
        doFlurryLogging("Save to gallery");
	}

	@Override
	public void onSmsShare() {
		afterRenderAction = AFTER_RENDER_SEND_SMS;
		renderActivityActions.renderAndSave();
		doFlurryLogging("Send sms");
	}
    @Override
    public void onICQShare() {
        afterRenderAction = AFTER_RENDER_SEND_TO_ICQ;
        renderActivityActions.renderAndSave();
        doFlurryLogging("ICQ");
    }

    private void doFlurryLogging(String serviceName) {
        // eventName defaults to the editor event set in the constructor and can be replaced with
        // setEventName.
        Log.toFlurry(eventName, "Service", serviceName, "Timeout", Integer.toString(timeout));
    }

    private void proceedFacebookShare() {
        AccessToken token = AccessToken.getCurrentAccessToken();
    
        if (token.getPermissions().contains("publish_actions")) {
        	 renderActivityActions.proceedShare(false, true);
             afterFacebookLoginAction = -1;
        } else {
            LoginManager loginManager =  LoginManager.getInstance();
            loginManager.registerCallback(AppImpl.from(activity).getCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    renderActivityActions.proceedShare(false, true);
                    afterFacebookLoginAction = -1;
                }
    
                @Override
                public void onCancel() {
                    Log.e(AccessToken.getCurrentAccessToken().getPermissions().toString());
                }
    
                @Override
                public void onError(FacebookException error) {
                }
            });
    
            FacebookUtils.showPublishPermissionsDialog(activity);
        }
    }

}
