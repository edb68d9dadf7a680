/*
 * Supplies gallery views for a list of cards, one ItemAdapter per card in display order. Each view
 * holds an AdapterSocket stored as a tag, and getView plugs the item adapter for that position
 * into it, leaving picture loading and drawing to the item adapter. Cards can be replaced with
 * setCards or added at either end with addCards, so older and newer cards can be loaded around a
 * starting card. All item adapters share one PictureLoader and request photos no larger than the
 * screen's pixel size, read once at construction.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.AdapterSocket;

public final class ListAdapter extends BaseAdapter {
    public enum Direction {
        LEFT, RIGHT
    }

    /**
     * Index equals adapter position, so prepending shifts every existing index.
     */
    private final ArrayList<ItemAdapter> itemAdapters = new ArrayList<ItemAdapter>();
    private Context context;
    private final int suggestedMaxWidth;
    private final int suggestedMaxHeight;
    private final PictureLoader pictureLoader;
    private final LayoutInflater layoutInflater;

    public ListAdapter(Context context) {
        this.context = context;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Screen size is captured once into final fields, so later changes in display size do not
        // affect photo requests.
        suggestedMaxWidth = displayMetrics.widthPixels;
        suggestedMaxHeight = displayMetrics.heightPixels;
        pictureLoader = new PictureLoader(context, 8, 1);
        layoutInflater = LayoutInflater.from(context);
    }

    public void setCards(List<BCCard> cards) {
        itemAdapters.clear();
        for (BCCard card : cards) {
            final ItemAdapter itemAdapter = new ItemAdapter(context, pictureLoader, card,
                    suggestedMaxWidth, suggestedMaxHeight);
            itemAdapters.add(itemAdapter);
        }
        notifyDataSetChanged();
    }

    public void addCards(List<BCCard> cards, Direction direction) {
        final ArrayList<ItemAdapter> newAdapters = new ArrayList<ItemAdapter>();
        for (BCCard card : cards) {
            final ItemAdapter itemAdapter = new ItemAdapter(context, pictureLoader, card,
                    suggestedMaxWidth, suggestedMaxHeight);
            newAdapters.add(itemAdapter);
        }
        // LEFT prepends and keeps the new cards in their own order ahead of the old first card;
        // for example, existing [c, d] with new [a, b] becomes [a, b, c, d]. RIGHT appends, and
        // any other value, including null, goes to AssertDebug.fail and adds nothing.
        if (direction == Direction.LEFT) {
            itemAdapters.addAll(0, newAdapters);
        } else if (direction == Direction.RIGHT) {
            itemAdapters.addAll(newAdapters);
        } else {
            AssertDebug.fail();
        }
        notifyDataSetChanged();
    }

    public int getItemIndex(String cardId) {
        // A linear scan that returns the first match, or -1 when the id is absent, so callers must
        // check the result before using it as a position.
        for (int i = 0; i < itemAdapters.size(); i++) {
            ItemAdapter item = itemAdapters.get(i);
            if (item.getCard().id.equals(cardId)) {
                return i;
            }
        }
        return -1;
    }

    public BCCard getCard(int position) {
        return itemAdapters.get(position).getCard();
    }

    public String getCardFileName(int position) {
        return itemAdapters.get(position).getPhotoFileName();
    }

    @Override
    public int getCount() {
        return itemAdapters.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAdapters.get(position).getCard();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the card id's hash rather than from the position, so an item keeps its
        // id when cards are prepended.
        return itemAdapters.get(position).getCard().id.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewGroup view;
        final AdapterSocket adapterSocket;
        // A new view gets its socket once, at inflation; a recycled view reuses the socket stored
        // in its tag.
        if (convertView == null) {
            view = (ViewGroup) layoutInflater.inflate(R.layout.gallery_detail_photo_item, null);
            adapterSocket = new AdapterSocket(view);
            ViewTags.setTag(view, R.id.adapterSocket, adapterSocket);
        } else {
            view = (ViewGroup) convertView;
            adapterSocket = (AdapterSocket) ViewTags.getTag(view, R.id.adapterSocket);
        }

        final ItemAdapter adapter = itemAdapters.get(position);
        // The socket now holds this position's adapter in place of whatever the recycled view
        // showed before.
        adapterSocket.plugAdapter(adapter);

        return view;
    }
}
