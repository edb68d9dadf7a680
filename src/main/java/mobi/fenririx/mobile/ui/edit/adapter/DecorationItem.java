/*
 * Represents one decoration in the edit screen's selector as a list item with two flags, locked
 * and selected, that drive overlay marks on its row. Each setter redraws through updateViews only
 * when its flag changes, and onViewUpdate applies both flags on top of the base item's binding.
 * setImage takes the preview icon from a resource id, from a resource name resolved and stored
 * back on the decoration, or from a bitmap the decoration supplies. It shows the icon wrapped in a
 * CircleDrawable.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.ui.common.list.ListItemClickListeningAdapter;

/**
 * One decoration (effect, heart, glow, frame, circle or beautifier) in the selector, with a lock
 * mark and a selected mark.
 */
class DecorationItem extends ItemAdapter {
	/**
	 * Shared with the caller; setImage writes a resolved icon id back into it.
	 */
	final CardDecoration decoration;
	boolean locked;
	boolean selected;

	public DecorationItem(ListItemClickListeningAdapter.OnItemClickListener itemClickListener, CardDecoration decoration) {
		// The title resource id and title string are passed up for the base item to show.
		super(itemClickListener, decoration.titleResId, decoration.title);
		this.decoration = decoration;
	}

	public void setLocked(boolean isLocked) {
		if (locked != isLocked) {
			locked = isLocked;
			updateViews();
		}
	}

	public void setSelected(boolean isSelected) {
		if (selected != isSelected) {
			selected = isSelected;
			updateViews();
		}
	}

	@Override
	protected void onViewUpdate(View convertView) {
		super.onViewUpdate(convertView);
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not a mark shows.
		convertView.findViewById(R.id.lock).setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.selection).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		// The text view is optional in the row layout; when present, its selected state follows
		// the item.
		View name = convertView.findViewById(R.id.text);
		if (name != null) {
			name.setSelected(selected);
		}
	}

	@Override
	protected void setImage(ImageView imageView) {
		int resourceId;
		// Same lookup as GroupItem: a resolved name is cached into previewIconId.
		if (decoration.previewIconId != 0) {
			resourceId = decoration.previewIconId;
		} else if (decoration.previewIconIdString != null) {
			// getIdentifier returns 0 for an unknown name, and such a decoration falls through to
			// getPreviewIcon.
			resourceId = imageView.getContext().getResources().getIdentifier(decoration.previewIconIdString, "drawable", imageView.getContext().getPackageName());
			// Storing the id lets later binds skip the name lookup; a 0 result is stored too, and
			// the first branch then fails again, so the name is looked up again next time.
			decoration.previewIconId = resourceId;
		} else {
			resourceId = 0;
		}
		if (resourceId != 0) {
			// The resource is decoded again on every bind.
			Bitmap src = BitmapFactory.decodeResource(imageView.getContext().getResources(), resourceId);
			imageView.setImageDrawable(new CircleDrawable(src));
		} else {
			Bitmap bitmap = decoration.getPreviewIcon(imageView.getContext());
			if (bitmap != null) {
				imageView.setImageDrawable(new CircleDrawable(bitmap));
			} else {
				imageView.setImageDrawable(null);
			}
		}
	}
}
