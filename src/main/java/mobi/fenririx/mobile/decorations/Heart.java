/*
 * Describes a heart effect with two texture slots: slot 0 holds a mask chosen by type, and slot 1
 * holds a heart texture read from a resource id, a string id or a stored file named by the id and
 * textureVersion. HeartTextureSource is an inner class, so it reads the Heart's current
 * resIdString when the bitmap loads.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.common.R;

public class Heart extends Effect {
    public int type;
    public String resIdString;
    public String textureUrl;
    public int textureVersion;
    public int textureSize;
    public Heart() {
        type = 0;
        supTexturesResIds = new TextureSource[2];
        supTexturesResIds[0] = new TextureSource(
                R.drawable.heart_mask);
        supTexturesResIds[1] = new HeartTextureSource();
    }
    
    public Heart(int id, String resId, int name, int nameFont, String shader) {
        // name becomes the preview icon id and nameFont the title id. This path leaves
        // supTexturesResIds null, so setType and ensureLightMask would throw.
        super(id, name, nameFont, 0L);
        shader(shader);
    }
    
    public void ensureLightMask() {
        // A shader without textureCoordinate2 gets the empty drawable in the mask slot. shaderSrc
        // must be non-null here.
        if(!shaderSrc.contains("textureCoordinate2"))
            supTexturesResIds[0] = new TextureSource(R.drawable.empty);
    }
    
    private class HeartTextureSource extends TextureSource {
        HeartTextureSource() {
            super(0);
        }
        
        @Override
        public Bitmap loadTextureBitmap(Context context) {
            return Decorations.getImage(context, resId, resIdString, getFileName());
        }

        @Override
        public String toString() {
            return this.resId+" "+resIdString+" "+textureUrl;
        }
    }

    public String getFileName() {
        return imagePath(id, "heart_texture", textureVersion);
    }
    
    public void setType(int type) {
        switch (type) {

        case 0:
            supTexturesResIds[0] = new TextureSource(
                    R.drawable.heart_mask);
            this.type = 0;
            break;

        case 1:
            supTexturesResIds[0] = new TextureSource(
                    R.drawable.heart_mask_diamond);
            this.type = 1;
            break;

        default:
            // Any other type leaves the mask and the type unchanged if fail returns.
            AssertDebug.fail();
            break;
        }
    }

    @Override
    public boolean hasCorruption() {
        // Unlike Filter, this check ignores the resource id: only resIdString or a stored file of
        // textureSize counts.
        return super.hasCorruption() ||
            resIdString == null && !hasImage(getFileName(), textureSize); 
    }
}
