/*
 * Abstract Instagram login state, with one lazily created InstagramImpl behind instance, plus
 * static builders of cache file paths under FileDir.cache(), grouped by user name.
 */
package mobi.fenririx.mobile.model.social.instagram;

import android.content.Context;
import android.net.Uri;

import mobi.fenririx.common.FileDir;

public abstract class Instagram {
    public static final String APPLICATION_TAG = "#brightcam";


    public static String getUserPictureCacheFile(Context context, String userName) {
        String path = FileDir.cache() + "/instagram/" + userName + "/profile_picture.jpg";
        return path;
    }

    public static String getPictureCacheFile(Context context, String userName, String pictureId, String picture) {
        Uri uri = Uri.parse(picture);
        String pictureFileName = uri.getLastPathSegment();
        // The file name is the picture URL's last path segment. For user bob, id 42 and a URL
        // ending in x.jpg, the path is the cache directory plus /instagram/bob/42/x.jpg.
        String path = FileDir.cache() + "/instagram/" + userName + "/" + pictureId + "/" + pictureFileName;
        return path;
    }



    public abstract boolean isLoggedIn();

    public abstract void login(String accessToken);

    public abstract void logout();
    public abstract String getToken();


    // ============================  IMPLEMENTATION  ============================

    private static Instagram impl;

    public static Instagram instance(Context context) {
        // Only the first call's context is used; later calls return the same object.
        if (impl == null)
            impl = new InstagramImpl(context);
        return impl;
    }
    protected Instagram() {
    }
}
