/*
 * Event carrying one int position in a public, mutable field.
 */
package mobi.fenririx.mobile.ui.camera2.events;

public class SideBarClick {

    public int pos;

    public SideBarClick(int pos){
        this.pos=pos;
    }

}
