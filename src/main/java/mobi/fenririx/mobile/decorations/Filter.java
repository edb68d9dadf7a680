/*
 * Describes a decoration backed by one image. The image is loaded through Decorations.getImage
 * from a resource id, a string id or a stored file whose name comes from the decoration id and
 * imageVersion.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

public class Filter extends CardDecoration {
    private int imageId;
    public String imageUrl;
    public int imageVersion;
    public int imageSize;
    public String imageIdString;
    
    public Filter() {
    }
    
    public Filter(int id, String backId, int icon, int title, int imageId) {
        super(id, icon, title);
        this.imageId = imageId;
    }
    
    public Bitmap getImage(Context context) {
        return Decorations.getImage(context, imageId, imageIdString, getImageFileName());
    }
    
    public Bitmap getImage(Context context, int w, int h) {
        return Decorations.getImage(context, imageId, imageIdString, getImageFileName(), w, h);
    }
    
    public String getImageFileName() {
        return imagePath(id, "image", imageVersion);
    }
    
    @Override
    public String toString() {
        return "Filter " + super.toString();
    }

    @Override
    public boolean hasCorruption() {
        // Also corrupt when neither id is set and no stored file matches imageSize. hasImage is
        // reached only after both id checks fail.
        return super.hasCorruption() ||
            imageId <= 0 && imageIdString == null && !hasImage(getImageFileName(), imageSize); 
    }
}
