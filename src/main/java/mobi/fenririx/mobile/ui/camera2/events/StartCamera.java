/*
 * Event with no fields; receivers act on its type alone.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public class StartCamera {
    public StartCamera(int textureId){
    }
}
