/*
 * Feeds the effect groups of a CameraEffectManager into a list view, one row per group with a
 * round icon and a title. The manager's current group is marked as selected. Rows are recycled, so
 * every attribute is set again on each call.
 */
package mobi.fenririx.mobile.ui.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Group;

public class GroupAdapter extends BaseAdapter {

	private Context context;
	private CameraEffectManager manager;

	public GroupAdapter(Context context, CameraEffectManager manager) {
		super();
		this.context = context;
		this.manager = manager;
	}

	@Override
	public int getCount() {
		return manager.groupCount();
	}

	@Override
	public Object getItem(int position) {
		return manager.getGroup(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.camera_viewpager_side_bar_item, parent, false);
		}

		ImageView iv = (ImageView) convertView.findViewById(R.id.image);
		TextView tv = (TextView) convertView.findViewById(R.id.text);

		Group group = manager.getGroup(position);

		setImage(group, iv);

		tv.setText(group.title);
		tv.setSelected(manager.getCurrentGroup() == position);
		
		
		// Both branches set a color, clearing any highlight left on a recycled row.
		convertView.setBackgroundColor(manager.getCurrentGroup() == position ? context.getResources().getColor(R.color.button_pressed) : 0);

		return convertView;
	}

	/**
	 * Icon sources are tried in order: a numeric resource id, then a drawable looked up by name
	 * and cached into the group, then the group's own preview bitmap.
	 */
	protected void setImage(Group group, ImageView iv) {
		int resIdInt = 0;

		if (group.previewIconId != 0) {
			resIdInt = group.previewIconId;
		} else if (group.previewIconIdString != null) {
			resIdInt = iv.getContext().getResources()
					.getIdentifier(group.previewIconIdString, "drawable", iv.getContext().getPackageName());
			// getIdentifier returns 0 when the name is not found, so a failed lookup is repeated
			// on the next call.
			group.previewIconId = resIdInt;
		}

		if (resIdInt != 0) {
			Bitmap bm = BitmapFactory.decodeResource(iv.getContext().getResources(), resIdInt);
			iv.setImageDrawable(new CircleDrawable(bm));
		} else {

			Bitmap bitmap = group.getPreviewIcon(iv.getContext());

			if (bitmap != null) {
				iv.setImageDrawable(new CircleDrawable(bitmap));
			} else {
				// Clears any icon left on a recycled row.
				iv.setImageDrawable(null);
			}
		}

	}

}
