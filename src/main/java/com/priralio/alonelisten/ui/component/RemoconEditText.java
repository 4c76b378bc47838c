/*
 * An EditText that reports a Back key press to a registered listener before the input method sees
 * it, and swallows that press.
 */
package com.priralio.alonelisten.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class RemoconEditText extends EditText {

	public interface EditTextListener{
		void OnEditTextCallback();
	}
	
	private EditTextListener mListener = null;
	
	public void setListener(EditTextListener listener) {
		mListener = listener;
	}
	
	public RemoconEditText(Context context) {
		super(context);
	}
	
	public RemoconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only Back key-down is intercepted, and it is consumed even with no listener set; its key-up
	 * and every other key go to the default handling.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean consume = false;
		
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if(mListener != null) {
				mListener.OnEditTextCallback();
			}
			return true;
		} else {
			consume = super.onKeyPreIme(keyCode, event);
		}
		
		return consume;
	}

}
