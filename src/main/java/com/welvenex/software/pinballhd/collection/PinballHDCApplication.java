/*
 * Loads a native library, fills inherited app metadata from resources, runs the parent's setup,
 * then builds four agents and registers them with the parent's game server.
 */
package com.welvenex.software.pinballhd.collection;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.allpinball.googleiap.GoogleIAPAgent;
import com.welvenex.allpinball.googleplay.GoogleAdmobAgent;
import com.welvenex.allpinball.googleplay.GooglePlayAgent;
import com.welvenex.allpinball.tapjoy.TapjoyAgent;
import com.welvenex.googlepinball.GooglePinballApplication;

public class PinballHDCApplication extends GooglePinballApplication{
	@Override
	public void onCreate() {
		try {
			// Loaded first so native methods exist before the parent's setup runs.
			System.loadLibrary("pinballhdc_jni");		
		} catch (Exception e) {
			new AllPinballAlertDialog(this, e.getMessage(), true).show();
		}

		// These fields are filled before super.onCreate() so they already hold values while the
		// parent's setup runs.
		mApplicationName = getResources().getString(R.string.app_name);
		mApplicationId = getResources().getString(R.string.app_id);
		mVersionName = getResources().getString(R.string.version_name);
		mVersionCode = getResources().getInteger(R.integer.version_code);
		mDebug = getResources().getBoolean(R.bool.debuggable);	
		
		AllPinballActivity.sSplash0resourceId = R.drawable.splash0;
		
        mMarketKey = "YOUR_MARKET_PUBLIC_KEY";
		
		// Runs after the fields are set and before the agents are built, since the agents use
		// mGameServer, which this class never assigns.
		super.onCreate();
		
        // The billing agent takes the market key set above.
        GoogleIAPAgent googleIAPAgent = new GoogleIAPAgent(this, mGameServer, mMarketKey);
        mGameServer.registerAgent(googleIAPAgent);
        GooglePlayAgent googlePlayAgent = new GooglePlayAgent(this, mGameServer);
        mGameServer.registerAgent(googlePlayAgent);
        GoogleAdmobAgent googleAdmobAgent = new GoogleAdmobAgent(mGameServer, "YOUR_ADMOB_AD_UNIT_ID");
        mGameServer.registerAgent(googleAdmobAgent);
        TapjoyAgent tapjoyAgent = new TapjoyAgent(mGameServer, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        mGameServer.registerAgent(tapjoyAgent);
		
	}
}
