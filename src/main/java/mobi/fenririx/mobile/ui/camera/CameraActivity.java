/*
 * Camera screen activity that adds nothing to BcamDefaultActivity.
 */
package mobi.fenririx.mobile.ui.camera;

import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class CameraActivity extends BcamDefaultActivity {

}
