package mobi.fenririx.mobile.ui.common.grid;

import java.util.List;

/**
 * Represents methods to manipulate with data inside adapter
 */
public interface AdapterDataInterface {
	void setData(List<ListItem> data);
	void addData(List<ListItem> data);
	/**
	 * The index is a position in the adapter's item list and must be within its current size.
	 */
	void onSingleItemChanged(int index, ListItem newItem);
	List<ListItem> getItems();

}
