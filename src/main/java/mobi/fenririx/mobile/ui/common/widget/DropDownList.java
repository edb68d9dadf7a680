/*
 * A FrameLayout that inflates the layout named by its app_layout attribute and then drives the
 * ImageView with id button and the ViewGroup with id dropdown_list found in it. Collapsed, the
 * button shows the current item's drawable, or a fixed button drawable when one is set; tapping it
 * hides the button, shows the list and calls onExpand. Tapping a list item makes that item
 * current, collapses, refreshes the button and notifies the listeners. onDrawableListChanged
 * rebuilds the list children from drawableIds and must run after onFinishInflate has found both
 * views.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.R;

public class DropDownList extends FrameLayout {

	private ViewGroup list;
	private ImageView button;
	private Drawable separator;

	private int currentItemIndex = 0;
	private List<Integer> drawableIds;
	private int buttonDrawableId;
	private int separatorMargin;
	private int itemSize;
	private int itemBackground;
	private int buttonSize;

	private OnItemSelectedListener onItemSelectedListener;
	private OnExpandListener onExpandListener;
	private boolean isInSelectMode;
	private final boolean isHorizontal;

	/**
	 * Reads the style attributes, recycles the array, then inflates the chosen layout into this
	 * view; attributes left unset read as 0, or as no separator.
	 */
	public DropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.DropDownList);
		int layout = array.getResourceId(R.styleable.DropDownList_app_layout, 0);
		separator = array.getDrawable(R.styleable.DropDownList_separator);
		separatorMargin = array.getDimensionPixelSize(
				R.styleable.DropDownList_separator_margin, 0);
		itemSize = array.getDimensionPixelSize(
				R.styleable.DropDownList_itemHeight, 0);
		itemBackground = array.getResourceId(
				R.styleable.DropDownList_itemBackground, 0);
		isHorizontal = array.getBoolean(R.styleable.DropDownList_horizontal,
				false);
		array.recycle();

		inflate(context, layout, this);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		onExpandListener = listener;
	}

	/**
	 * Starts over at index 0; onDrawableListChanged then moves it to -1 if the list is empty or
	 * null.
	 */
	public void setDrawableIds(List<Integer> drawableIds) {
		currentItemIndex = 0;
		this.drawableIds = drawableIds;
		onDrawableListChanged();
	}

	public void setButtonDrawableId(int drawableId) {
		this.buttonDrawableId = drawableId;
		onDrawableListChanged();
	}

	/**
	 * Copies each resource id of the typed array, 0 for an entry that is not a resource, and keeps
	 * the current index, which the rebuild clamps.
	 */
	public void setDrawableIds(int resourceId) {

		TypedArray drawablesTypedArray = getResources().obtainTypedArray(
				resourceId);

		drawableIds = new ArrayList<Integer>();
		for (int i = 0; i < drawablesTypedArray.length(); i++) {
			drawableIds.add(drawablesTypedArray.getResourceId(i, 0));
		}

		drawablesTypedArray.recycle();
		onDrawableListChanged();
	}

	public void setDrawableIds(int resourceId, int indexCurrentItem,
			int resourceIdButtonDrawable) {
		TypedArray drawablesTypedArray = getResources().obtainTypedArray(
				resourceId);
		drawableIds = new ArrayList<Integer>();
		for (int i = 0; i < drawablesTypedArray.length(); i++) {
			drawableIds.add(drawablesTypedArray.getResourceId(i, 0));
		}
		drawablesTypedArray.recycle();
		buttonDrawableId = resourceIdButtonDrawable;
		currentItemIndex = indexCurrentItem;
		onDrawableListChanged();
	}

	public int getCurrentItemIndex() {
		return currentItemIndex;
	}

	/**
	 * With no fixed button drawable the list is rebuilt, since vertical mode shows the current
	 * item first and omits it below; otherwise only the button image changes.
	 */
	public void setCurrentItemIndex(int currentItemIndex) {
		this.currentItemIndex = currentItemIndex;
		if (buttonDrawableId == 0) {
			onDrawableListChanged();
		} else {
			updateButtonImage();
		}
	}

	public boolean isExpanded() {
		return isInSelectMode;
	}

	public void collapse() {
		isInSelectMode = false;

		onSelectModeChanged();

		if (onExpandListener != null) {
			onExpandListener.onCollapse(this);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		button = (ImageView) findViewById(R.id.button);
		// Taken from the button's layout params in the list's direction, and used as the size of
		// the header row the vertical list shows.
		buttonSize = isHorizontal ? button.getLayoutParams().width : button
				.getLayoutParams().height;
		button.setOnClickListener(onButtonClickListener);

		list = (ViewGroup) findViewById(R.id.dropdown_list);
	}

	private void onDrawableListChanged() {
		list.removeAllViews();
		Resources resources = getResources();

		// Clamps an invalid index: with three items an index of 5 or -2 becomes 0, and an empty or
		// null list gives -1.
		if (currentItemIndex < 0 || this.drawableIds == null
				|| (currentItemIndex >= this.drawableIds.size())) {
			if (this.drawableIds == null
					|| (this.drawableIds.size() == 0)) {
				currentItemIndex = -1;
			} else {
				currentItemIndex = 0;
			}
		}

		// Vertical lists start with a header row in the button's place, showing the fixed button
		// drawable tagged -1 or the current item tagged with its index.
		if (!isHorizontal) {
			ImageView currentDrawable = new ImageView(getContext());
			currentDrawable.setOnClickListener(onListItemClickListener);

			if (buttonDrawableId != 0) {
				currentDrawable.setImageDrawable(resources.getDrawable(this.buttonDrawableId));
				currentDrawable.setTag(-1);
			} else {
				if (currentItemIndex != -1) {
					currentDrawable.setImageDrawable(resources.getDrawable(drawableIds.get(currentItemIndex)));
				}
				currentDrawable.setTag(currentItemIndex);
			}
			currentDrawable.setScaleType(ImageView.ScaleType.CENTER);
			list.addView(currentDrawable, new LinearLayout.LayoutParams(
					isHorizontal ? buttonSize : LinearLayout.LayoutParams.MATCH_PARENT,
					isHorizontal ? LinearLayout.LayoutParams.MATCH_PARENT : buttonSize));
		}

		if (this.drawableIds != null) {
			for (int i = 0; i < drawableIds.size(); i++) {
				if (!isHorizontal) {
					// Without a fixed button drawable the current item is already the header, so
					// it is skipped here.
					if (buttonDrawableId != 0 || i != currentItemIndex) {
						// Separators go before every item except index 0, and only when a
						// separator drawable was given.
						if (i != 0 && this.separator != null) {

							ImageView separatorView = new ImageView(
									getContext());

							// A thin bar about 2.67 dp thick, e.g. 8 px at density 3, since 3 *
							// 2.67 rounds to 8.
							LinearLayout.LayoutParams separatorLayoutParams = isHorizontal ? new LinearLayout.LayoutParams(
									Math.round(resources.getDisplayMetrics().density * 2.67f),
									LinearLayout.LayoutParams.MATCH_PARENT)
									: new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											Math
													.round(resources.getDisplayMetrics().density * 2.67f));

							separatorView.setPadding(separatorMargin, 0, separatorMargin, 0);
							separatorView
									.setImageDrawable(this.separator);
							separatorView.setScaleType(ImageView.ScaleType.FIT_XY);

							list.addView(separatorView, separatorLayoutParams);
						}

						ImageView imageView = new ImageView(getContext());
						imageView.setOnClickListener(onListItemClickListener);
						imageView.setImageDrawable(resources.getDrawable(drawableIds.get(i)));
						imageView.setScaleType(ImageView.ScaleType.CENTER);

						if (itemBackground != 0) {
							imageView.setBackgroundResource(itemBackground);
						}

						// The tag is the item's index, which the item click listener reads back as
						// the new current index.
						imageView.setTag(i);

						list.addView(
								imageView,
								new LinearLayout.LayoutParams(
										isHorizontal ? itemSize : LinearLayout.LayoutParams.MATCH_PARENT,
										isHorizontal ? LinearLayout.LayoutParams.MATCH_PARENT : itemSize));
					}
				} else {
					// Horizontal lists show every item with no header or separators.
					ImageView imageView = new ImageView(getContext());
					imageView.setOnClickListener(onListItemClickListener);
					imageView.setImageDrawable(resources.getDrawable(drawableIds.get(i)));
					imageView.setScaleType(ImageView.ScaleType.CENTER);

					if (itemBackground != 0) {
						imageView.setBackgroundResource(itemBackground);
					}

					imageView.setTag(i);

					list.addView(
							imageView,
							new LinearLayout.LayoutParams(
									isHorizontal ? itemSize : LinearLayout.LayoutParams.MATCH_PARENT,
									isHorizontal ? LinearLayout.LayoutParams.MATCH_PARENT : itemSize));
				}
			}
		}

		// The button is refreshed after the index was clamped, so it reads either a valid index or
		// -1.
		updateButtonImage();

	}

	private void onSelectModeChanged() {

		// Visibility switches at once in both modes; only horizontal lists also slide the list and
		// button in or out.
		if (this.isInSelectMode) {

			button.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);

			if (isHorizontal) {
				animateDropDown(list, R.anim.pull_in_from_right);
				animateDropDown(button, R.anim.dropdown_button_out);
			}
		} else {
			button.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);

			if (isHorizontal) {
				animateDropDown(list, R.anim.pull_out_to_right);
				animateDropDown(button, R.anim.dropdown_button_in);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void animateDropDown(View vw, int resourceId) {
		// Does nothing below API 12; otherwise loads the animation and shortens it to 100 ms
		// before attaching and starting it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			Animation inAnimation = AnimationUtils.loadAnimation(getContext(), resourceId);
			inAnimation.setDuration(100);

			vw.setAnimation(inAnimation);
			vw.animate();
			inAnimation.start();
		}
	}

	private void updateButtonImage() {
		// A fixed button drawable wins, then the current item's drawable, and with index -1 the
		// button is cleared.
		if (buttonDrawableId != 0) {
			button.setImageResource(buttonDrawableId);
		} else if (currentItemIndex != -1) {
			button.setImageResource(drawableIds.get(currentItemIndex));
		} else {
			button.setImageDrawable(null);
		}

	}

	private final View.OnClickListener onListItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags are Integer indexes set when the list was built; the header's tag is -1 when a
			// fixed button drawable is shown.
			currentItemIndex = (Integer) v.getTag();

			collapse();
			updateButtonImage();

			if (buttonDrawableId == 0) {
				onDrawableListChanged();
			} else {
				updateButtonImage();
			}
			notifyOnItemSelectedListener(currentItemIndex);

			if (onExpandListener != null) {
				onExpandListener.onCollapse(DropDownList.this);
			}
		}
	};

	private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Expanding only switches visibility and notifies; the list content was built earlier
			// by onDrawableListChanged.
			isInSelectMode = true;

			onSelectModeChanged();

			if (onExpandListener != null) {
				onExpandListener.onExpand(DropDownList.this);
			}
		}
	};

	private void notifyOnItemSelectedListener(int position) {
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(DropDownList.this, position);
		}
	}

	public static interface OnItemSelectedListener {
		public void onItemSelected(DropDownList view, int position);
	}

	public static interface OnExpandListener {
		public void onExpand(DropDownList view);

		public void onCollapse(DropDownList view);
	}
}
