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

		int hysteresis = -1;

		// Negative input, such as the unknown value while the device lies flat, leaves hysteresis
		// at -1 and reports nothing.
		if (orientation >= 0) { // regular orientation
			// within 35 degrees of upright counts as orientation 0;
			// angles in the gaps between ranges keep the previous orientation
			if (orientation > 325 || orientation < 35)
				hysteresis = 0;
			else if (orientation > 55 && orientation < 125)
				hysteresis = 1;
			else if (orientation > 145 && orientation < 215)
				hysteresis = 2;
			else if (orientation > 235 && orientation < 305)
				hysteresis = 3;
			
			if (hysteresis >= 0) {
				if (hysteresis < 0)
					hysteresis = 3;
				else if (hysteresis > 3)
					hysteresis = 0;
			} else
				hysteresis = mCurrentOrientation;
		}

		// The native call fires on every qualifying event, even when the orientation is unchanged.
		// For example, 40 degrees after 0 reports 0 again.
		if (hysteresis >= 0) {
			mCurrentOrientation = hysteresis;
			
			// converting angle to Game Orientation mode
			jniOrientationChanged(hysteresis);
		}
	}
	
	private native void jniOrientationChanged(int orientation);
}
