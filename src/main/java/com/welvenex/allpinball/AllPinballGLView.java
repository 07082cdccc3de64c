/*
 * Acts as the GL surface, the soft-keyboard target and the source of haptic feedback. mTextInput
 * switches it between a plain-text editor and a non-text view. showKeyboard and hideKeyboard flip
 * that flag in a runnable posted to the view and restart input, so the keyboard reads
 * onCreateInputConnection again. When window focus changes, the view reports it to the activity
 * and reapplies immersive full-screen flags.
 */
package com.welvenex.allpinball;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class AllPinballGLView extends GLSurfaceView
{
	/**
	 * Static, so it holds the activity from the last constructor call. The cast requires the
	 * context to be an AllPinballActivity.
	 */
	private static AllPinballActivity mActivity;
	
	private boolean mTextInput;

	public AllPinballGLView (Context context, AttributeSet attrs)
	{
		super (context, attrs);

		mActivity = (AllPinballActivity)context;

		setFocusable (true);
		setFocusableInTouchMode (true);
	}

	@Override
	public InputConnection onCreateInputConnection (EditorInfo outAttrs)
	{

	    outAttrs.actionLabel = "";
	    outAttrs.hintText = "";
	    outAttrs.initialCapsMode = 0;
	    outAttrs.initialSelStart = -1;
	    outAttrs.initialSelEnd = -1;
	    outAttrs.label = "";
	    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
	    // The visible-password variation, together with no suggestions, turns off autocorrect and
	    // prediction; TYPE_NULL marks the view as not editable.
	    outAttrs.inputType = mTextInput ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL;

		return new BaseInputConnection (this, false);
    }

	@Override
	public boolean onCheckIsTextEditor () 
	{
		return mTextInput;
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		mActivity.focusChanged (hasFocus);
		mActivity.getWindow ().getDecorView ().setSystemUiVisibility
        (
            View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		);
	}
	
	public void showKeyboard ()
   	{
    	AllPinballApplication.logD ("showKeyboard()", "showing..");
    	post (new Runnable ()
    	{
			@Override
			public void run ()
			{
				mTextInput = true;
		   		if (isFocused ())
					clearFocus ();
				requestFocus ();
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService (Context.INPUT_METHOD_SERVICE);
				imm.restartInput (AllPinballGLView.this);
				imm.showSoftInput (AllPinballGLView.this, 0);
			}
		});
    }

	public void hideKeyboard ()
	{
		post (new Runnable ()
    	{
			@Override
			public void run ()
			{
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService (Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow (getWindowToken (), 0);
				// Input is restarted only when leaving text mode, so repeated hides do not reset
				// the connection.
				if (mTextInput)
		    	{
					mTextInput = false;
		    		imm.restartInput (AllPinballGLView.this);
    			}
            }
        });
    }
		
	public void bzz ()
	{
		AllPinballApplication.logD ("bzz..");
		// Uses the virtual-key haptic constant, so the result follows the system's haptic
		// settings.
		performHapticFeedback (HapticFeedbackConstants.VIRTUAL_KEY);
	}
}
