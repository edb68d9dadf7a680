package mobi.fenririx.mobile.ui.gallery;

import java.util.List;

/**
 * A gallery adapter whose pictures can be picked: in select mode a tap toggles a picture's
 * selection.
 */
public interface SelectModeAdapter {
    void setSelectMode(boolean selectMode);

    /**
     * The ids of the pictures currently picked.
     */
    List<Long> getSelectedItemsIds();
}
