/*
 * Keeps a static, process-wide list of banners and picks the first one in list order that may be
 * shown. At most one banner is shown per process, because showBanner sets a static flag and stamps
 * the banner's timestamps before opening its dialog.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;

public class BannerUtils {
    /**
     * Never reset in this class, so it lasts until the process ends.
     */
    private static boolean shownInThisLaunch;
    private static ArrayList<Banner> banners;

    static {
        banners = new ArrayList<>(3);
    }

    public static Banner getBannerToShow(Context context) {
        if (!shownInThisLaunch) {
            for (Banner banner : banners) {
                if (banner.canBeShown(context))
                    return banner;
            }
        }
        return null;
    }

    public static void showBanner(final Context context, DialogInterface.OnClickListener clickListener, Banner banner) {
        shownInThisLaunch = true;
        banner.saveExitBannerTimestamp(context);
        new BannerDialog(context, clickListener, banner).show();
    }

    public static void addBanner(int layoutId, String packageName, String url) {
        banners.add(new Banner(layoutId, packageName, url));
    }

    /**
     * Shuffling the list changes which eligible banner getBannerToShow finds first.
     */
    public static void shuffle() {
        Collections.shuffle(banners);
    }
}
