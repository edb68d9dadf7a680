package mobi.fenririx.mobile.ui.camera2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.camera2.events.SideBarClick;

/**
 * Pages of the camera pager: 0 the effect group side bar, 1 an empty transparent page over the
 * live preview, 2 the share view of the last shot, present only once a shot is taken.
 */
public class GestureAdapter extends PagerAdapter {

	/**
	 * Kept so that a side bar inflated later gets the same margins.
	 */
	private int marginTop;
	private int marginBottom;
	private ShareFragment shareFragment;

	private View sideBarView;
	private View previewView;

	public GestureAdapter() {
	}

	/**
	 * Heights of the panels above and below the square preview; the side bar list keeps clear of
	 * them, so the panel buttons stay reachable.
	 */
	public void setMargins(int top, int bottom) {
		this.marginTop = top;
		this.marginBottom = bottom;
		if (sideBarView != null) {
			applyMargins(sideBarView);
		}
	}

	/**
	 * The fragment whose view is page 2, or null to drop that page. notifyDataSetChanged must
	 * follow.
	 */
	public void setShotTaken(ShareFragment shareFragment) {
		this.shareFragment = shareFragment;
	}

	@Override
	public int getCount() {
		// Page 2 exists only while a share fragment is set.
		return shareFragment != null ? 3 : 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Context context = container.getContext();
		View view;
		if (position == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.camera_viewpager_side_bar, container, false);
			ListView list = (ListView) view.findViewById(R.id.sidebar_list);
			final GroupAdapter groupAdapter = new GroupAdapter(context, CameraEffectManager.getInstance());
			list.setAdapter(groupAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
					EventBus.getDefault().post(new SideBarClick(pos));
					// The click has set the new current group, which the list now highlights.
					groupAdapter.notifyDataSetChanged();
				}
			});
			// Kept so that setMargins can reach the list and getItemPosition can recognise the
			// page.
			sideBarView = view;
			applyMargins(view);
		} else if (position == 1) {
			view = new View(context);
			// Takes the touch stream, so that the pager's gesture detector also sees the moves and
			// the lift of a tap or a swipe on the preview, not only the press.
			view.setClickable(true);
			previewView = view;
		} else {
			// Reached only at position 2, which exists only while shareFragment is set.
			view = shareFragment.getView();
			// The fragment was added without a container, so its view may still hang in an old
			// pager slot.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		container.addView(view);
		return view;
	}

	private void applyMargins(View sideBar) {
		View list = sideBar.findViewById(R.id.sidebar_list);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
		params.topMargin = marginTop;
		params.bottomMargin = marginBottom;
		list.setLayoutParams(params);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Forgets the side bar so setMargins no longer touches a view that has left the pager.
		if (object == sideBarView) {
			sideBarView = null;
		} else if (object == previewView) {
			previewView = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// The side bar, the preview and the current fragment's share view keep their positions.
		if (object == sideBarView || object == previewView
				|| (shareFragment != null && object == shareFragment.getView())) {
			return POSITION_UNCHANGED;
		}
		// The share page of a dropped shot.
		return POSITION_NONE;
	}
}
