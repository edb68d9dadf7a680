/*
 * Event carrying one int page id in a public field set by the constructor.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public class SwipeDown {

    public int pageId;

    public SwipeDown(int pageId) {
      this.pageId= pageId;
    }
}
