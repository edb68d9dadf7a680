/*
 * Wraps an inflated ImageView in a FrameLayout together with an overlay view that gives pressed
 * feedback. A touch listener on the image posts delayed messages to a Handler. The overlay is
 * shown 75 ms after a press and fades out over 400 ms on release, so a tap released sooner never
 * shows it. The overlay is measured to the image's area inside its padding. ImageView attributes
 * declared on this widget are copied onto the inner image.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;

import mobi.fenririx.mobile.common.R;

public class ShadowImageButton extends FrameLayout {
	private static final int HIDE_OVERLAY_DURATION = 400;
	private static final int SHOW_OVERLAY_DELAY = 75;

	private static final int MESSAGE_SHOW_OVERLAY = 1;
	private static final int MESSAGE_HIDE_OVERLAY = 2;

    private final Handler mHandler;
    private ImageView mImageView;
    private View mTouchOverlay;
    private AlphaAnimation mFadeoutAnimation;
    private ShadowAlphaHelper shadowHelper;

    public ShadowImageButton(Context context) {
		this(context, null);
	}
    
    public ShadowImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ShadowImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read against this widget's own styleable, so image settings written on
		// the button reach the inner ImageView through inheritImageViewParams.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageButton);
        // Created without a Looper argument, the Handler runs its messages on the constructing
        // thread's looper, which for views is the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_SHOW_OVERLAY) {
                    showTouchOverlay();
                } else if (msg.what == MESSAGE_HIDE_OVERLAY) {
                    fadeOutTouchOverlay();
                }
            }
        };

        // Order matters: the layout must be inflated into this frame before the findViewById
        // calls, and createAnimations must run before hideTouchOverlay because it creates
        // shadowHelper.
        LayoutInflater.from(getContext()).inflate(R.layout.shadow_button, this, true);
        createAnimations();
        
		mImageView = (ImageView) findViewById(R.id.shadow_content);
		inheritImageViewParams(mImageView, a);
		
        mImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Clears any pending hide so that it cannot undo this new press.
                        mHandler.removeMessages(MESSAGE_HIDE_OVERLAY);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MESSAGE_SHOW_OVERLAY), SHOW_OVERLAY_DELAY);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A pending show means the release came within the 75 ms delay, so the
                        // overlay never appeared and only the message is dropped; otherwise the
                        // visible overlay fades out.
                        if (mHandler.hasMessages(MESSAGE_SHOW_OVERLAY)) {
                            mHandler.removeMessages(MESSAGE_SHOW_OVERLAY);
                        } else {
                            fadeOutTouchOverlay();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the ImageView's own touch
                // handling, such as clicks, still runs.
                return false;
            }
        });
        
        mTouchOverlay = findViewById(R.id.shadow_overlay);
        // The overlay starts hidden until the first press shows it.
        hideTouchOverlay();
    }
    
    private void inheritImageViewParams(ImageView imageView, TypedArray a) {
    	imageView.setAdjustViewBounds(a.getBoolean(R.styleable.ShadowImageButton_adjustViewBounds, false));
    	// The attribute's int indexes ScaleType.values() in declaration order; the default of -1
    	// leaves the ImageView's own scale type in place.
    	final int scaleTypeId = a.getInt(R.styleable.ShadowImageButton_scaleType, -1);
    	if (scaleTypeId >= 0)
    		imageView.setScaleType(ImageView.ScaleType.values() [scaleTypeId]);
    	
		try {
			// cropToPadding is applied by writing the ImageView's private field through
			// reflection.
			Field f = ImageView.class.getDeclaredField("mCropToPadding");
			f.setAccessible(true);
			f.set(imageView, a.getBoolean(R.styleable.ShadowImageButton_cropToPadding, false));
		} catch (Exception e) {
			// this only serves to avoid crashes in reflection
			// inability to restore mCropToPadding field will not cause any harm as cropToPadding attribute will be simply ignored
		}
    }

    private void createAnimations() {
        shadowHelper = new ShadowAlphaHelper(); 

        mFadeoutAnimation = new AlphaAnimation(1, 0);
        mFadeoutAnimation.setDuration(HIDE_OVERLAY_DURATION);
        // fillAfter keeps the overlay at alpha 0 once the fade ends, instead of letting it snap
        // back to full.
        mFadeoutAnimation.setFillAfter(true);
        mFadeoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }
    
    private void fadeOutTouchOverlay() {
        mTouchOverlay.startAnimation(mFadeoutAnimation);
    }

    private void hideTouchOverlay() {
    	shadowHelper.hide(mTouchOverlay);
    }

    private void showTouchOverlay() {
        // Clearing first removes a running or filled fade, which would otherwise keep the overlay
        // transparent after show.
        mTouchOverlay.clearAnimation();
    	shadowHelper.show(mTouchOverlay);
    }
    
    public ImageView getImageView() {
    	return mImageView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the frame and its children first; the overlay is then measured again with
        // exact specs so that it covers the image's area inside its padding. Example: a 100 px
        // wide frame with 8 px left and right image padding gives the overlay exactly 84 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int targetWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight(), MeasureSpec.EXACTLY);
        int targetHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom(), MeasureSpec.EXACTLY);

        mTouchOverlay.measure(targetWidthSpec, targetHeightSpec);
    }
    
	public void disableEffect() {
		// With the listener gone, presses no longer schedule or fade the overlay.
		mImageView.setOnTouchListener(null);
	}
}
