package com.welvenex.software.pinballhd.collection.economy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.EngineHarness;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 11 to 13: rewarded videos for the wheel's bonus spin and the Table of the Day's extra try; the store's problem line and restore. */
@RunWith(EngineHarness.Runner.class)
public class OverlayFlowsTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@After
	public void clearStore() {
		BillingClient.sStoreProducts.clear();
		BillingClient.sOwnedPurchases.clear();
	}

	/** Jobs 11, 13: the free spin unlocks the bonus spin; its video grants it and the wheel pays it. */
	@Test
	public void wheelBonusSpinByRewardedVideoIsPaid() throws Exception {
		start();
		harness.economy("menu", "\"shown\":true");
		harness.click("NOT NOW");
		harness.click("PRIZE WHEEL: FREE SPIN");
		harness.click("FREE SPIN");
		String wallet = harness.view("You have").getText().toString();
		harness.click("BONUS FREE SPIN: WATCH A VIDEO");
		assertNotEquals(wallet, harness.view("You have").getText().toString());
		assertNotNull(harness.view("You won"));
		assertNull(harness.view("BONUS"));
	}

	/** Jobs 10, 13: with the day's tries spent, the HUD's video grants one more and the engine hears it before playing. */
	@Test
	public void tableOfTheDayExtraTryByRewardedVideoReachesTheEngine() throws Exception {
		start();
		harness.economy("hello", "");
		JSONObject tables = new JSONObject(heard("tables").get(0));
		String today = null;
		for (Catalog.Table table : Catalog.paidTables()) {
			if (tables.optString("label_" + table.name).startsWith("PLAY")) today = table.name;
		}
		for (int i = 0; i < 2; i++) {
			harness.economy("gameStart", "\"table\":\"" + today + "\"");
			harness.economy("gameOver", "\"table\":\"" + today + "\",\"score\":1");
		}
		harness.economy("menu", "\"shown\":true");
		EngineHarness.clear();
		harness.click("WATCH A VIDEO: +1 GAME");
		assertEquals(List.of("{\"economy\":\"select\",\"table\":\"" + today + "\"}"), heard("select"));
		assertEquals("PLAY\n<1>1 FREE LEFT", new JSONObject(heard("tables").get(0)).getString("label_" + today));
		assertTrue(harness.toasts.contains("One more free game on " + Catalog.table(today).title + "!"));
		assertNotNull(harness.view("PLAY " + Catalog.table(today).title.toUpperCase(Locale.US)));
	}

	/** Jobs 11, 12: with no prices the store shows its problem line; TRY AGAIN asks again; restore brings owned tables. */
	@Test
	public void storeProblemLineTryAgainAndRestorePurchases() throws Exception {
		start();
		harness.economy("openStore", "");
		assertNotNull(harness.view("The store can't reach Google Play right now."));
		assertNotNull(harness.view("Google Play: connected"));
		assertNotNull(harness.view("tries 1: #1 OK"));
		BillingClient.sStoreProducts.add(new ProductDetails(Catalog.PREFIX + "tix_40", "Starter Pack", "40 tickets",
				new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000L, "USD")));
		harness.click("TRY AGAIN");
		assertNull(harness.view("The store can't reach"));
		assertNotNull(harness.view("$0.99"));

		assertNull(harness.view("OWNED"));
		BillingClient.sOwnedPurchases.add(new Purchase("{\"productId\":\"" + Catalog.PREFIX
				+ "bundle_tsr\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}", ""));
		harness.click("RESTORE PURCHASES");
		assertNotNull(harness.view("OWNED"));
		assertEquals(List.of("Connecting to Google Play...", "Purchases restored."), harness.toasts);
	}

	/** Starts the app, notes the overlays' toasts, and waits for both rewarded videos to load. */
	private void start() throws Exception {
		harness.start();
		harness.noteToasts();
		EconomyAgent economy = EngineHarness.agent(EconomyAgent.class);
		assertTrue(EngineHarness.await(() -> economy.videoReady(AdsManager.REWARD_WHEEL)
				&& economy.videoReady(AdsManager.REWARD_TOD), 10000));
		harness.toasts.clear();
		EngineHarness.clear();
	}

	/** What the economy told the engine with the given action. */
	private static List<String> heard(String action) {
		List<String> found = EngineHarness.lines("jniGameServerRespond {\"economy\":\"" + action + "\"");
		found.replaceAll(line -> line.substring("jniGameServerRespond ".length()));
		return found;
	}
}
