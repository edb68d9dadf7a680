/*
 * Event whose only state is an int page id in a public field.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public class SwipeUp {

    public int pageId;

    public SwipeUp(int pageId) {
      this.pageId= pageId;
    }
}
