/*
 * Runs whole economy flows through the started app. The EconomyAgent and the billing helper are
 * taken from the game server's agents, purchases are handed to the helper as Play would, and
 * engine messages go through play(). Results are read from the JSON kept under "state" in the
 * "pb_economy" preferences and from exact texts found in the activity's view tree. The private ads
 * field and the private backoffMs method are reached by reflection.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.EngineHarness;
import com.welvenex.allpinball.googleiap.GoogleIAPAgent;
import com.welvenex.allpinball.googleiap.IABHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 12 to 15: purchases in the overlays, the interstitial after a game, the review, the saved progress. */
@RunWith(EngineHarness.Runner.class)
public class EconomyJobsTest {
	/**
	 * Subtracted from saved times to make the first open or the last interstitial eleven minutes
	 * older.
	 */
	private static final long ELEVEN_MINUTES = 11 * 60_000L;

	@Rule public EngineHarness harness = new EngineHarness();

	private EconomyAgent economy;
	private IABHelper billing;

	@After
	public void clearStore() {
		BillingClient.sStoreProducts.clear();
	}

	@Test
	public void ticketPackGrantedOncePerTokenAndTablesOwned() throws Exception {
		BillingClient.sStoreProducts.add(new ProductDetails(Catalog.PREFIX + "tix_40", "Starter Pack", "40 tickets",
				new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000L, "USD")));
		start();
		play("openStore", "");
		view("$0.99").performClick();
		EngineHarness.idle();
		// Clicking the price alone grants nothing: tickets stay at 15 until a purchase is
		// delivered.
		assertEquals(15, saved().getInt("tix"));

		view("$0.99").performClick();
		deliver("tix_40", "tok1");
		assertNotNull(view("Thank you! +40 tickets."));
		// The same token delivered twice pays once, so 15 + 40 = 55.
		deliver("tix_40", "tok1");
		EngineHarness.idle();
		assertEquals(55, saved().getInt("tix"));
		assertNotNull(view("You have 55 tickets and 5 powerballs"));

		assertNull(view("OWNED"));
		// bundle_tsr gives Tanks, DragRacing and RedPlanet, saved in that order, and the store
		// then shows OWNED.
		deliver("bundle_tsr", "tok2");
		EngineHarness.idle();
		assertEquals("[\"Tanks\",\"DragRacing\",\"RedPlanet\"]", saved().getJSONArray("owned").toString());
		assertNotNull(view("OWNED"));
	}

	/** A pending ticket pack that Play confirms later, outside a purchase flow, shows in the open store (issue 9). */
	@Test
	public void ticketPackConfirmedLaterShowsInTheOpenStore() throws Exception {
		start();
		play("openStore", "");
		assertNotNull(view("You have 15 tickets and 5 powerballs"));
		// tix_240 arrives outside a flow and still shows at once: 15 + 240 = 255.
		deliver("tix_240", "tok4");
		EngineHarness.idle();
		assertNotNull(view("You have 255 tickets and 5 powerballs"));
	}

	@Test
	public void interstitialAfterGameForOldNonPayerOnly() throws Exception {
		start();
		Field ads = EconomyAgent.class.getDeclaredField("ads");
		ads.setAccessible(true);
		AdsManager manager = (AdsManager) ads.get(economy);
		// Waits up to 10,000 ms for the interstitial read through the private ads field to load.
		assertTrue(EngineHarness.await(manager::interstitialReady, 10000));
		// An install older by eleven minutes, with no purchase, gets an interstitial after the
		// game, which saves lastInterstitialMs.
		economy.eco().state().firstOpenMs -= ELEVEN_MINUTES;
		finishGame(100);
		play("menu", ",\"shown\":true");
		long shown = saved().getLong("lastInterstitialMs");
		assertTrue(shown > 0);

		economy.eco().state().lastInterstitialMs -= ELEVEN_MINUTES;
		// After a table purchase the next game shows none, so the saved time stays at shown minus
		// eleven minutes.
		deliver("tbl_tanks", "tok3");
		finishGame(100);
		play("menu", ",\"shown\":true");
		assertEquals(shown - ELEVEN_MINUTES, saved().getLong("lastInterstitialMs"));
	}

	@Test
	public void adRetryBackoffDoublesFrom15sToTenMinutes() throws Exception {
		Method backoff = AdsManager.class.getDeclaredMethod("backoffMs", int.class);
		backoff.setAccessible(true);
		// The doubling runs 15,000 for 1 up to 480,000 for 6; for 7 it would be 960,000 but is
		// held at 600,000, as is 100.
		assertEquals(List.of(15_000L, 30_000L, 60_000L, 480_000L, 600_000L, 600_000L),
				List.of(backoff.invoke(null, 1), backoff.invoke(null, 2), backoff.invoke(null, 3),
						backoff.invoke(null, 6), backoff.invoke(null, 7), backoff.invoke(null, 100)));
	}

	@Test
	public void reviewAskedAfterThirdGameWithNewBestNotAgainAtOnce() throws Exception {
		start();
		// Scores 100 and 50 ask nothing; the third game's 200 is a new best and asks once, and 300
		// right after does not ask again.
		finishGame(100);
		finishGame(50);
		assertEquals(0, saved().getInt("reviewRequests"));
		finishGame(200);
		assertEquals(1, saved().getInt("reviewRequests"));
		finishGame(300);
		assertEquals(1, saved().getInt("reviewRequests"));
	}

	@Test
	public void ticketsSurviveRestartAndCorruptStateGivesFreshWallet() throws Exception {
		start();
		finishGame(100);
		harness.controller.pause().stop().destroy();
		harness.controller = null;
		// A new store on the same app reads the 16 tickets saved after one game, and onLaunch is
		// false for that existing state.
		Economy restarted = new EconomyStore(harness.app).economy();
		assertFalse(restarted.onLaunch());
		assertEquals(16, restarted.state().tix);

		// A "state" value that is not JSON gives a new wallet of 15 tickets and 5 powerballs, and
		// onLaunch is true.
		harness.app.getSharedPreferences("pb_economy", 0).edit().putString("state", "not json").commit();
		Economy fresh = new EconomyStore(harness.app).economy();
		assertTrue(fresh.onLaunch());
		assertEquals(15, fresh.state().tix);
		assertEquals(5, fresh.state().powerballs);
	}

	/** Starts the app and finds its economy agent and billing helper among the game server's agents. */
	private void start() throws Exception {
		harness.start();
		economy = EngineHarness.agent(EconomyAgent.class);
		billing = EngineHarness.agent(GoogleIAPAgent.class).helper();
	}

	private void play(String action, String fields) {
		harness.engine("{\"controller\":\"economy\",\"action\":\"" + action + "\"" + fields + "}");
	}

	private void finishGame(long score) {
		play("gameOver", ",\"table\":\"WildWest\",\"score\":" + score);
		// gameOver followed by gameOverScreen, on WildWest, is the full game these tests count.
		play("gameOverScreen", "");
	}

	/** Hands a purchase to the billing helper as Play does after a flow. */
	private void deliver(String product, String token) throws Exception {
		billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(new Purchase(
				"{\"productId\":\"" + Catalog.PREFIX + product + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1}", "")));
	}

	private JSONObject saved() throws Exception {
		// With no saved state getString gives null and building the JSONObject fails the test.
		return new JSONObject(harness.app.getSharedPreferences("pb_economy", 0).getString("state", null));
	}

	private TextView view(String text) {
		return find(harness.activity.getWindow().getDecorView(), text);
	}

	private static TextView find(View view, String text) {
		// Depth-first search for the first TextView whose whole text equals the given one; returns
		// null if none matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
