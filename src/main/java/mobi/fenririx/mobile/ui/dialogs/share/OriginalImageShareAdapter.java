/*
 * Shares an image that already exists, held as the Uri in result, through the
 * ShareDialogController button handlers. Each handler builds an intent, a Facebook SDK share or an
 * upload request from that Uri, and most then log an analytics event naming the target. The Uri
 * comes from a constructor, setUriToShare or restore, and onSaveInstanceState and restore carry it
 * across activity recreation in a nested Bundle. Posting to the app's own feed starts
 * PostCardService with a CardData built by createCard, and shows Popup as feedback.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.UUID;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;

public class OriginalImageShareAdapter implements ShareDialogController {
    protected final Activity activity;
    private final Class<?> shareLinkServiceClass;
    /**
     * Key of the nested Bundle that onSaveInstanceState writes and restore reads, so the two stay
     * in step only while both use this constant.
     */
    protected static final String SAVE_TAG = "mobi.fenririx.mobile.ui.common.OriginalImageShareAdapter:data";
    protected static final String RESULT_TAG = "result";
    /**
     * origin, sourceService and sourceServiceShareId are read only by createCard, and only when it
     * builds the card locally for a file Uri or a Uri without a scheme.
     */
    private int origin;
    private int sourceService;
    private String sourceServiceShareId;
    /**
     * Passed to link creation and SMS sharing and logged with each analytics event; it is 0 until
     * setTimeout is called.
     */
    private int timeout;
    /**
     * The image to share; createCard and onSaveToGallery call methods on it directly, so a null
     * Uri makes them throw.
     */
    protected Uri result;
    /**
     * Created once per adapter, so repeated posts reuse the same overlay view.
     */
    private Popup popup;

    public OriginalImageShareAdapter(Activity activity, Class<?> shareLinkServiceClass) {
        origin = CardData.OriginShareDialog;
        this.activity = activity;
        this.shareLinkServiceClass = shareLinkServiceClass;
        result = null;
        popup = new Popup(activity);
    }

    public OriginalImageShareAdapter(Uri uriToShare, Activity activity, Class<?> shareLinkServiceClass) {
        origin = CardData.OriginShareDialog;
        this.activity = activity;
        this.shareLinkServiceClass = shareLinkServiceClass;
        result = uriToShare;
        popup = new Popup(activity);
    }

    /**
     * Returns null when there is no saved state or no SAVE_TAG bundle in it, so the caller must
     * build a fresh adapter then. Only the Uri is restored: origin, the source service fields and
     * timeout start again at their constructor defaults.
     */
    public static OriginalImageShareAdapter restore(Bundle savedInstanceState, Activity caller, Class<?> shareLinkServiceClass) {
        OriginalImageShareAdapter adapter = null;
        if (null != savedInstanceState) {
            final Bundle data = savedInstanceState.getBundle(SAVE_TAG);
            if (null != data) {
                final Uri result = data.getParcelable(RESULT_TAG);
                adapter = new OriginalImageShareAdapter(result, caller, shareLinkServiceClass);
            }
        }
        return adapter;
    }

    public void setUriToShare(Uri result) {
        this.result = result;
    }

    public void onSaveInstanceState(Bundle outState) {
        final Bundle data = new Bundle();
        data.putParcelable(RESULT_TAG, result);
        outState.putBundle(SAVE_TAG, data);
    }

    @Override
    public void onGameShare() {
        // Game sharing takes the same path as posting to the app's own feed.
        onBcamShare();
    }

    @Override
    public void onFacebookShare() {
        SharePhoto photo = new SharePhoto.Builder().
                setImageUrl(result).
                build();

        SharePhotoContent content = new SharePhotoContent.Builder().
                addPhoto(photo).
                build();

        com.facebook.share.widget.ShareDialog.show(activity, content);
    }

    @Override
    public void onBcamShare() {
        CommonApp app = AppImpl.from(activity);
        Auth auth = app.auth();
        // Only a logged-in user who is not a phantom gets the upload and the popup; anyone else
        // gets just the analytics event.
        if (auth.isLoggedInNotPhantom()) {
            PostCardParams params = new PostCardParams(false, false, false);
            // The three constructor flags stay false; only postOriginal is switched on for this
            // path.
            params.postOriginal = true;
            CardData card = createCard();
            Intent postService = new Intent(activity, PostCardService.class);
            postService.putExtra(PostCardService.EXTRA_ACTION, PostCardService.ACTION_ADD);
            postService.putExtra("card", card);
            postService.putExtra("params", params);
            // A new random id goes with every call, so two taps start two requests with different
            // ids even for the same card.
            String uuid = UUID.randomUUID().toString();
            postService.putExtra("request_id", uuid);
            activity.startService(postService);
            // The popup plays as soon as the service is started; it does not wait for the upload
            // to finish.
            popup.show();
        }
        doFlurryLogging("bright camera");
    }

    @Override
    public void onFacebookChatShare() {
        // The returned link is not used here; the Messenger share below carries the image Uri
        // itself, declared as image/jpeg.
        ShareUtils.createLinkForSharing(activity, result, timeout);
        String mimeType = "image/jpeg";
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(result, mimeType).build();
        MessengerUtils.shareToMessenger(activity, 0, shareToMessengerParams);
        doFlurryLogging("FB chat");
    }

    @Override
    public void onWhatsappShare() {
        String link = ShareUtils.createLinkForSharing(activity, result, timeout);
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, link);
        // Lists every activity that accepts a plain-text send and starts only the first whose
        // package matches the fixed name; when none matches nothing is launched, but the event is
        // still logged.
        final List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(whatsappIntent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
                whatsappIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                activity.startActivity(whatsappIntent);
                break;
            }
        }
        doFlurryLogging("WhatsApp");
    }

    @Override
    public void onICQShare() {
        Intent icqIntent = new Intent(android.content.Intent.ACTION_SEND);
        icqIntent.setType("image/*");
        icqIntent.putExtra(Intent.EXTRA_STREAM, result);
        icqIntent.setPackage("com.icq.mobile.client");
        // The event is logged before the launch, so it is recorded even when startActivity throws
        // ActivityNotFoundException because the pinned package is missing.
        doFlurryLogging("ICQ");
        activity.startActivity(icqIntent);
    }
    
    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setSourceService(int value) {
        this.sourceService = value;
    }

    public void setSourceServiceShareId(String sourceServiceShareId) {
        this.sourceServiceShareId = sourceServiceShareId;
    }

    @Override
    public void onSendlinkShare() {
        // Shares a link to the image rather than the image itself, offered as text through the
        // chooser dialog.
        String link = ShareUtils.createLinkForSharing(activity, result, timeout);
        Intent shareTextIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareTextIntent.setType("text/plain");
        shareTextIntent.putExtra(Intent.EXTRA_TEXT, link);

        SendImageIntentChooserDialog shareDialog = new SendImageIntentChooserDialog(activity, shareTextIntent);
        shareDialog.setFlurryEventName("Send link external default");
        shareDialog.show();
        doFlurryLogging("Sendlink");
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void onExternalShare() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Offers the image itself, as an EXTRA_STREAM of any image type, to whichever app the user
        // picks in the chooser.
        shareIntent.putExtra(Intent.EXTRA_STREAM, result);

        SendImageIntentChooserDialog shareDialog = new SendImageIntentChooserDialog(activity, shareIntent);
        shareDialog.setFlurryEventName("Share external default");
        shareDialog.show();
        doFlurryLogging("Share to external app");
    }

    @Override
    public void onInstagramShare() {
        Intent instagramIntent = new Intent(android.content.Intent.ACTION_SEND);
        instagramIntent.setType("image/*");
        instagramIntent.putExtra(Intent.EXTRA_STREAM, result);
        instagramIntent.putExtra(Intent.EXTRA_TEXT, "#brightcam");
        // Pinned to one package along with a fixed caption; if that app is missing startActivity
        // throws before the event is logged.
        instagramIntent.setPackage("com.instagram.android");

        activity.startActivity(instagramIntent);
        doFlurryLogging("Instagram");
    }

    @Override
    public void onSaveToGallery() {
        try {
            // The Uri's path is tried first as a file path; when that file can't be read, as with
            // a content Uri whose path is not a real file, the DATA column of a MediaStore query
            // gives the real path.
            String resultPath = result.getPath();
            File file = new File(resultPath);
            if (!file.canRead()) {
                Cursor cursor = activity.getContentResolver().query(result, null, null, null, null);
                // A query with no row, e.g. for a picture deleted since, leaves the path as it is.
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    resultPath = cursor.getString(idx);
                }
                Utils.closeSilently(cursor);
            }
            // Copies the file into the gallery under a fixed title; a FileNotFoundException is
            // only printed, and the event is logged either way.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    resultPath, "Bright Camera" , null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        doFlurryLogging("Save to gallery");
    }

    @Override
    public void onSmsShare() {
        // SMS sharing is handed to ShareUtils together with the link service class given to the
        // constructor.
        ShareUtils.onSmsShare(activity, shareLinkServiceClass, result, timeout);
    }
    
    protected CardData createCard() {
        CardData card;
        if (Utils.isNotEmpty(result.getScheme())
                && !"file".equals(result.getScheme())) {
            // seems to be downloadable URI
            card = CardsUtils.createCardFromUri(activity, result);
        } else {
            card = new CardData();
            card.source = result;
            card.origin = origin;
            card.sourceService = sourceService;
            card.sourceServiceShareId = sourceServiceShareId;
        }
        return card;
    }

    protected void doFlurryLogging(String serviceName) {
        // Every handler's event shares one name and differs only in the service label and the
        // timeout, sent as a string.
        Log.toFlurry("Share original: dialog button click", "Service", serviceName, "Timeout", ""+timeout);
    }
}
