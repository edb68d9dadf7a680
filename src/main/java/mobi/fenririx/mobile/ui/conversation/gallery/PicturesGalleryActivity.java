/*
 * Shows the pictures of one conversation in a swipeable pager and lets the user edit, share or
 * delete from it. The conversation id arrives as an intent extra; creation starts one background
 * load of the picture list and shows a progress view until a load finishes. Whenever the user
 * reaches the first or last page, onPageSelected starts another load for the pictures beyond that
 * edge. Every load reports to the same callback, which merges its cards into the shared adapter
 * and clears the matching task field. The two edge flags record when an edge has run out of
 * pictures, and the task fields stop duplicate loads.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PagerGenericAdapter;
import mobi.fenririx.mobile.ui.common.ViewPagerWithHidingPanelsActivity;
import mobi.fenririx.mobile.ui.conversation.Conversations;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;

public class PicturesGalleryActivity extends ViewPagerWithHidingPanelsActivity {

    public static final String EXTRA_CONVERSATION_ID = "conversation_id";

    private String conversationId;
    private ListAdapter listAdapter;
    /**
     * Each task field is non-null only while its load runs; onFinish sets it back to null, and
     * onPageSelected checks for null, so at most one load per edge is in flight at a time.
     */
    private LoadPictureListTask loadMediumTask;
    private LoadPictureListTask loadLeftTask;
    private LoadPictureListTask loadRightTask;
    /**
     * Set once a load toward that edge returns an empty list, after which no more loads start
     * there. A failed load leaves the flag false, so reaching the edge again retries.
     */
    private boolean leftmostPhotoLoaded;
    private boolean rightmostPhotoLoaded;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.conversation_pictures_gallery_activity);

        conversationId = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        // Without an id there is nothing to load: the activity closes, and listAdapter and the
        // button listeners are never set up.
        if (conversationId == null) {
            AssertDebug.fail();
            finish();
        } else {
            listAdapter = new ListAdapter(this);
            PagerAdapter pagerAdapter = new PagerGenericAdapter(listAdapter);
            getViewPager().setAdapter(pagerAdapter);
            // The first load uses the two-argument constructor, and onFinish applies its result
            // through the "medium" branch, which replaces the whole card list rather than
            // extending it.
            loadMediumTask = new LoadPictureListTask(this, conversationId);
            loadMediumTask.execute(pictureListLoadedListener);
            // The spinner stays up until any load finishes, whether that load succeeds or fails.
            progress = findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            progress.startAnimation(animation);
            findViewById(R.id.edit).setOnClickListener(onEditClickListener);
            findViewById(R.id.trash).setOnClickListener(onTrashClickListener);
            findViewById(R.id.share).setOnClickListener(onShareClickListener);
        }
    }

    private final View.OnClickListener onTrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletion is keyed on the whole conversation id, not on the picture being viewed, and
            // the gallery closes right after.
            Conversations.delete(PicturesGalleryActivity.this, conversationId);
            finish();
        }
    };

    private final View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the first load delivers cards the adapter is empty and there is no current
            // card, so the button does nothing.
            if(!listAdapter.isEmpty()) {
                int itemIndex = getViewPager().getCurrentItem();
                String fileName = listAdapter.getCardFileName(itemIndex);
                // The card's file name is used as a local path; if the file is gone, the tap is
                // ignored.
                File sourceFile = new File(fileName);
                if (sourceFile.exists()) {
                    CardData cardData = new CardData();
                    // The editor gets a new CardData stamped with the current time in
                    // milliseconds, with the same path parsed as its source Uri.
                    cardData.createTime = new Date().getTime();
                    cardData.source = Uri.parse(fileName);

                    Intent editPictureIntent = new Intent(PicturesGalleryActivity.this, EditPictureActivity.class);
                    editPictureIntent.putExtra("origin", CardData.OriginConversationGallery);
                    editPictureIntent.putExtra("card_data", cardData);
                    editPictureIntent.putExtra("internal_launch", true);
                    startActivity(editPictureIntent);
                    overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
                }
            }
        }
    };

    private final View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!listAdapter.isEmpty()) {
                int itemIndex = getViewPager().getCurrentItem();
                String fileName = listAdapter.getCardFileName(itemIndex);
                File file = new File(fileName);
                if (file.exists()) {
                    // Sharing passes a file Uri under a wildcard image MIME type and lets
                    // SendImageIntentChooserDialog present the targets.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                    SendImageIntentChooserDialog dialog = new SendImageIntentChooserDialog(PicturesGalleryActivity.this, sharingIntent);
                    dialog.setFlurryEventName("Share external default");
                    dialog.show();
                }
            }
        }
    };

    @Override
    protected void onPageSelected(final int position) {
        // Both edge checks run on every page change. With a one-card list, position 0 is both the
        // first and the last page, so a newer and an older load can start together.
        if (position == 0 && !leftmostPhotoLoaded && loadLeftTask == null) {
            if(!listAdapter.isEmpty()) {
                final BCCard card = listAdapter.getCard(0);
                // The load is anchored on the id of the current first card. The right edge uses
                // the last card and "older_than" in the same way.
                loadLeftTask = new LoadPictureListTask(this, conversationId, card.id, "newer_than");
                loadLeftTask.execute(pictureListLoadedListener);
                Log.d("Loading left");
            }
        }
        if (position == listAdapter.getCount() - 1  && !rightmostPhotoLoaded && loadRightTask == null) {
            if(!listAdapter.isEmpty()) {
                final BCCard card = listAdapter.getCard(listAdapter.getCount() - 1);
                loadRightTask = new LoadPictureListTask(this, conversationId, card.id, "older_than");
                loadRightTask.execute(pictureListLoadedListener);
                Log.d("Loading right");
            }
        }
    }

    private final CallbackAsyncTask.Callback<List<BCCard>> pictureListLoadedListener = new CallbackAsyncTask.Callback<List<BCCard>>() {

        @Override
        public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable throwable) {
            // The cast holds because only LoadPictureListTask instances are executed with this
            // callback.
            LoadPictureListTask loadPictureTask = (LoadPictureListTask) task;
            String direction = loadPictureTask.getDirection();
            // On failure the list and the edge flags are left unchanged; only the task field and
            // the spinner are reset below.
            if (throwable == null) {
                if ("medium".equals(direction)) {
                    listAdapter.setCards(result);
                } else if ("newer_than".equals(direction)) {
                    if (result.size() != 0) {
                        // Adding cards can shift the index of the page on screen, so its card id
                        // is saved first and looked up again afterwards. For example, if five
                        // cards end up ahead of the current card at index 0, its new index is 5,
                        // and the pager jumps there without animation so the user stays on the
                        // same picture.
                        int currentItemIndex = getViewPager().getCurrentItem();
                        String currentItemId = listAdapter.getCard(currentItemIndex).id;
                        listAdapter.addCards(result, ListAdapter.Direction.LEFT);
                        int newItemIndex = listAdapter.getItemIndex(currentItemId);
                        getViewPager().setCurrentItem(newItemIndex, false);
                    } else {
                        leftmostPhotoLoaded = true;
                    }
                } else if ("older_than".equals(direction)) {
                    if (result.size() != 0) {
                        int currentItemIndex = getViewPager().getCurrentItem();
                        String currentItemId = listAdapter.getCard(currentItemIndex).id;
                        listAdapter.addCards(result, ListAdapter.Direction.RIGHT);
                        int newItemIndex = listAdapter.getItemIndex(currentItemId);
                        getViewPager().setCurrentItem(newItemIndex, false);
                    } else {
                        rightmostPhotoLoaded = true;
                    }
                } else {
                    AssertDebug.fail();
                }
            }

            // Task fields are matched by identity, so only the field that holds the finished task
            // is cleared and a newer load in another direction keeps running.
            if(task == loadMediumTask)
                loadMediumTask = null;
            if(task == loadLeftTask)
                loadLeftTask = null;
            if(task == loadRightTask)
                loadRightTask = null;

            // Only the first completion hides the spinner; later calls find it already gone.
            if(progress.getVisibility() == View.VISIBLE) {
                progress.setVisibility(View.GONE);
                progress.clearAnimation();
            }
        }
    };
}
