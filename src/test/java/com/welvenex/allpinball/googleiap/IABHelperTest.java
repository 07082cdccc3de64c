/*
 * Builds an IABHelper on the application, with a listener that grants tickets only for the token
 * "granted", and syncs it once at start. It then feeds the helper purchases, market item queries
 * and buy flows against the fake BillingClient. Each test may set that client's static product
 * list, query error and no-answer flag. deliver() hands over one purchase as Play would and
 * returns the engine's answers followed by the helper's GoogleIAPAgent log lines. Those log lines
 * show whether the purchase was consumed or acknowledged. All answers are parsed after the
 * 21-character "jniGameServerRespond " prefix.
 */
package com.welvenex.allpinball.googleiap;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.EngineHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the billing helper: granting, consuming and acknowledging purchases, the engine's JSON, one engine operation at a time. */
@RunWith(EngineHarness.Runner.class)
public class IABHelperTest {
	private static final String PREFIX = "com.welvenex.software.pinballhd.collection.";
	/**
	 * Appended to a purchase's JSON; state 1 is the bought state, while one check uses state 2 to
	 * show a purchase in another state is not granted.
	 */
	private static final String BOUGHT = ",\"purchaseState\":1";

	@Rule public EngineHarness harness = new EngineHarness();

	private IABHelper helper;

	/** A connected helper whose listener grants tickets for the token "granted" only. */
	@Before
	public void connect() {
		// Debug is on so the helper writes the acknowledge and consume lines that deliver()
		// collects.
		AllPinballApplication.mDebug = true;
		helper = new IABHelper(AllPinballApplication.sApp);
		helper.setPurchaseListener(new IABHelper.PurchaseListener() {
			@Override public void onTableProductOwned(Purchase purchase, String productId) {}
			@Override public boolean onTicketsPurchased(Purchase purchase, String productId) { return "granted".equals(purchase.getPurchaseToken()); }
			@Override public void onPurchasesSynced(boolean connected) {}
		});
		// The start-up sync is run and its engine lines are cleared, so each test sees only its
		// own answers.
		helper.restorePurchasesOnStartup();
		EngineHarness.idle();
		EngineHarness.clear();
	}

	@After
	public void reset() {
		AllPinballApplication.mDebug = false;
		helper.dispose();
		// These static store settings outlive the test, so each is put back to empty, no error and
		// answered.
		BillingClient.sStoreProducts.clear();
		BillingClient.sProductQueryError = null;
		BillingClient.sProductQueryUnanswered = false;
	}

	@Test
	public void purchasesGrantedConsumedAcknowledgedAndSentToTheEngine() throws Exception {
		// A ticket pack the listener grants is consumed ("consume: 0:") without an engine answer.
		// A refused token leaves nothing, and so does state 2 even with the granted token.
		assertEquals("consume: 0:\n", deliver("tix_40", "granted", BOUGHT));
		assertEquals("", deliver("tix_40", "refused", BOUGHT));
		assertEquals("", deliver("tix_40", "granted", ",\"purchaseState\":2"));

		// A table purchase goes to the engine as operation 8 under the short id tanks and is then
		// acknowledged. A purchase already marked acknowledged is not acknowledged again.
		String table = deliver("tbl_tanks", "t1", BOUGHT);
		assertTrue(table, table.startsWith("{\"operation\":8,\"result\":true,\"params\":[{\"productId\":\"" + PREFIX + "tanks\""));
		assertTrue(table, table.endsWith("\nacknowledge: 0:\n"));
		assertFalse(deliver("tbl_tanks", "t1", BOUGHT + ",\"acknowledged\":true").contains("acknowledge: "));

		// The old product extraball is sent and consumed; drag is reported as dragracing, with the
		// bought id kept as originalProductId.
		String old = deliver("extraball", "t2", BOUGHT);
		assertTrue(old, old.contains("\"productId\":\"" + PREFIX + "extraball\"") && old.endsWith("\nconsume: 0:\n"));
		String drag = deliver("drag", "t3", BOUGHT);
		assertTrue(drag, drag.contains("\"productId\":\"" + PREFIX + "dragracing\"") && drag.contains("\"originalProductId\":\"" + PREFIX + "drag\""));
	}

