/*
 * Binds one conversation to a reused row view, showing the creation date as title and the cover
 * picture, with a progress view while the cover loads. The picture comes from the shared
 * PictureLoader: onViewUpdate reads its cache and, on a miss, requests the cover under the cover
 * string as key, with a callable that saves to a file in the cache directory. The listener
 * registered in the constructor hears every picture the shared loader finishes and calls
 * updateViews only for pictures tied to this conversation, which reruns onViewUpdate against the
 * now-filled cache. Clicks on an attached view are forwarded with the conversation to the list's
 * item click listener.
 */
package mobi.fenririx.mobile.ui.conversation.conversations;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.conversation.LoadPictureCallable;

class ConversationListItemAdapter extends ListItemAdapter {
    private final BCConversation conversation;

    private final PictureLoader pictureLoader;
    private final int h;
    private final int w;

    public ConversationListItemAdapter(final BCConversation conversation, PictureLoader pictureLoader,
            ConversationListAdapter.OnItemClickListener onItemClickListener, int w, int h) {
        this.conversation = conversation;
        this.pictureLoader = pictureLoader;
        this.onItemClickListener = onItemClickListener;
        this.h = h;
        this.w = w;

        // Registered once per item adapter on the shared loader, so every finished picture is
        // checked by every item.
        this.pictureLoader.addOnPictureLoadedListener(new PictureLoader.OnPictureLoadedListener() {
            @Override
            public void onPictureLoaded(String pictureName, Bitmap bitmap) {
                if (pictureName.equals(ConversationListItemAdapter.this.conversation.cover)) {
                    updateViews();
                } else if (pictureName.equals(ConversationListItemAdapter.this.conversation.creator.pic)) {
                    updateViews();
                } else {
                    // Member pictures are matched only when there is more than one user; a
                    // conversation with one user reacts only to its cover and its creator's
                    // picture.
                    if (ConversationListItemAdapter.this.conversation.users.size() > 1) {
                        for (BCUser u : ConversationListItemAdapter.this.conversation.users)
                            if (u.pic.equals(pictureName)) {
                                updateViews();
                                // One matching user is enough to refresh, so the loop stops there.
                                return;
                            }
                    }
                }
            }
        });
    }

    private final ConversationListAdapter.OnItemClickListener onItemClickListener;
    /**
     * Created once per item and set on each view as it attaches, so it always reports this item's
     * conversation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(conversation);
        }
    };

    public BCConversation getConversation() {
        return conversation;
    }

    @Override
    protected void onViewUpdate(View view) {
        // The holder is cached on the view as a tag so findViewById runs once per view rather than
        // on each update; onViewAttached builds it the same way, whichever of the two runs first.
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }

        // The title shows the creation date in abbreviated month, day, year form rather than a
        // name.
        final CharSequence time = DateFormat.format("MMM dd, yyyy", conversation.createdOn);
        viewHolder.title.setText(time);

        Bitmap bitmap = null;
        if (conversation.cover != null) {
            bitmap = pictureLoader.getPicture(conversation.cover);
            if (bitmap == null) {
                // The file name comes from the cover string's hashCode, so the same cover always
                // maps to the same cache file.
                String pictureFileName = FileDir.cache() + "/brightcam/pictures/"
                        + conversation.cover.hashCode() + ".jpg";
                LoadPictureCallable loadPhotoCallable = new LoadPictureCallable(view.getContext(),
                        conversation.cover, pictureFileName, w, h);
                // The request is keyed by the cover string, the same key getPicture and the load
                // listener compare against.
                pictureLoader.requestPhoto(conversation.cover, loadPhotoCallable);
            }
        }
        // With a null bitmap the drawable is empty, which clears any picture left on the view from
        // its previous item.
        viewHolder.coverPhoto.setImageDrawable(new BitmapDrawable(bitmap));
        // Reduces to cover set and bitmap missing: progress shows while a requested cover is
        // loading and hides when there is no cover or the bitmap was already cached.
        viewHolder.progress.setVisibility((conversation.cover != null) && ((conversation.cover == null) || (bitmap == null)) ? View.VISIBLE
                : View.GONE);
    }

    @Override
    protected void onViewAttached(View view) {
        ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            ViewTags.setTag(view, R.id.viewHolder, viewHolder);
        }
        view.setOnClickListener(onClickListener);
    }

    @Override
    protected void onLastViewDeattached() {
        // Pending requests are cancelled only when a cover exists, and only once the last view
        // showing this item has detached.
        if (conversation.cover != null) {
            pictureLoader.cancelRequest(conversation.cover);
            pictureLoader.cancelRequest(conversation.creator.pic);
        }
    }

    private static class ViewHolder {
        public final TextView title;
        public final ImageView coverPhoto;
        public final View progress;

        public ViewHolder(View view) {
            coverPhoto = (ImageView) view.findViewById(R.id.coverPhoto);
            title = (TextView) view.findViewById(R.id.title);
            progress = view.findViewById(R.id.progress);
        }
    }
}
