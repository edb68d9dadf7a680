/*
 * Event holding a single int page id, exposed as a public field.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public class SwipeRight {

    public int pageId;

    public SwipeRight(int pageId) {
      this.pageId= pageId;
    }
}
