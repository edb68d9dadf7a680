/*
 * Shows one picture full screen from one of three sources: a local file path, a URL downloaded by
 * LoadPictureTask, or a Facebook post id loaded by LoadFacebookItemTask into a cache file.
 * imageFileName is the state everything else depends on. The edit and share buttons act only when
 * it holds a path, and the download callbacks fill it in once a file is known. A tap toggles the
 * top and bottom fading panels, and a double tap calls the onPhotoDoubleTap hook. The back button
 * finishes the activity and, when it was opened with the "notifications" extra, also starts the
 * app's launcher activity.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.List;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.widgets.ZoomableImageView;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.sharelink.ShareLinkService;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhotoItem;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;

public class PictureFullScreenGenericActivity extends BcamDefaultActivity {

    /**
     * Intent extra keys read in onCreate; the origin key is also used when forwarding the origin
     * to the edit screen.
     */
    public  static final String EXTRA_IMAGE_ORIGIN = "origin";
    public  static final String EXTRA_SOURCE_SERVICE = "source_type";
    public  static final String EXTRA_SOURCE_SERVICE_SHARE_ID = "source_service_share_id";

    public static final String    IMAGE_FILE_NAME      = "file_path";
    public static final String    IMAGE_URL      = "image_url";
    public static final String    FACEBOOK_POST_ID      = "facebook_post_id";

    private View progress;
    private ZoomableImageView photoView;
    /**
     * Local path of the picture shown; null until a file is known, and the gate for both edit and
     * share.
     */
    private String imageFileName;
    private FadingPanelsController fadingPanelsController;
    /**
     * Holds -1 when the extra is absent; onEditClick substitutes a default for -1, while the share
     * adapter receives the value as it is.
     */
    private int origin;
    private int sourceService;
    private String sourceServiceShareId;
    private String imageUrl;
    /**
     * Cache path the Facebook task writes to; assigned only on the Facebook branch of onCreate.
     */
    private String facebookImageFileName;

    /**
     * Runs when the Facebook item task finishes. The result is ignored; on error nothing is read.
     * Otherwise the image is read back from facebookImageFileName, the path handed to the task,
     * and a readable file becomes imageFileName. A missing or unreadable file leaves the view
     * empty, but the progress view is still hidden.
     */
    private CallbackAsyncTask.Callback<FacebookPhotoItem> facebookItemLoadedCallback = new CallbackAsyncTask.Callback<FacebookPhotoItem>() {
        @Override
        public void onFinish(CallbackAsyncTask<FacebookPhotoItem> task, FacebookPhotoItem result, Throwable throwable) {
            Drawable picture = null;
            try {
                if (throwable == null)
                    picture = Drawable.createFromPath(facebookImageFileName);
            } catch (Exception e) {
                Log.d("Drawable.createFromPath exception: " + e.getMessage());
            }
            if (picture != null) {
                photoView.setImageDrawable(picture);
                imageFileName = facebookImageFileName;
            }

            progress.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_full_screen_generic_activity);

        progress = findViewById(R.id.progress);
        photoView  = (ZoomableImageView)findViewById(R.id.imageView);
        photoView.setOnClickListener(onPhotoClickListener);
        photoView.setOnDoubleTapListener(onPhotoDoubleTapListener);

        View editIcon = findViewById(R.id.editIcon);
        editIcon.setOnClickListener(onEditClick);
        final View shareIcon = findViewById(R.id.share_button);
        shareIcon.setOnClickListener(shareClickListener);
        final View backButton = findViewById(R.id.fullscreen_backbutton);
        backButton.setOnClickListener(onBackClick);
        fadingPanelsController = new FadingPanelsController(this);
        fadingPanelsController.addView(this, R.id.topPanel);
        fadingPanelsController.addView(this, R.id.bottomPanel);
        fadingPanelsController.doResetHideTimer();

        Intent intent = getIntent();
        imageFileName = intent.getStringExtra(IMAGE_FILE_NAME);
        imageUrl = intent.getStringExtra(IMAGE_URL);
        // The -1 default marks "no origin given" for the check in onEditClick.
        origin = intent.getIntExtra(EXTRA_IMAGE_ORIGIN, -1);
        sourceService = intent.getIntExtra(EXTRA_SOURCE_SERVICE, 0);
        sourceServiceShareId = intent.getStringExtra(EXTRA_SOURCE_SERVICE_SHARE_ID);
        String facebookPostId = intent.getStringExtra(FACEBOOK_POST_ID);

        // Sources are tried in a fixed order: a file path wins over a URL, which wins over a
        // Facebook post id. With none of the three, the view stays empty.
        if (imageFileName != null) {
            // Decoded synchronously, so imageFileName is already usable for edit and share when
            // onCreate returns.
            Bitmap picture = Utils.decodeFile(imageFileName);
            photoView.setImageBitmap(picture);
        } else if (imageUrl != null) {
            HttpClient httpClient = AppImpl.from(this).httpClient();
            // The task's callable saves the download to a file, and loadPictureCallback later
            // reads that path back into imageFileName.
            LoadPictureTask loadPictureTask = new LoadPictureTask(imageUrl, this, httpClient);
            loadPictureTask.execute(loadPictureCallback);
            // Shown until loadPictureCallback hides it, on success and on failure alike.
            progress.setVisibility(View.VISIBLE);
        } else if (facebookPostId != null) {
            // The access token is handed to the task together with the post id and the target
            // cache path.
            String accessToken = FacebookUtils.getAccessToken(getApplicationContext());
            // The cache path comes from the post id's hashCode. The same post always maps to the
            // same file, and two ids with the same hash would share one file. imageFileName is set
            // only once the load succeeds and the file can be read.
            facebookImageFileName = FileDir.cache() + "/img" + facebookPostId.hashCode() + ".jpg";
            LoadFacebookItemTask task = new LoadFacebookItemTask(AppImpl.from(this).httpClient(), facebookPostId,
                    accessToken, facebookImageFileName);
            task.execute(facebookItemLoadedCallback);
        }
    }

    protected String getSourceServiceShareId() {
        return sourceServiceShareId;
    }

    protected String getImageUrl() {
        return imageUrl;
    }

    protected String getImageFileName() {
        return imageFileName;
    }

    /**
     * Empty hook reached through onPhotoDoubleTapListener; subclasses override it to react to a
     * double tap.
     */
    protected void onPhotoDoubleTap() { }

    private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fadingPanelsController.togglePanelsVisibility();
        }
    };

    private final View.OnClickListener onEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no local file there is nothing to pass on, so a tap before a download finishes
            // does nothing.
            if (!TextUtils.isEmpty(imageFileName)) {
                final CardData data = new CardData();
                // The plain path is parsed as it is, without a file scheme, unlike the
                // Uri.fromFile used for sharing.
                data.source = Uri.parse(imageFileName);
                data.latitude = 0.0;
                data.longitude = 0.0;
                data.sourceService = sourceService;
                data.sourceServiceShareId = sourceServiceShareId;

                Intent intent = new Intent(PictureFullScreenGenericActivity.this, EditPictureActivity.class);
                intent.putExtra("card_data", data);
                intent.putExtra("internal_launch", true);
                // An unknown origin is replaced by the full-screen picture origin, so the edit
                // screen always receives one.
                if(origin != -1)
                    intent.putExtra(EXTRA_IMAGE_ORIGIN, origin);
                else
                    intent.putExtra(EXTRA_IMAGE_ORIGIN, CardData.OriginFullScreenPictureActivity);
                Activities.startActivity(PictureFullScreenGenericActivity.this, intent);
            }
        }
    };

    private final View.OnClickListener onBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The activity is finished first; the launcher start below only happens when the
            // activity was opened with the "notifications" extra set to true.
            Activities.finishActivity(PictureFullScreenGenericActivity.this);
            if (getIntent().getBooleanExtra("notifications", false)) {
                final Intent intent = launcherIntent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Starts the app's launcher activity in its own task, opening page 1 on the "tags"
                // tab.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("page", 1);
                intent.putExtra("start_tab", "tags");
                startActivity(intent);
            }
        }
    };

    /**
     * Needs a local file. The single shareAdapter is reconfigured with the current file URI,
     * origin and source fields before each new dialog is built, so values from an earlier share
     * never carry over.
     */
    private void showShareDialog() {
        if (!TextUtils.isEmpty(imageFileName)) {
            final Auth auth = AppImpl.from(this).auth();
            shareAdapter.setUriToShare(Uri.fromFile(new File(imageFileName)));
            shareAdapter.setOrigin(origin);
            shareAdapter.setSourceService(sourceService);
            shareAdapter.setSourceServiceShareId(sourceServiceShareId);
            final ShareDialog shareDialog = new ShareDialog(this, auth, shareAdapter);
            shareDialog.setShowSendToBcamButton(false);
            shareDialog.show();
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showShareDialog();
        }
    };

    private final ZoomableImageView.OnDoubleTapListener onPhotoDoubleTapListener = new ZoomableImageView.OnDoubleTapListener() {

        @Override
        public void onDoubleTap() {
            onPhotoDoubleTap();
        }
    };

    /**
     * On success it shows the bitmap and records where the callable saved it. On failure it only
     * logs, leaving imageFileName null so edit and share stay inactive. The progress view is
     * hidden in both cases.
     */
    private final CallbackAsyncTask.Callback<Bitmap> loadPictureCallback = new CallbackAsyncTask.Callback<Bitmap>() {

        @Override
        public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result,
                             Throwable exception) {
            if (exception == null) {
                photoView.setImageBitmap(result);
                // The cast holds because this callback is only passed to a LoadPictureTask in
                // onCreate.
                LoadPictureTask castedTask = (LoadPictureTask)task;
                imageFileName = castedTask.getImageFileName();
            } else {
                Log.e(exception);
            }
            progress.setVisibility(View.GONE);
        }
    };

    /**
     * Built once with the activity and reused for every share dialog.
     */
    private final OriginalImageShareAdapter shareAdapter = new OriginalImageShareAdapter(this, ShareLinkService.class);

    /**
     * Wraps LoadPictureFromUrlCallable so the file name it saved to can be read after the task
     * finishes.
     */
    private static class LoadPictureTask extends CallbackAsyncTask<Bitmap> {
        private final LoadPictureFromUrlCallable callable;

        public LoadPictureTask(String imageUrl, Context context, HttpClient httpClient) {
            callable = new LoadPictureFromUrlCallable(imageUrl, httpClient);
        }

        public String getImageFileName() {
            return callable.getImageFileName();
        }

        @Override
        protected Bitmap doTask() throws Exception {
            return callable.call();
        }
    }

    /**
     * Queries every activity that handles MAIN/LAUNCHER and returns an explicit intent for the
     * first one whose package is this app's package, or null when none matches.
     */
    private Intent launcherIntent() {
        final String packageName = getApplicationContext().getPackageName();
        final PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
        if (lst != null) {
            for (final ResolveInfo resolveInfo : lst) {
                if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                    final Intent intent = new Intent();
                    final String mPackage = resolveInfo.activityInfo.packageName;
                    final String mClass = resolveInfo.activityInfo.name;
                    intent.setComponent(new ComponentName(mPackage, mClass));
                    return intent;
                }
            }
        }

        return null;
    }
}
