/*
 * Reads the EXIF orientation of image files and caches it by path in one shared instance obtained
 * through helper(). It also turns an orientation code into rotations and flips appended to a
 * caller's Matrix around a pivot. orientation returns 0 for an empty path or an unreadable file,
 * and the tag value otherwise.
 */
package mobi.fenririx.common;

import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Exif {

    /**
     * Path-to-orientation cache with no eviction; unreadable files are stored as 0 and not read
     * again.
     */
    private Map<String, Integer> values = new HashMap<String, Integer>();

    private static Exif instance;
    public static Exif helper(){
        if (instance == null){
            instance = new Exif();
        }
        return instance;
    }

    public int orientation(String filename){
        if (TextUtils.isEmpty(filename)){
            return 0;
        }

        if (filename.startsWith("file://")){
            filename = filename.substring(7);
        }

        if (values.containsKey(filename)){
            return values.get(filename);
        } else {
            int orientation = readOrientation(filename);
            values.put(filename, orientation);
            return orientation;
        }
    }

    private int readOrientation(String filename) {
        int result = 0;
        if (!TextUtils.isEmpty(filename)) {
            try {
                ExifInterface exif = new ExifInterface(filename);
                // A file with no orientation tag yields ORIENTATION_NORMAL, so 0 comes only from a
                // read failure.
                result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                // file not readeable
            }
        }
        return result;
    }

    /**
     * Post-concatenates, so these steps apply after whatever the matrix already holds, and returns
     * the same instance; codes with no case, such as normal or undefined, leave it unchanged.
     */
    public static Matrix matrix(Matrix matrix, int orientation, float centerX, float centerY) {
        switch (orientation){
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(-1, 1, centerX, centerY);
                matrix.postRotate(180, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postScale(1, -1, centerX, centerY);
                matrix.postRotate(90, centerX, centerY);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postScale(1, -1, centerX, centerY);
                matrix.postRotate(-90, centerX, centerY);
                break;
        }

        return matrix;
    }
}
