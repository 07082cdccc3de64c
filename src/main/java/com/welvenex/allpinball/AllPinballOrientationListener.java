package com.welvenex.allpinball;

import android.content.Context;
import android.view.OrientationEventListener;

public class AllPinballOrientationListener extends OrientationEventListener {

	/**
	 * -1 means no orientation has been reported yet.
	 */
	private int mCurrentOrientation = -1;
	
	public AllPinballOrientationListener(Context context) {
		super(context);
	}

	@Override
	public void onOrientationChanged(int orientation) {

		// We need to use some hysteresis in order to disable fast change
		// orientation

		int gameOrientation = -1;

		// Negative input, such as the unknown value while the device lies flat, leaves
		// gameOrientation at -1 and reports nothing.
		if (orientation >= 0) { // regular orientation
			// within 35 degrees of upright counts as orientation 0;
			// angles in the gaps between ranges keep the previous orientation
			if (orientation > 325 || orientation < 35)
				gameOrientation = 0;
			else if (orientation > 55 && orientation < 125)
				gameOrientation = 1;
			else if (orientation > 145 && orientation < 215)
				gameOrientation = 2;
			else if (orientation > 235 && orientation < 305)
				gameOrientation = 3;
			
			if (gameOrientation >= 0) {
				if (gameOrientation < 0)
					gameOrientation = 3;
				else if (gameOrientation > 3)
					gameOrientation = 0;
			} else
				gameOrientation = mCurrentOrientation;
		}

		// The native call fires on every qualifying event, even when the orientation is unchanged.
		// For example, 40 degrees after 0 reports 0 again.
		if (gameOrientation >= 0) {
			mCurrentOrientation = gameOrientation;
			
			// converting angle to Game Orientation mode
			jniOrientationChanged(gameOrientation);
		}
	}
	
	private native void jniOrientationChanged(int orientation);
}
