/*
 * Bridges the game server to Tapjoy rewarded offers and videos. onCreate starts an asynchronous
 * Tapjoy connection. On success, it preloads a "video_unit" event and registers notifiers that
 * re-query the point balance when an ad view closes or a video completes. performOperation accepts
 * JSON requests for controller "tapjoyRwrdAdCtrl": showAdForPlacement records a placement and
 * table and opens the offer wall, and consumePoints spends points. Every balance reply goes back
 * to the server as a takeReward request carrying the recorded placement and table. mActivity is
 * set only in onStart, and the event and UI helpers rely on it.
 */
package com.welvenex.allpinball.tapjoy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import org.json.JSONObject;

public class TapjoyAgent implements AllPinballServerAgentInterface,
		TapjoyNotifier, TapjoySpendPointsNotifier, TJEventCallback {

	// constants
	
	public static final String TAG = "TapjoyAgent";
	
	// members
	
	RelativeLayout relativeLayout;
	LinearLayout adLinearLayout;
	TextView tapjoySDKVersionView, pointsTextView;
	/**
	 * Last text passed to updateTextInUI, kept even when no points view exists.
	 */
	String displayText = "";
	/**
	 * Set to true by the earned-points notifier; nothing here resets it.
	 */
	boolean earnedPoints = false;
	/**
	 * Set in onStart; used as the TJEvent context and for posting work to the UI thread.
	 */
	private AllPinballActivity mActivity;
	private AllPinballGameServer mServer;
	View adView;
	private String mAppId;
	private String mAppSecretKey;
	/**
	 * Recorded by showAdForPlacement and echoed in every takeReward report; null until then, which
	 * concatenation writes as "null".
	 */
	private String mPlacement;	// request parameter 
	private String mTable;		// request parameter 
	/**
	 * Replaced on each connect success and after each shown event disappears, so it always holds
	 * the latest preload.
	 */
	private TJEvent directPlayEvent;
	/**
	 * Availability flag from the latest sendEventCompleted callback.
	 */
	private boolean dpEventContentIsAvailable;
	
	/**
	 * Scales a DisplayAd to fit a given size
	 * @param adView the view to scale
	 * @param desiredWidth the width to scale it to
	 * @return A scaled instance of the view
	 */
	private static View scaleDisplayAd(View adView, int desiredWidth) {
	
		int adWidth = adView.getLayoutParams().width;
		int adHeight = adView.getLayoutParams().height;
		// Only shrinks: for a 320x50 ad and desiredWidth 160, the scale is 160/320*100 = 50, and
		// the WebView is zoomed to 50%. The cast requires a WebView whenever the ad is wider than
		// desired.
		if (adWidth > desiredWidth)
		{
			// change scale
			int scale = Double.valueOf((Double.valueOf(desiredWidth).doubleValue() / Double.valueOf(adWidth).doubleValue()) * 100).intValue();
			((WebView)adView).getSettings().setSupportZoom(true);
			((WebView)adView).setPadding(0,0,0,0);
			((WebView)adView).setVerticalScrollBarEnabled(false);
			((WebView)adView).setHorizontalScrollBarEnabled(false);
			((WebView)adView).setInitialScale(scale);
			
			// make the new view smaller
			int newHeight = adHeight * desiredWidth / adWidth;
			// Height keeps the aspect ratio, multiplying before dividing to limit integer
			// truncation: 50*160/320 = 25.
			ViewGroup.LayoutParams newLayout = new ViewGroup.LayoutParams(desiredWidth, newHeight);
			adView.setLayoutParams(newLayout);
		}
		
		return adView;

	}
	
	public TapjoyAgent(AllPinballGameServer inServer, String in_appID, String in_secretkey){
		mServer = inServer;
		mAppId = in_appID;
		mAppSecretKey = in_secretkey;
	}
	
	/**
	 * _reportPoints() sends Game Server a request
	 * @param points
	 */
	
	private void _reportPoints(int points) 
	{
		// Builds the JSON by concatenation, without escaping placement or table, for example
		// placement p1, table t and 5 points give "placement":"p1", "table_name":"t", "points":5
		// with the number unquoted.
		String request = "{ \"controller\":\"tapjoyRwrdAdCtrl\", \"action\":\"takeReward\", "
				+ "\"placement\":\"" + mPlacement 
				+ "\", \"table_name\":\"" + mTable 
				+ "\", \"points\":" + points 
				+ " }"; 	
		
		// The reply goes to the game server, which reads takeReward for the recorded placement.
		mServer.gameServerRespond(request);
	}
	
	private void logD(String message) {
		AllPinballApplication.logD(TAG, message);
	}
	
	private void logE(String message) {
		AllPinballApplication.logE(TAG, message);
	}

	private void reenableButtonInUI(final Button in_button) {
		// Button state may only change on the UI thread, because callbacks may arrive on other
		// threads.
		mActivity.runOnUiThread(new Runnable() {

			public void run() {
				in_button.setEnabled(true);
			}
		});
	}

	private void showPopupMessage(final String message) {
		// Toasts must be created on the UI thread; this centres a short message there.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(mActivity.getApplicationContext(),
						message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	private void updateDisplayAdInUI(final View inAdView) {
		// Replaces whatever the ad container holds with the new view.
		mActivity.runOnUiThread(new Runnable() {

			public void run() {
				// remove the ad from the page.
				adLinearLayout.removeAllViews();

				// check for new ad now
				adLinearLayout.addView(inAdView);
			}
		});
	}

	private void updateTextInUI(final String text) {
		// Stored on the calling thread; the view is updated later on the UI thread, and skipped
		// when no points view exists.
		displayText = text;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (pointsTextView != null)
					pointsTextView.setText(text);
			}
		});
	}

	/**
	 * Runs from the connect callback and relies on onStart having set mActivity for the event
	 * context.
	 */
	public void onConnectSuccess() {
		// Preload motivational-offer upsell
		directPlayEvent = new TJEvent(
				this.mActivity, 			/* current context */
				"video_unit", 				/* placement name */
				this /* callback receiving the event notifications */);
		// Preloading with send() fetches the content without showing it; sendEventCompleted
		// reports whether anything is available.
		directPlayEvent.enablePreload(true);
		directPlayEvent.send();	/* preload the content without displaying it */

		// Earned points only raise a toast and set the flag; the balance is reported through
		// getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(
				new TapjoyEarnedPointsNotifier() {

					public void earnedTapPoints(int amount) {
						earnedPoints = true;
						showPopupMessage("You've just earned " + amount
								+ " Tap Points!");

					}
				});

		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
				new TapjoyViewNotifier() {

					public void viewWillOpen(int viewType) {
						TapjoyLog.i(TAG, getViewName(viewType) + " is about to open");
					}

					public void viewWillClose(int viewType) {
						TapjoyLog.i(TAG, getViewName(viewType) + " is about to close");
					}

					public void viewDidOpen(int viewType) {
						TapjoyLog.i(TAG, getViewName(viewType) + " did open");
					}

					// Closing any view re-queries the balance, whose result arrives in
					// getUpdatePoints and is reported to the server.
					public void viewDidClose(int viewType) {
						TapjoyLog.i(TAG, getViewName(viewType) + " did close");

						// refresh Tap Points on view close to update display
						TapjoyConnect.getTapjoyConnectInstance()
								.getTapPoints(TapjoyAgent.this);
					}
				});

		TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(
				new TapjoyVideoNotifier() {

					public void videoStart() {
						logD("video has started");
					}

					public void videoError(int statusCode) {
						logD("there was an error with the video: "
								+ statusCode);
					}

					// A finished video also re-queries the balance so the reward reaches the
					// server.
					public void videoComplete() {
						logD("video has completed");
						TapjoyConnect.getTapjoyConnectInstance()
								.getTapPoints(TapjoyAgent.this);
					}
				});
	}

	public void onConnectFail() {
		logE("Tapjoy connect call failed.");
	}

    /**
     * Maps codes 0, 1, 3 and 4 to names; any other value, including 2, yields "undefined type: "
     * plus the code.
     */
    public String getViewName(int viewType) {
        String name = "undefined type: " + viewType;

        switch (viewType) {
            case 0:
                name = "offer wall ad";
                break;
            case 1:
            	name = "fullscreen ad";
                break;
            case 3:
            	name = "video ad";
                break;
            case 4:
            	name = "event";
                break;
        }

        return name;
    }
	public boolean onTouchEvent(AllPinballActivity current_activity,
			MotionEvent event) {

		return false;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
	 	Hashtable<String, String> connectFlags = new Hashtable<String, String>();
	 	connectFlags.put("enable_logging", "true");
    	// Uses the application context; the result arrives asynchronously and is forwarded to
    	// onConnectSuccess or onConnectFail.
    	TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), mAppId, mAppSecretKey, connectFlags, new TapjoyConnectNotifier(){

			@Override
			public void connectFail() {
				onConnectFail();
			}

			@Override
			public void connectSuccess() {
				onConnectSuccess();
			}
    	});
 	}

	@Override
	public void onStart(AllPinballActivity activity) {
	 	// Later callbacks and UI helpers depend on this reference.
	 	mActivity = activity;
	}

	@Override
	public void onResume(AllPinballActivity activity) {
	}

	@Override
	public void onPause(AllPinballActivity activity) {
	}

	@Override
	public void onStop(AllPinballActivity activity) {
	}

	@Override
	public void onDestroy(AllPinballActivity activity) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean performOperation (
			AllPinballServerAgentInterface.Operation operation)
	{
		// Custom operations carry the JSON request text in mBoardName.
		if( operation.mOperation == kOP_Custom ) {
		    String request = operation.mBoardName;
			
			try {
				JSONObject requestJSON = new JSONObject(request);
				
				// optString yields an empty string for a missing key, so a request without a
				// controller fails the equals test and is left to other agents.
				if((requestJSON.optString("controller") == null) || (!requestJSON.optString("controller").equals("tapjoyRwrdAdCtrl"))){
					return false;
				}
				
				String action = requestJSON.optString("action");

				// check the action
				if (action == null || action.isEmpty()) {
					// An empty or missing action still counts as handled.
					return true;
				}
				
				logD("processing action '" + action + "'..");
				
				if (action.equals("showAdForPlacement")) 
				{
					// getString throws when a key is missing, which lands in the catch block. The
					// placement is stored before the table lookup, so a missing table_name leaves
					// the new placement with the old table.
					mPlacement = requestJSON.getString("placement");
					mTable = requestJSON.getString("table_name");
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
					logD("done");
					return true;
				}

				if(action.equals("consumePoints")) {
				    int consumedPoints = requestJSON.getInt("points");
				    // The spend result arrives in getSpendPointsResponse, which reports the
				    // remaining balance.
				    TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(consumedPoints, this);
				    
				    logD("done");
				    return true;
				} 
				
				logD("unsupported action");
				// Unknown actions for this controller are claimed, so no other agent receives
				// them.
				return true;
				
	    	} catch (Exception e) {
	    		// Malformed JSON or missing fields fall through to return false.
	    		e.printStackTrace();
	    	}
		}
		
		// unable to process, expect other agents to handle
		return false;
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		logD("Got "+pointTotal+" points!");
		// Reports the full balance, not the amount just earned.
		_reportPoints(pointTotal);
	}
	
	@Override
	public void getUpdatePointsFailed(String error) {
		logD("getUpdatePointsFailed()");
	}

	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		logD("We have "+pointTotal+" points.");
		// pointTotal is the balance left after spending, reported the same way as an update.
		_reportPoints(pointTotal);
	}


	@Override
	public void getSpendPointsResponseFailed(String error) {
		logD("getSpendPointsResponseFailed()");
	}

	@Override
	public void sendEventCompleted(TJEvent event, boolean contentAvailable) {
		dpEventContentIsAvailable = contentAvailable;
		logD("Tapjoy send event 'video_unit' completed, contentAvailable: " + contentAvailable);
	}

	@Override
	public void sendEventFail(TJEvent event, TJError error) {
		logD("Tapjoy send event 'video_unit' failed with error: " + error.message);
	}

	@Override
	public void didRequestAction(TJEvent event, TJEventRequest request) {
	}

	@Override
	public void contentIsReady(TJEvent event, int status) {
		logD("Tapjoy direct play content is ready");
        switch (status){
          default:
            return;
        }
	}

	@Override
	public void contentDidShow(TJEvent event) {
		logD("Tapjoy direct play content did show");
	}

	@Override
	public void contentDidDisappear(TJEvent event) {
		logD("Tapjoy direct play content did disappear");
		
		// update Tap Points
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		
		// create a new event to pre-cache the next ad in the background
		directPlayEvent = new TJEvent(
				this.mActivity, 			/* current context */
				"video_unit",				/* placement name */
				this ); 	/* this object is also the target for didRequestAction requests */
		// A new event replaces the used one so the next ad is cached in the background before it
		// is requested.
		directPlayEvent.enablePreload(true);
		directPlayEvent.send();	/* preload the content without displaying it */
	}

	@Override
	public boolean onBackPressed(AllPinballActivity currentActivity) {
		return false;
	}
}
