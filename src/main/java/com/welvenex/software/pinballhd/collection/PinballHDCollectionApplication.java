/*
 * Sets up the Pinball HD Collection application. It loads the native library, then sets the name,
 * id, version, debug flag and splash resource before the base onCreate runs. Afterwards it
 * registers the billing, economy, Tapjoy and analytics agents with the game server, in that order.
 */
package com.welvenex.software.pinballhd.collection;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.googleiap.GoogleIAPAgent;
import com.welvenex.allpinball.googleplay.GoogleAnalyticsAgent;
import com.welvenex.allpinball.tapjoy.TapjoyAgent;
import com.welvenex.software.pinballhd.collection.economy.EconomyAgent;

/**
 * Game application for Pinball HD Collection.
 */
public class PinballHDCollectionApplication extends AllPinballApplication {
		@Override
		public void onCreate() {
			try {
				System.loadLibrary("pinballhdcollection_jni");
			} catch (Exception e) {
				new AllPinballAlertDialog(this, e.getMessage(), true).show();
			}

			mApplicationName = "Pinball HD Collection";
			mApplicationId = "com.welvenex.software.pinballhd.collection";
			mVersionName = "1.2.0";
			mVersionCode = 3694;
			mDebug = false;
			AllPinballActivity.sSplash0resourceId = R.drawable.splash0;

			// The fields above must be set before this call so that the base setup sees them, and
			// mGameServer is used only after it.
			super.onCreate();

			// This agent is built first because the economy agent is handed its billing helper.
			GoogleIAPAgent iap = new GoogleIAPAgent(this, mGameServer);
			mGameServer.registerAgent(iap);
			// The economy shares the IAP agent's billing helper.
			mGameServer.registerAgent(new EconomyAgent(this, iap.helper()));
			mGameServer.registerAgent(new TapjoyAgent(mGameServer, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY"));
			mGameServer.registerAgent(new GoogleAnalyticsAgent(this, mGameServer, "YOUR_ANALYTICS_PROPERTY_ID"));
		}
}
