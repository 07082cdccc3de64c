/*
 * Seeds the fake BillingClient with an owned table purchase and starts the app. It then checks
 * that the engine's first operation answer carries that purchase. Next it asks the game server for
 * market items and for a buy, and reads the answers the engine received. answers() strips the
 * "jniGameServerRespond " prefix so each answer parses as JSON.
 */
package com.welvenex.allpinball.googleiap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.EngineHarness;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the engine's store operations, market items (8) and buying (9), and the purchases restored at start. */
@RunWith(EngineHarness.Runner.class)
public class EngineStoreTest {
	private static final String PREFIX = "com.welvenex.software.pinballhd.collection.";

	@Rule public EngineHarness harness = new EngineHarness();

	@After
	public void clearStore() {
		// sOwnedPurchases is static and would leak into the next test, so it is emptied after each
		// one.
		BillingClient.sOwnedPurchases.clear();
	}

	@Test
	public void marketItemsBuyingAndRestoredPurchases() throws Exception {
		// A bought tbl_tanks purchase is waiting in the store before start, so the purchases
		// restored at launch include it.
		BillingClient.sOwnedPurchases.add(new Purchase("{\"productId\":\"" + PREFIX + "tbl_tanks\",\"purchaseToken\":\"tok1\",\"orderId\":\"GPA.1\",\"purchaseState\":1}", ""));
		harness.start();
		// The engine hears the short name tanks under the prefix, not tbl_tanks.
		String tanks = "\"productId\":\"" + PREFIX + "tanks\"";
		assertTrue(answers().get(0).contains(tanks));

		// clear drops the start-up lines so only the answers to the calls below are counted.
		EngineHarness.clear();
		// Two short ids are asked for but the answer holds a single item, the owned table under
		// the id tanks.
		AllPinballGameServer.getMarketItems(new String[] {"tbl_tanks", "tix_40"});
		EngineHarness.idle();
		List<String> answers = answers();
		assertEquals(answers.toString(), 1, answers.size());
		JSONObject items = new JSONObject(answers.get(0));
		assertEquals(8, items.getInt("operation"));
		assertTrue(items.getBoolean("result"));
		assertEquals(1, items.getJSONArray("params").length());
		assertTrue(answers.get(0), answers.get(0).contains(tanks));

		EngineHarness.clear();
		// tix_999 is not in the store, so the buy is answered as operation 9 with result false and
		// "Product not found".
		AllPinballGameServer.buyMarketItem("tix_999", false);
		EngineHarness.idle();
		assertEquals(List.of("{\"operation\":9, \"result\":false, \"error\":\"Product not found\"}"), answers());
	}

	/** The engine's game-server answers received, without the call's name. */
	private static List<String> answers() {
		// "jniGameServerRespond " is 21 characters long, so substring(21) leaves only the JSON
		// answer.
		return EngineHarness.lines("jniGameServerRespond {\"operation\"").stream().map(line -> line.substring(21)).toList();
	}
}
