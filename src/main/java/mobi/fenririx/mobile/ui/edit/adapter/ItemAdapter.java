/*
 * Base for edit-list rows: the constructor registers the click listener and fixes the caption, and
 * each view update asks the subclass to set the image, then shows or hides the caption. A literal
 * caption string takes precedence over the resource id.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.list.ListItemClickListeningAdapter;

public abstract class ItemAdapter extends ListItemClickListeningAdapter {
	private final boolean showCaption;
	private final int nameResId;
	private final String caption;

	public ItemAdapter(OnItemClickListener itemClickListener,int nameResId, String caption){
		// With a zero id and a null caption the caption view is hidden with GONE, so it takes no
		// space.
		showCaption =nameResId!=0||caption!=null;
		this.nameResId =nameResId;
		this.caption =caption;
		setOnClickListener(itemClickListener);
	}
	@Override
	protected void onViewUpdate(View convertView) {
		ImageView imageView=(ImageView)convertView.findViewById(R.id.image);
		setImage(imageView);

		TextView name=(TextView)convertView.findViewById(R.id.text);
		// Layouts without a text view simply skip caption binding.
		if (name!=null){
			if (showCaption){
				name.setVisibility(View.VISIBLE);
				if (caption !=null){
					name.setText(caption);
				}else{
					name.setText(nameResId);
				}
			}else{
				name.setVisibility(View.GONE);
			}
		}
	}
	protected abstract void setImage(ImageView imageView);
}
