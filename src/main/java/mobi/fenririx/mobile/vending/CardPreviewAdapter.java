/*
 * Feeds a list with one header row followed by one image row per picture URL. The header shows the
 * description and store icon set through updatePurchaseLayout and setStoreIcon. Image rows ask the
 * shared PictureLoader for a cached bitmap and request a download on a miss. When the loader
 * reports a finished picture whose key is one of the URLs, the adapter refreshes so that getView
 * reads the bitmap from the cache.
 */
package mobi.fenririx.mobile.vending;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Group;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;

class CardPreviewAdapter extends ArrayAdapter<Integer> {
	private final LayoutInflater inflater;
	private final PictureLoader pictureLoader;
	/**
	 * Holds only the most recently created download task; each cache miss in getView replaces it.
	 */
	private Callable<Bitmap> loadPhotoCallable;
	private final List<String> data;
	private String description;
	private Bitmap picture;

	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        
        @Override
        public void onPictureLoaded(String key, Bitmap bitmap) {
            // Pictures for other keys, such as the store icon loaded through the same loader, are
            // ignored; a match triggers a redraw so getView finds the bitmap in the cache.
            if(data.contains(key))
                notifyDataSetChanged();
        }
    };
	
	public CardPreviewAdapter(Context context, PictureLoader pictureLoader, int textViewResourceId, List<String> data) {
		super(context, textViewResourceId);
		this.data = data;
		this.pictureLoader = pictureLoader;
		this.inflater = LayoutInflater.from(context);
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
	}

	@Override
	public int getCount() {
		// One extra row is counted for the header, so three URLs give four rows and the URL index
		// is position - 1.
		return data.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Separate view types keep the header layout from being recycled into an image row and the
		// other way round.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(position == 0)
			view = inflateHeader(convertView, parent);
		else{
			if(convertView == null)
				convertView = inflater.inflate(R.layout.purchase_details_list_item, parent, false);
			
			ImageView imageView = (ImageView)convertView.findViewById(R.id.img);
			String url = this.data.get(position-1);
            Bitmap bitmap = pictureLoader.getPicture(url);
            // On a miss the spinner is shown and the image is set to null until the
            // loaded-listener causes a redraw, so a recycled row does not keep showing a previous
            // picture.
            if(bitmap == null){
                loadPhotoCallable = new LoadPictureFromUrlCallable(url, AppImpl.from(convertView.getContext()).httpClient());
                pictureLoader.requestPhoto(url, loadPhotoCallable);
                convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }else
                convertView.findViewById(R.id.progress).setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);
            view = convertView;
        } 
		return view;
	}

    private View inflateHeader(View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = inflater.inflate(R.layout.purchase_header, parent, false);
        TextView tvDescription = (TextView)convertView.findViewById(R.id.pack_description);
        if(TextUtils.isEmpty(description))
        	tvDescription.setVisibility(View.GONE);
        else{
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(description);
        }
        View view = convertView.findViewById(R.id.pack_image);
        // The header layout may have no pack_image view, so the icon is set only when one exists.
        if(view != null)
        	((ImageView)view).setImageBitmap(picture);
        return convertView;
    }

    public void updatePurchaseLayout(String title, String description, Group group, View.OnClickListener onBuyClickListener) {
        this.description = description;
        notifyDataSetChanged();
    }

    public void setStoreIcon(Bitmap picture) {
        this.picture = picture;
        notifyDataSetChanged();
    }
	
}
