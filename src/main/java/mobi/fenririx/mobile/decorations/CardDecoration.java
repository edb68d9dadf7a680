/*
 * Holds the shared fields of a decoration item and finds its preview image. The preview comes from
 * a resource id, a resource string or a versioned file under the permanent directory. hasImage
 * checks that such a file exists and, when a size is given, has exactly that length. It also
 * requires the file's first bytes to match PNG_SIGNATURE_BYTES. hasCorruption combines these
 * checks. compareTo orders items by sortOrder.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import mobi.fenririx.common.FileDir;

public abstract class CardDecoration implements Comparable<CardDecoration> {

    public static final int DEFAULT_WATERMARK = 0;
    public static final int DEFAULT_WATERMARK_POS = 0;

    public int id;
    public String name;
    public boolean available;
    public boolean logInToUnlock;

    public String title;
    public int titleResId;

    public String previewIconUrl;
    public int previewIconId;
    public String previewIconIdString;

    public int previewIconVersion;

    /**
     * Items count as free unless something sets isFree to false.
     */
    public boolean isFree = true;

    public int sortOrder;
    public int version;
    public int[] packs;
    public long group;
    public long createdOn;
    public long updatedOn;

    public int watermarkId = DEFAULT_WATERMARK;
    public int watermarkPos = DEFAULT_WATERMARK_POS;

    public int previewIconSize;

    public CardDecoration() {
    }

    /**
     * Used for built-in items. The name is just the id as text, and the preview and title come
     * from resource ids.
     */
    public CardDecoration(int id, int previewResource, int titleResource) {
        this.id = id;
        name = Integer.toString(id);
        previewIconId = previewResource;
        titleResId = titleResource;
        logInToUnlock = false;
    }

    public Bitmap getPreviewIcon(Context context) {
        return Decorations.getImage(context, previewIconId, previewIconIdString, getPreviewIconFileName());
    }

    public String getPreviewIconFileName() {
        return imagePath(id, "preview", previewIconVersion);
    }

    /**
     * Returns false unless every check passes. The file must exist and must be longer than the
     * signature. When trustedFileSize is positive, the length must equal it exactly. Its leading
     * bytes must match PNG_SIGNATURE_BYTES. An IOException while reading also yields false. A size
     * of 0 or less skips the length check.
     */
    public static boolean hasImage(String picture, int trustedFileSize) {
        boolean isPng = false;
        File f = new File(picture);
        if (f.exists()
                && (trustedFileSize <= 0 || (f.length() == trustedFileSize))
                && f.length() > PNG_SIGNATURE_BYTES.length) {
            try {
                byte[] prefix = new byte[PNG_SIGNATURE_BYTES.length];
                BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                reader.read(prefix, 0, prefix.length);
                reader.close();
                isPng = Arrays.equals(PNG_SIGNATURE_BYTES, prefix);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return isPng;
    }

    @Override
    public String toString() {
        return "[id=" + id + ", name=" + name + "]";
    }

    private static final byte[] PNG_SIGNATURE_BYTES = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Builds a versioned file path. For example, id 7, name "preview" and version 3 give
     * FileDir.permanent() + "/decorations/7_preview_3.png". A new version therefore points at a
     * new file rather than overwriting the old one.
     */
    public static String imagePath(int id, String name, int version) {
        return FileDir.permanent() + "/decorations/"
                + id
                + "_" + name + "_" + version
                + ".png";
    }

    @Override
    public int compareTo(CardDecoration another) {
        // Returns -1, 0 or 1 by explicit comparison rather than subtraction, so extreme sortOrder
        // values cannot overflow. Equal sort orders compare as 0.
        return this.sortOrder > another.sortOrder ? 1 : (this.sortOrder < another.sortOrder ? -1 : 0);
    }

    /**
     * True only when there is no preview resource, neither as an int id above 0 nor as a string,
     * and the downloaded preview file fails hasImage with the stored size.
     */
    public boolean hasCorruption() {
        return previewIconId <= 0 && previewIconIdString == null && !hasImage(getPreviewIconFileName(), previewIconSize);
    }
}
