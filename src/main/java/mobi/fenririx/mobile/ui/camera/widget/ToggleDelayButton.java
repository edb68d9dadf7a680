/*
 * An image button that cycles OFF, 2 seconds, 5 seconds and back to OFF on each click, updating
 * its image and selected flag. A listener set through setOnClickListener is called after the state
 * has changed. The state survives instance save and restore in a Bundle that wraps the superclass
 * state.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import mobi.fenririx.mobile.common.R;

public class ToggleDelayButton extends ForegroundImageView {

    public static enum State {
        OFF,
        DELAY_2,
        DELAY_5;
        /**
         * The order of the constants above is also the click cycle order.
         */
        public int toSeconds () {
            int result = 0;
            switch (this) {
            case OFF:
                result = 0;
                break;
            case DELAY_2:
                result = 2;
                break;
            case DELAY_5:
                result = 5;
                break;
            }
            return result;
        }
    }
    
    private State state;
    
    public ToggleDelayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        state = State.OFF;
        
        // Registered through super, because the overridden setOnClickListener would only store it
        // as the external listener; later callers never replace the cycling.
        super.setOnClickListener(onClickListener);
        updateButton();
    }

    
    private View.OnClickListener onClickExternalListener;
    
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickExternalListener = l;
    }
    
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int stateIntValue = state.ordinal();
            // Wraps around: DELAY_5 has ordinal 2, and (2 + 1) % 3 = 0 gives OFF.
            int nextStateIntValue = (stateIntValue + 1) % State.values().length;
            state = State.values()[nextStateIntValue];
            updateButton();
            
            if (onClickExternalListener != null) {
                onClickExternalListener.onClick(v);
            }
        }
    };
    
    public State getState() {
        return state;
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        
        bundle.putParcelable("instanceState", superState);
        // The enum is Serializable, so the value is stored directly.
        bundle.putSerializable("state", state);
        
        return bundle;
        
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle goes to the superclass unchanged and leaves the delay as it
        // was.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state; 
            this.state = (State)bundle.getSerializable("state"); 
            
            Parcelable superState = bundle.getParcelable("instanceState");
            super.onRestoreInstanceState(superState);
            updateButton();
        } else {
            super.onRestoreInstanceState(state);
        }
    }
    
    private void updateButton() {
        // The selected flag is true whenever a delay is active.
        switch (state) {
        case OFF:
            setSelected(false);
            setImageResource(R.drawable.time_off_normal);
            break;
        case DELAY_2:
            setSelected(true);
            setImageResource(R.drawable.time_2_normal);
            break;
        case DELAY_5:
            setSelected(true);
            setImageResource(R.drawable.time_5_normal);
            break;
        }
    }
    
    /**
     * Unlike a click, this does not notify the external listener.
     */
    public void reset() {
        state = State.OFF;
        updateButton();
    }
    
}
