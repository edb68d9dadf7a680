/*
 * Full-screen pager of images, fed from one of three sources: a caller-supplied list of content
 * URIs, a single URI from an outside VIEW intent, or, when neither is given, every image in the
 * external media store, newest first. onCreate picks the source, wires the edit, trash and share
 * buttons to the page currently shown, fills the adapter through updateListAdapter and jumps to
 * the initial URI. A content observer on external images re-runs updateListAdapter on any change
 * and finishes the activity once the list is empty; onDestroy unregisters it. internalLaunch
 * records whether the activity was opened from outside, which decides how the editor is started.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.sharelink.ShareLinkService;
import mobi.fenririx.mobile.ui.common.PagerGenericAdapter;
import mobi.fenririx.mobile.ui.common.ViewPagerWithHidingPanelsActivity;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;

public class GalleryDetailViewActivity extends ViewPagerWithHidingPanelsActivity {
    
    /**
     * Key for the URI to open at; onSaveInstanceState also writes the current URI under this key.
     */
    public static final String EXTRA_INITIAL_IMAGE_URI = "initial_image_uri";
    /**
     * Key for an ArrayList of URIs; without it the whole media store gallery is shown.
     */
    public static final String EXTRA_ITEMS_TO_SHOW = "items_to_show";
    
    
    private final View.OnClickListener onEditClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Null when the pager is empty, so taps on an empty pager do nothing.
            Uri pictureUri = getCurrentImageUri();
            if (pictureUri != null) {
                launchEditActivity(pictureUri, null);
            }
        }
    };
    
    private final View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetHideTimer();
            Uri pictureUri = getCurrentImageUri();
            if (pictureUri != null) {
                showShareDialog(pictureUri);
            }
        }
    };
    
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            togglePannelsVisibility();
        }
    };
    
    /**
     * Set when trash is tapped and read when the dialog is confirmed, so only the most recent
     * tap's URI is deleted.
     */
    private Uri itemToDelete;
    
    /**
     * For the whole gallery the delete is not applied to the pager here; the media store change
     * reaches the observer, which reloads the list. An explicit list drops the item here.
     */
    private final DialogInterface.OnClickListener onConfirmDeleteDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (itemToDelete != null) {
                try {
                    // Removing from the list comes after the delete call, so a failed delete shows
                    // the toast and leaves the pager unchanged.
                    getContentResolver().delete(itemToDelete, null, null);
                    if (itemsToShow != null) {
                        // Removes the first URI equal to the deleted one.
                        itemsToShow.remove(itemToDelete);
                        updateListAdapter();
                        // Deleting the last shown item closes the screen.
                        if (adapter.getCount() == 0) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(GalleryDetailViewActivity.this, R.string.galleryDetails_delete_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
    };
    
    private final View.OnClickListener onTrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetHideTimer();
            Uri pictureUri = getCurrentImageUri();
            if (pictureUri != null) {
                itemToDelete = pictureUri;
                // Avoids showing a dialog over an activity that is already closing.
                if (isFinishing() == false) {
                    AlertDialog dialog = new AlertDialog(GalleryDetailViewActivity.this);
                    dialog.setMessage(R.string.galleryDetails_confirmDelete_dialogMessage);
                    dialog.setPositiveButton(R.string.dialog_deleteButton, onConfirmDeleteDialogConfirmPressedListener);
                    dialog.setNegativeButton(R.string.dialog_cancelButton, null);
                    dialog.show();
                }
            }
        }
    };
    
    
    private PagerSimpleAdapter adapter;
    private ArrayList<Uri> itemsToShow;
    private GalleryContentObserver galleryContentObserver;
    private boolean internalLaunch = true;
    private OriginalImageShareAdapter shareAdapter;
    
    /**
     * Rows whose DATA path no longer exists on disk are skipped. Each kept row becomes the
     * external images URI with its id appended, e.g. id 42 gives .../images/media/42.
     */
    private static ArrayList<Uri> loadDataFromGallery(Context context) {
        ArrayList<Uri> items = new ArrayList<Uri>();

        String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DESCRIPTION };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        // A null cursor yields an empty list.
        if (cursor != null) {
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            if (cursor.moveToFirst()) {
                do {
                    String imageFileName = cursor.getString(dataColumnIndex);
                    long id = cursor.getLong(idColumnIndex);
                    File file = new File(imageFileName);
                    if (file.exists()) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        items.add(uri);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return items;
    }
    
    protected void showShareDialog(Uri pictureUri) {
        // The adapter is created once and reused; setUriToShare points it at the current image on
        // every call.
        if (shareAdapter == null) {
            shareAdapter = new OriginalImageShareAdapter(pictureUri, this, ShareLinkService.class);
        }
        shareAdapter.setUriToShare(pictureUri);
        Auth auth = AppImpl.from(this).auth();
        ShareDialog shareDialog = new ShareDialog(this, auth, shareAdapter);
        shareDialog.setShowSendToBcamButton(false);
        shareDialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_detail_view_activity);
        
        Intent intent = getIntent();
        Uri initialImageUri = intent.getParcelableExtra(EXTRA_INITIAL_IMAGE_URI);
        
        Uri data = intent.getData();
        // An outside VIEW intent with data shows only that URI and marks the launch as external.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            internalLaunch = false;
            itemsToShow = new ArrayList<Uri>();
            itemsToShow.add(data);
        } else {
            // May be null, which selects the whole gallery in updateListAdapter.
            itemsToShow = intent.getParcelableArrayListExtra(EXTRA_ITEMS_TO_SHOW);
        }
        
        findViewById(R.id.edit).setOnClickListener(onEditClickListener);
        View thrash = findViewById(R.id.trash);
        thrash.setOnClickListener(onTrashClickListener);
        
        findViewById(R.id.share).setOnClickListener(onShareClickListener);
        
        adapter = new PagerSimpleAdapter(this, onItemClickListener);
        PagerAdapter pagerAdapter = new PagerGenericAdapter(adapter);
        getViewPager().setAdapter(pagerAdapter);
        
        // Runs after the pager has its adapter and before the index lookup, which needs the filled
        // list.
        updateListAdapter();
        
        // Gives -1 when the initial URI is null or not in the list, leaving the pager on the first
        // page.
        int imageIndex = adapter.getImageIndex(initialImageUri);
        if (imageIndex != -1) {
            getViewPager().setCurrentItem(imageIndex);
            // The marked item's small preview is then requested blocking rather than
            // asynchronously; the mark is lost on the next setData.
            adapter.markItemAsFirstPage(initialImageUri);
        }
        
        galleryContentObserver = new GalleryContentObserver(this);
        // Passing true also reports changes to individual image URIs below this one.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, galleryContentObserver);
    }

    protected Uri getCurrentImageUri() {
        int currentImageIndex = getViewPager().getCurrentItem();
        // Bounds check so an empty or shrunk list yields null instead of an exception.
        return (currentImageIndex >= 0 && currentImageIndex < adapter.getCount()) ? adapter.getItem(currentImageIndex) : null;
    }

    private void updateListAdapter() {
        // Null means the gallery is queried again on each call; an explicit list is simply
        // re-applied.
        if (itemsToShow == null) {
            ArrayList<Uri> galleryItems = loadDataFromGallery(this);
            adapter.setData(galleryItems);
            
        } else {
            adapter.setData(itemsToShow);
        }
    }
    
    private void launchEditActivity(final Uri uri, Bitmap picture) {
        Intent intent = new Intent(this, EditPictureActivity.class);
        intent.putExtra("internal_launch", internalLaunch);
        // Internal launches pass a card built from the URI. External ones forward the URI with a
        // read grant and the VIEW action, since the URI belongs to another app.
        if (internalLaunch) {
            CardData card = CardsUtils.createCardFromUri(this, uri);
            intent.putExtra("card_data", card);
            intent.putExtra("origin", Integer.valueOf(CardData.OriginBigPicturesGallery));
        } else {
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
        }
        
        // The only caller shown passes null, so this extra is not added by it.
        if (picture != null) {
            intent.putExtra("preview", picture);
        }
        
        startActivity(intent);
        
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_INITIAL_IMAGE_URI, getCurrentImageUri());
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected boolean isNeedFreeSelf(Intent intent) {
        return true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Null if onCreate stopped before creating the observer.
        if (galleryContentObserver != null) {
            getContentResolver().unregisterContentObserver(galleryContentObserver);
        }
    }
    
    /**
     * Holds the activity weakly so the registration does not keep it alive. The Handler binds to
     * the thread that constructs it, the main thread from onCreate, so onChange runs there.
     */
    private static class GalleryContentObserver extends ContentObserver {
        
        private final WeakReference<GalleryDetailViewActivity> activityReference;

        public GalleryContentObserver(GalleryDetailViewActivity activity) {
            super(new Handler());
            activityReference = new WeakReference<GalleryDetailViewActivity>(activity);
        }

        @Override
        public void onChange(boolean selfChange) {
            final GalleryDetailViewActivity activity = activityReference.get();
            if (activity != null) {
                activity.updateListAdapter();
                
                // When everything shown has been removed from the store, the screen closes.
                if (activity.adapter.getCount() == 0) {
                    activity.finish();
                }
            }
        }
    }
}
