/*
 * Connects Google Analytics activity tracking to the game activity's lifecycle, as one of the game
 * server's agents. Only onStart and onStop do work, passing the activity to the EasyTracker
 * singleton, so every start should be matched by a stop for the same activity. All other hooks do
 * nothing, and every query returns false.
 */
package com.welvenex.allpinball.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.google.analytics.tracking.android.EasyTracker;

public class GoogleAnalyticsAgent implements AllPinballServerAgentInterface {
	
	private String mPropertyId;
	public GoogleAnalyticsAgent (Context context, AllPinballGameServer in_server, final String propertyId)
	{
		mPropertyId = propertyId;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
		// NOP
	}

	@Override
	public void onStart(AllPinballActivity activity) {
		// Opens the tracking session for this activity, which onStop closes.
		EasyTracker.getInstance(activity).activityStart(activity);
	}

	@Override
	public void onResume(AllPinballActivity activity) {
		// NOP
	}

	@Override
	public void onPause(AllPinballActivity activity) {
		// NOP
	}

	@Override
	public void onStop(AllPinballActivity activity) {
		// Closes the session opened in onStart.
		EasyTracker.getInstance(activity).activityStop(activity);
	}

	@Override
	public void onDestroy(AllPinballActivity activity) {
		// NOP
	}

	@Override	
	public boolean onTouchEvent(AllPinballActivity current_activity, MotionEvent event) {
		return false;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean performOperation(com.welvenex.allpinball.AllPinballServerAgentInterface.Operation operation) {
		AllPinballApplication.logD("GoogleAnalyticsAgent: not my operation");
		// Returning false reports the operation as not handled, so this agent never takes
		// operations.
		return false;
	}

	public boolean onBackPressed(AllPinballActivity currentActivity) {
		return false;
	}
	

}
