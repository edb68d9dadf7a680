/*
 * Makes mapped views in a container act as a single-choice group. Each view gets one shared click
 * listener, and a click is mapped back from the view id to a selection id. setSelection moves the
 * View selected state from the old view to the new one. The value -1 means nothing is selected.
 */
package mobi.fenririx.common.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public class RadioButtonController {
	public interface OnItemSelectedListener{
		public void onItemSelected(int selectionId, View view);
	}
	private final ViewGroup container;
	/**
	 * Keys are caller-chosen selection ids, and values are view ids found inside the container.
	 */
	private final SparseIntArray selectionIdToViewIdMap;
	private int currentSelectionId = -1;

	private View.OnClickListener onChildClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Does a reverse lookup by value: the view id gives an index, and the key at that
			// index is the selection id.
			int selectionId = selectionIdToViewIdMap.keyAt(selectionIdToViewIdMap.indexOfValue(view.getId()));
			onChildClick(selectionId, view);
		}
	};
	
	private OnItemSelectedListener onItemSelectedListener;
	
	public RadioButtonController(ViewGroup container, SparseIntArray selectionIdToViewIdMap) {
		this.container = container;
		this.selectionIdToViewIdMap = selectionIdToViewIdMap;

		// Throws IllegalArgumentException as soon as any mapped view id has no matching view in
		// the container.
		for (int index = 0; index < selectionIdToViewIdMap.size(); index++) {
			int viewId = selectionIdToViewIdMap.valueAt(index);
			View child = container.findViewById(viewId);
			if(child!=null){
				child.setOnClickListener(onChildClickListener);
			} else{
				throw new IllegalArgumentException();
			}
		}
	}

	public RadioButtonController(View parent, int containerResId, SparseIntArray selectionIdToViewIdMap) {
		this((ViewGroup)parent.findViewById(containerResId), selectionIdToViewIdMap);
	}
	
	public final int getSelection(){
		return currentSelectionId;
	}
	
	public void setSelection(int selectionId){
		if(currentSelectionId!=selectionId){
			// Finds the previously selected view through the map, and only clears it when a view
			// is found.
			int currentSelectionViewId = selectionIdToViewIdMap.get(currentSelectionId);
			View currentSelectionView = container.findViewById(currentSelectionViewId);
			if(currentSelectionView!=null){
				currentSelectionView.setSelected(false);
			}
			// -1 only clears the selection. Any other id must map to a view in the container, or
			// IllegalArgumentException is thrown before currentSelectionId changes.
			if(selectionId!=-1){
				int newSelectionViewId = selectionIdToViewIdMap.get(selectionId);
				View newSelectedView = container.findViewById(newSelectionViewId);
				if(newSelectedView!=null){
					newSelectedView.setSelected(true);
				} else{
					throw new IllegalArgumentException();
				}
			}
			currentSelectionId = selectionId;
		}
	}
	
	public final void setOnItemSelectedListener(OnItemSelectedListener listener){
		onItemSelectedListener = listener;
	}

	protected final void onChildClick(int selectionId, View view) {
		// Without a listener a click is ignored entirely and the selection stays as it was.
		if (onItemSelectedListener != null) {
			setSelection(selectionId);
			onItemSelectedListener.onItemSelected(selectionId, view);
		}
	}
	
	protected final ViewGroup getContainer(){
		return container;
	}
}
