/*
 * Lists the activities that handle a send intent but drops any whose package is on the first
 * dialog's whitelist, so it offers the apps that dialog hides. The tapped activity is launched
 * with a copy of the intent. The package may be logged to Flurry, and then the dialog is
 * dismissed.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.R;

public class InviteSecondDialog extends Dialog {

    /**
     * This is the same array object as greenPackages, not a copy. Reading it initialises
     * InviteFirstDialog, whose static block sorts the array before binarySearch uses it here.
     */
    public static final String[] redPackages = InviteFirstDialog.greenPackages;

    private final Intent sendIntent;
    private String flurryEventName;

    private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Unlike the first dialog, there is no null check here, because the adapter is built
            // with setMoreAppsButton(false).
            ResolveInfo resolveInfo = (ResolveInfo) adapterView.getItemAtPosition(i);
            String packageName = resolveInfo.activityInfo.packageName;
            String packageClassName = resolveInfo.activityInfo.name;

            // Copying keeps sendIntent generic for later taps, and setClassName targets the exact
            // activity that was listed.
            Intent intent = new Intent(sendIntent);
            intent.setClassName(packageName, packageClassName);
            getContext().startActivity(intent);

            if (flurryEventName != null) {
                Log.toFlurry(flurryEventName, "package", packageName);
            }
            dismiss();
        }
    };

    /**
     * Accepts any Context, because this dialog has no Facebook path that needs an Activity.
     */
    public InviteSecondDialog(Context context, Intent sendIntent) {
        super(context, R.style.RateDialog);
        this.sendIntent = sendIntent;

        setCanceledOnTouchOutside(true);
    }

    public void setFlurryEventName(String flurryEventName) {
        this.flurryEventName = flurryEventName;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A transparent window lets the list's own bg_dialog drawable act as the dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setCacheColorHint(0);
        list.setDivider(getContext().getResources().getDrawable(R.drawable.separator_gray));
        list.setSelector(android.R.color.transparent);
        list.setBackgroundResource(R.drawable.bg_dialog);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Ui.toPixels(getContext(), 294), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Ui.toPixels(getContext(), 20);
        layoutParams.bottomMargin = Ui.toPixels(getContext(), 20);
        layoutParams.leftMargin = Ui.toPixels(getContext(), 6);
        layoutParams.rightMargin = Ui.toPixels(getContext(), 6);
        setContentView(list, layoutParams);

        final PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(sendIntent, 0);

        // hide packages in red packages list, show all other packages
        final Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            // A non-negative index means the package is listed. For example, com.whatsapp is
            // removed, while an unlisted package gets a negative index and stays.
            if (Arrays.binarySearch(redPackages, resolveInfo.activityInfo.packageName) >= 0) {
                iterator.remove();
            }
        }

        InviteAppsAdapter adapter = new InviteAppsAdapter(getContext(), resolveInfos);
        // There is no more-apps entry, which matches the missing null check in the click listener.
        adapter.setMoreAppsButton(false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onListItemClickListener);
    }

}
