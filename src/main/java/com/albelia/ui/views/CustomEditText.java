package com.albelia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * Reports the IME back key to a listener once, until the flag is reset.
 */
public class CustomEditText extends AutoCompleteTextView {

	private boolean mBackPressed = false;
	private OnKeyboardHiddenListener mListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Implement this interface to detect when keyboard is hidden in a custom EditText
     */
    public interface OnKeyboardHiddenListener {
    	/**
    	 * sends the event when user presses 'back' button on IME
    	 */
    	public void onKeyboardHidden();
    }
    
    /**
     * registers callback for custom onKeyboardHiddenListener
     * @param listener - OnKeyboardHiddenListener interface
     */
    public void setOnKeyboardHiddenListener(final OnKeyboardHiddenListener listener) {
    	this.mListener = listener;
    }
    
    @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {    	
    	boolean dispatchKeyEvent = false;  
    	// Only the first back press is intercepted. mBackPressed then stays true until
    	// setBackPressed(false), so later presses go to the default handling.
    	if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && !mBackPressed && null != mListener) {
    		mBackPressed = true;
    		mListener.onKeyboardHidden();
            // Returns true, consuming the back key so the default handling does not run.
            return !dispatchKeyEvent;
        } else {
            dispatchKeyEvent = super.onKeyPreIme(keyCode, event);
        }
        return dispatchKeyEvent;
	}

    
    /**
	 * @return the mBackPressed
	 */
	public boolean isBackPressed() {
		return mBackPressed;
	}

	/**
	 * @param mBackPressed the mBackPressed to set
	 */
	public void setBackPressed(boolean mBackPressed) {
		this.mBackPressed = mBackPressed;
	}
	
}
