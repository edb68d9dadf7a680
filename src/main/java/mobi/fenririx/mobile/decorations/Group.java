/*
 * Holds a decoration group's ordering, pack, store and visibility data. Its preview icon is
 * resolved like decoration images, through CardDecoration.imagePath and Decorations.getImage.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

public class Group {
    public long id;
    public long pack;
    public int sortOrder;
    public boolean expanded;
    public int parent;
    public String name;
    public String previewCards;
    public String previewIcon;
    public String storeIcon;
    public String title;
    public String price;
    
    public boolean isNew;
    public boolean isPurchasable;
    public boolean isHidden;
    
    public int previewIconId;
    public String previewIconIdString;
    public int previewIconVersion;

    public int version;
    
    public final static int GLOWS = 0;
    public final static int FRAMES = 1;
    public final static int HEARTS = 2;
    public final static int PACKS = 3;
    
    public final static int EFFECTS = -900;
    public final static int BEAUTIFIERS = -902;
    
    public String getPreviewIconFileName() {
        // The long id is cast to int, so ids past the int range wrap before the path is built.
        return CardDecoration.imagePath((int) id, "group", previewIconVersion);
    }
    
    public Bitmap getPreviewIcon(Context context) {
        return Decorations.getImage(context, previewIconId, previewIconIdString, getPreviewIconFileName());
    }
    
    @Override
    public String toString() {
        return "Group [id=" + id + ", parent=" + parent + ", sortOrder=" + sortOrder
            + ", name=" + name + ", title=" + title + ", version=" + version
            + ", expanded=" + expanded + ", pack=" + pack + "]";
    }

    public boolean hasCorruption() {
        // Passes 0 as the expected size, where the decorations pass their stored size; only the
        // preview icon is checked.
        return previewIconId <= 0 && previewIconIdString == null && !CardDecoration.hasImage(getPreviewIconFileName(), 0); 
    }
}