	@Test
	public void oneEngineOperationAtATimeWithEscapedErrors() throws Exception {
		BillingClient.sStoreProducts.add(new ProductDetails(PREFIX + "tix_40", "Starter Pack", "40 tickets",
				new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000L, "USD")));
		// A second market query while the first runs is refused at once. That is why the refusal
		// comes before the first query's result in the answers.
		helper.asyncQueryGetMarketItems(new ArrayList<>(List.of(PREFIX + "tix_40")));
		helper.asyncQueryGetMarketItems(new ArrayList<>(List.of(PREFIX + "tix_40")));
		EngineHarness.idle();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// During the buy flow another query is refused with "kOP_BuyMarketItem in progress". The
		// failed purchase update then ends the buy as operation 9.
		helper.launchPurchaseFlow(activity, PREFIX + "tix_40", true);
		helper.asyncQueryGetMarketItems(new ArrayList<>(List.of(PREFIX + "tix_40")));
		// The message holds a quote and a backslash; the error must reach the engine as
		// "6:a\"b\\c", code then message, escaped so the line still parses.
		helper.onPurchasesUpdated(new BillingResult(6, "a\"b\\c"), null);
		EngineHarness.idle();

		List<JSONObject> answers = new ArrayList<>();
		for (String line : EngineHarness.lines("jniGameServerRespond ")) answers.add(new JSONObject(line.substring(21)));
		// The expected order is: the second query's refusal, the first query's items, the refusal
		// during the buy, and the buy's failure.
		assertEquals(answers.toString(), 4, answers.size());
		assertEquals("kOP_GetMarketItems in progress", answers.get(0).getString("error"));
		JSONObject product = answers.get(1).getJSONArray("params").getJSONObject(0);
		// 990000 micros is $0.99 times one million, the price as given to the fake store.
		assertEquals(PREFIX + "tix_40 $0.99 990000", product.getString("productId") + " " + product.getString("price") + " " + product.getLong("price_amount_micros"));
		assertEquals("kOP_BuyMarketItem in progress", answers.get(2).getString("error"));
		assertEquals(9, answers.get(3).getInt("operation"));
		assertEquals("6:a\"b\\c", answers.get(3).getString("error"));
	}

	/** A buy whose price query goes unanswered or fails is answered as operation 9; market items failing so stay 8 (issue 9). */
	@Test
	public void failedPriceQueryAnswersTheRunningOperation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		BillingClient.sProductQueryUnanswered = true;
		helper.launchPurchaseFlow(activity, PREFIX + "tbl_redplanet", false);
		// With no answer from the store, the main looper's clock is moved on 12 s; within that
		// span the buy must be answered with "no answer from Google Play".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		BillingClient.sProductQueryUnanswered = false;
		// A query error is reported as its code, a colon and its message. For a buy that is
		// operation 9, and for market items the same error stays operation 8.
		BillingClient.sProductQueryError = new BillingResult(12, "network");
		helper.launchPurchaseFlow(activity, PREFIX + "tbl_redplanet", false);
		EngineHarness.idle();
		helper.asyncQueryGetMarketItems(new ArrayList<>(List.of(PREFIX + "tix_40")));
		EngineHarness.idle();

		List<String> answers = new ArrayList<>();
		for (String line : EngineHarness.lines("jniGameServerRespond ")) {
			JSONObject answer = new JSONObject(line.substring(21));
			answers.add(answer.getInt("operation") + " " + answer.getBoolean("result") + " " + answer.getString("error"));
		}
		assertEquals(List.of("9 false no answer from Google Play", "9 false 12:network", "8 false 12:network"), answers);
	}

	/** Hands one purchase to the helper as Play does after a flow; gives the engine's answers and the helper's acknowledge and consume lines. */
	private String deliver(String product, String token, String fields) throws Exception {
		// Logs and engine lines are cleared first so the returned text covers only this purchase.
		ShadowLog.clear();
		EngineHarness.clear();
		helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(new Purchase(
				"{\"productId\":\"" + PREFIX + product + "\",\"purchaseToken\":\"" + token + "\"" + fields + "}", "")));
		EngineHarness.idle();
		StringBuilder done = new StringBuilder();
		// Engine answers come first, each after its 21-character prefix, then the log lines, each
		// ended by a newline.
		for (String line : EngineHarness.lines("jniGameServerRespond ")) done.append(line.substring(21)).append('\n');
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleIAPAgent")) done.append(item.msg).append('\n');
		return done.toString();
	}
}
