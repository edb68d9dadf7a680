/*
 * Describes a text frame: a top image, an optional bottom image, and the color, shadow, typeface
 * and style used to draw its text. Every constructor that takes arguments funnels into the private
 * one. Those without a second image pass 0, so the frame is not compound. Those without a font use
 * TYPEFACE_DEFAULT with textStyle -1. Each image comes from a resource id, a string id or a stored
 * file named by the id, an "image" or "bottom" part and its version.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

public final class Frame extends CardDecoration {
    
    public static final String TYPEFACE_SERIF = "SERIF";
    public static final String TYPEFACE_SANS = "SANS";
    public static final String TYPEFACE_MONO = "MONO";
    
    /**
     * A font file path, unlike the three keyword constants above.
     */
    public static final String TYPEFACE_DEFAULT = "fonts/segoeprb.ttf";
    
    public static enum Shadow {
        OUTER, STROKE
    }
    
    public int topResourceId;
    public int botResourceId;

    public String botResourceIdString;
    public String topResourceIdString;
    
    public int textColor;
    public int textShadowColor;
    public float textShadowOffsetX;
    public float textShadowOffsetY;
    public float textShadowRadius;
    public Shadow shadowType;
    
    /**
     * Expected sizes, passed to hasImage with each stored file name.
     */
    public int topImageSize;
    public int bottomImageSize;
    
    public int bottomImageVersion;
    public String bottomImageUrl;
    
    public int topImageVersion;
    public String topImageUrl;
    
    public String typeface;
    public int textStyle;
    
    
    public Frame(int id, String name, int previewIconId, int titleResId, int backResourceId,
            int textColor, int textShadowColor, float shadowOffsetX, float shadowOffsetY, float shadowDx, Shadow shadowType) {
        this(id, name, previewIconId, titleResId, backResourceId, 0, textColor, textShadowColor, shadowOffsetX, shadowOffsetY, shadowDx, shadowType, TYPEFACE_DEFAULT, -1);
    }
    
    public Frame(int id, String name, int previewIconId, int titleResId, int backResourceId,
            int textColor, int textShadowColor, float shadowOffsetX, float shadowOffsetY, float shadowDx, Shadow shadowType, String font, int textStyle) {
        this(id, name, previewIconId, titleResId, backResourceId, 0, textColor, textShadowColor, shadowOffsetX, shadowOffsetY, shadowDx, shadowType, font, textStyle);
    }
    
    private Frame(int id, String name, int previewIconId, int titleResId, int backResourceId,
        int backResourceId2, int textColor, int textShadowColor, float shadowOffsetX, float shadowOffsetY, float shadowDx, Shadow shadowType, String fontResId, int textStyle) {
        // backResourceId becomes the top image and backResourceId2 the bottom one. shadowDx is
        // stored as textShadowRadius and fontResId as the typeface string.
        super(id, previewIconId, titleResId);

        this.topResourceId = backResourceId;
        this.botResourceId = backResourceId2;
        this.textColor = textColor;
        this.textShadowColor = textShadowColor;
        this.textShadowOffsetX = shadowOffsetX;
        this.textShadowOffsetY = shadowOffsetY;
        this.textShadowRadius = shadowDx;
        this.shadowType = shadowType;
        this.typeface = fontResId;
        this.textStyle = textStyle;
    }
    
    public Frame(int id, String name, int previewIconId, int titleResId, int backResourceId,
        int backResourceId2, int textColor, int textShadowColor, float shadowOffsetX, float shadowOffsetY, float shadowDx, Shadow shadowType) {
        this(id, name, previewIconId, titleResId, backResourceId, backResourceId2, textColor, textShadowColor, shadowOffsetX, shadowOffsetY, shadowDx, shadowType, TYPEFACE_DEFAULT, -1);
    }
    
    public boolean isCompound() {
        // A bottom URL or a nonzero bottom resource id makes the frame compound;
        // botResourceIdString alone does not.
        return bottomImageUrl != null || botResourceId != 0;
    }
    
    /**
     * Leaves every field at its default, so textStyle is 0 rather than -1, and typeface and
     * shadowType are null.
     */
    public Frame() {
    }

    public Bitmap getImage(Context context) {
        return Decorations.getImage(context, topResourceId, topResourceIdString, getTopImageFileName()); 
    }
    
    public Bitmap getBottomImage(Context context) {
        return Decorations.getImage(context, botResourceId, botResourceIdString, getBottomImageFileName()); 
    }
    
    public Bitmap getImage(Context context, int width, int height) {
        return Decorations.getImage(context, topResourceId, topResourceIdString, getTopImageFileName(), width, height);
    }
    
    public Bitmap getBottomImage(Context context, int width, int height) {
        return Decorations.getImage(context, botResourceId, botResourceIdString, getBottomImageFileName(), width, height);
    }
    
    public String getTopImageFileName() {
        // The top and bottom file names differ only in the part name and the version, so both
        // files can coexist for one id.
        return imagePath(id, "image", topImageVersion);
    }
    
    public String getBottomImageFileName() {
        return imagePath(id, "bottom", bottomImageVersion);
    }
    
    @Override
    public String toString() {
        return "Frame " + super.toString();
    }

    @Override
    public boolean hasCorruption() {
        // && binds tighter than ||, which gives three alternatives: base corruption, a top image
        // with no source, or a compound frame whose bottom image has no source. The bottom image
        // of a frame that is not compound is never checked.
        return super.hasCorruption() ||
            topResourceId <= 0 && topResourceIdString == null && !hasImage(getTopImageFileName(), topImageSize) ||
            isCompound() && botResourceId <= 0 && botResourceIdString == null && !hasImage(getBottomImageFileName(), bottomImageSize); 
    }
}
