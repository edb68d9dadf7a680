/*
 * Binds one collapsible group row in an edit list: it shows the group's preview image and title
 * through the base ItemAdapter, then adds its own state markers. Three flags (expanded, locked,
 * checked) each change only through a setter that redraws the row when the value actually changes.
 * Redrawing runs the base image-and-caption binding first, then switches between a plus/minus mark
 * and a "new" badge and marks the row selected when checked. A click toggles expansion before the
 * base click handling runs.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Group;

/**
 * The group title is passed as the caption with a zero resource id, so the base class always shows
 * the title text.
 */
class GroupItem extends ItemAdapter{
	public final Group group;
	public boolean expanded;
	public boolean locked;
	public boolean checked;
	public Decorations decorations;

	public GroupItem(OnItemClickListener itemClickListener, Group group, Decorations decorations) {
		super(itemClickListener, 0, group.title);
		this.group=group;
		this.decorations=decorations;
	}
	/**
	 * Redraws only on a real change, so repeated calls with the same value cost nothing.
	 */
	public void setLocked(boolean isLocked){
		if (locked!=isLocked) {
			locked=isLocked;
			updateViews();
		}
	}

	/**
	 * Takes a holder stored on the row view under tag key 100 if one is there; otherwise it looks
	 * up the five child views afresh.
	 */
	private ViewHolder holderFromView(View convertView){
		ViewHolder holder=(ViewHolder)convertView.getTag(100);
		if (holder==null){
			holder = new ViewHolder();
			holder.plusMark=(ImageView)convertView.findViewById(R.id.plus);
			holder.badgeMark=(View)convertView.findViewById(R.id.badge_new);
			holder.newMark=(TextView)convertView.findViewById(R.id.new_text);
			holder.groupName=(TextView)convertView.findViewById(R.id.text);
			holder.circle=(ImageView)convertView.findViewById(R.id.circle);
		}
		return holder;
	}

	@Override
	protected void onViewUpdate(View convertView) {
		super.onViewUpdate(convertView);

		// A "new" group shows the badge and hides the plus mark; any other group shows the
		// reverse.
		boolean isNew=decorations.isNew(convertView.getContext(), group);

		ViewHolder holder=holderFromView(convertView);

		if (isNew){
			holder.plusMark.setVisibility(View.INVISIBLE);
			holder.badgeMark.setVisibility(View.VISIBLE);
			holder.newMark.setVisibility(View.VISIBLE);
		}else{
			holder.plusMark.setVisibility(View.VISIBLE);
			holder.badgeMark.setVisibility(View.INVISIBLE);
			holder.newMark.setVisibility(View.INVISIBLE);
		}
		holder.plusMark.setSelected(expanded);
		holder.circle.setSelected(checked);

		// Picks one of four icons from the two flags, for example checked and expanded gives the
		// selected minus icon.
		if(checked){
			holder.plusMark.setImageResource(expanded?R.drawable.group_minus_selected:R.drawable.group_plus_selected);
		}else{
			holder.plusMark.setImageResource(expanded?R.drawable.group_minus:R.drawable.group_plus);
		}
		holder.groupName.setSelected(checked);
	}
	@Override
	protected void onViewClick() {
		setExpanded(!expanded);
		super.onViewClick();
	}
	public void setExpanded(boolean isExpanded){
		if (expanded!=isExpanded) {
			expanded=isExpanded;
			updateViews();
		}
	}
	@Override
	protected void setImage(ImageView imageView) {
		int resourceId;
		// A nonzero stored id wins; otherwise a drawable name is resolved once and its id is kept
		// on the group for later binds.
		if (group.previewIconId!=0){
			resourceId=group.previewIconId;
		}else if (group.previewIconIdString!=null){
			resourceId=imageView.getContext().getResources().getIdentifier(group.previewIconIdString, "drawable", imageView.getContext().getPackageName());
			group.previewIconId=resourceId;
		}else{
			resourceId=0;
		}
		// getIdentifier returns 0 for an unknown name, which falls through to the group's own
		// bitmap or, failing that, clears the image.
		if (resourceId!=0){
			Bitmap src=BitmapFactory.decodeResource(imageView.getContext().getResources(), resourceId);
			imageView.setImageDrawable(new CircleDrawable(src));
		}else{
			Bitmap bitmap=group.getPreviewIcon(imageView.getContext());
			if (bitmap!=null){
				imageView.setImageDrawable(new CircleDrawable(bitmap));
			}else{
				imageView.setImageDrawable(null);
			}
		}
	}
	public void setChecked(boolean isChecked) {
		if (checked!=isChecked) {
			checked=isChecked;
			updateViews();
		}
	}
	class ViewHolder {
		ImageView plusMark;
		View badgeMark;
		TextView newMark;
		TextView groupName;
		ImageView circle;
	}
}
