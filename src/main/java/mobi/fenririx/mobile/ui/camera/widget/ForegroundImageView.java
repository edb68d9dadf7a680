package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the camera buttons. Its foreground (android:foreground in the layout, for example
 * a pressed-state selector) is drawn over the image by View itself.
 */
public class ForegroundImageView extends ImageView {

    /**
     * The only constructor takes attributes, so the view is created from layout XML.
     */
    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
