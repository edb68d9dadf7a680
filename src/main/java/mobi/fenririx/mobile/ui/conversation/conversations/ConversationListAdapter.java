/*
 * Adapts a list of conversations for a list view by wrapping each BCConversation in its own
 * ConversationListItemAdapter, which the ListAdapter base obtains through getAdapter to fill rows.
 * All item adapters share one PictureLoader and one cover size read from a dimension resource, so
 * picture requests and the picture cache are shared across rows. setData replaces the rows and
 * addData appends to them; both, and removeConversation, call notifyDataSetChanged so the view
 * redraws. The click listener is handed to item adapters when they are created, so it must be set
 * before data is added to reach those rows.
 */
package mobi.fenririx.mobile.ui.conversation.conversations;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.social.bcam.BCConversation;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

public class ConversationListAdapter extends ListAdapter {
    /**
     * One item adapter per row, in display order; row positions index into this list directly.
     */
    private final ArrayList<ConversationListItemAdapter> adapters = new ArrayList<ConversationListItemAdapter>();

    private final PictureLoader pictureLoader;
    private final int viewHeight;
    private final int viewWidth;
    private OnItemClickListener onItemClickListener;

    public ConversationListAdapter(Activity activity) {
        super(activity);
        pictureLoader = new PictureLoader(activity, 32, 2);
        // Width and height read the same dimension, so covers are requested as squares.
        viewWidth = activity.getResources().getDimensionPixelSize(R.dimen.albums_item_small_picture_size);
        viewHeight = activity.getResources().getDimensionPixelSize(R.dimen.albums_item_small_picture_size);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return adapters != null ? adapters.size() : 0;
    }

    @Override
    public BCConversation getItem(int position) {
        // Returns the wrapped conversation rather than the item adapter itself.
        return adapters != null ? adapters.get(position).getConversation() : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when a row above is removed.
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
        View feedItemView = layoutInflater.inflate(R.layout.albums_item_small, parent, false);

        // The layout's count view is hidden because conversation rows have no count to show.
        feedItemView.findViewById(R.id.count).setVisibility(View.GONE);
        return feedItemView;
    }

    public void setData(List<BCConversation> conversations) {
        // A null list leaves the current rows untouched, while an empty list clears them.
        if (conversations != null) {
            adapters.clear();
            addData(conversations);
        }
    }

    public void addData(List<BCConversation> conversations) {
        if (conversations != null) {
            for (BCConversation c : conversations) {
                // Each item adapter captures the listener held at this moment, so a later
                // setOnItemClickListener call does not reach rows already added.
                adapters.add(new ConversationListItemAdapter(c, pictureLoader, onItemClickListener,
                        viewWidth, viewHeight));
            }
            this.notifyDataSetChanged();
        }
    }

    public void removeConversation(String conversationId) {
        ListIterator<ConversationListItemAdapter> iterator = adapters.listIterator();
        // Removing through the iterator avoids a ConcurrentModificationException and drops every
        // row whose uid matches, not just the first; the view is notified even when nothing
        // matched.
        for (; iterator.hasNext();) {
            ConversationListItemAdapter adapter = iterator.next();
            if (adapter.getConversation().uid.equals(conversationId)) {
                iterator.remove();
            }
        }
        this.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(BCConversation conversation);
    }
}
