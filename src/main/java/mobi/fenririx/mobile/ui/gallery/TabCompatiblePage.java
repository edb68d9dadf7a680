/*
 * Lets a tabbed host pass a page its scroll listener and top padding, and tell it when it is
 * selected.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.widget.AbsListView;

public interface TabCompatiblePage {
    void setOnListScrollListener(AbsListView.OnScrollListener onScrollListener);
    void setContentTopPadding(float paddingDips);
    void onPageSelected();
}
