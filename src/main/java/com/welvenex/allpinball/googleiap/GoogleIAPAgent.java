/*
 * Connects the game server to the billing helper. It creates one IABHelper from the application
 * context and restores earlier purchases when the activity is created. It also turns two
 * game-server operations into a market-item query or a purchase flow. The other lifecycle hooks do
 * nothing, and the touch, back and activity-result hooks return false.
 */
package com.welvenex.allpinball.googleiap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;

public class GoogleIAPAgent implements AllPinballServerAgentInterface {
	private final IABHelper iabHelper;

	public GoogleIAPAgent(Context context, AllPinballGameServer gameServer) {
		// The application context is used, so the helper does not keep the Context that was passed
		// in.
		this.iabHelper = new IABHelper(context.getApplicationContext());
	}

	/** The billing helper, shared with other agents. */
	public IABHelper helper() { return iabHelper; }

	@Override
	public void onCreate(AllPinballActivity activity,
                         Bundle savedInstanceState) {
		// This runs on each activity creation, so a recreated activity restores purchases again.
		iabHelper.restorePurchasesOnStartup();
	}

	@Override
	public void onStart(AllPinballActivity activity) {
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
	public boolean onTouchEvent(AllPinballActivity activity, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onBackPressed(AllPinballActivity activity) {
		return false;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean performOperation(Operation operation) {
		// 8: query market items, 9: purchase a market item
		if (operation.mOperation == kOP_GetMarketItems) {
			AllPinballApplication.logD("GoogleIAPAgent", "Getting market items");
			iabHelper.asyncQueryGetMarketItems(operation.mSkuList);
			return true;
		} else if (operation.mOperation == kOP_BuyMarketItem) {
			AllPinballApplication.logD("GoogleIAPAgent", "Buying market item");
			// The purchase starts on the static sActivity, not on an activity passed in with the
			// operation. An mScore of 1 becomes true, and any other value becomes false.
			iabHelper.launchPurchaseFlow(AllPinballApplication.sActivity, operation.mBoardName, operation.mScore == 1);
			return true;
		}
		// Any other operation code is left unhandled and returns false.
		return false;
	}
}
