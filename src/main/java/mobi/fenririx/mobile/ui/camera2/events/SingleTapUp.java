/*
 * Field-less marker event with an explicit no-argument constructor.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public final class SingleTapUp {
    public SingleTapUp() {
    }
}
