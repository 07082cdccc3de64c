package com.welvenex.software.pinballhd.collection.economy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.EngineHarness;
import com.welvenex.software.pinballhd.collection.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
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

	private final List<String> toasts = new ArrayList<>();

	@After
	public void clearStore() {
		BillingClient.sStoreProducts.clear();
		BillingClient.sOwnedPurchases.clear();
	}

	/** Jobs 11, 13: the free spin unlocks the bonus spin; its video grants it and the wheel pays it. */
	@Test
	public void wheelBonusSpinByRewardedVideoIsPaid() throws Exception {
		start();
		send("menu", "\"shown\":true");
		click("NOT NOW");
		click("PRIZE WHEEL: FREE SPIN");
		click("FREE SPIN");
		String wallet = view("You have").getText().toString();
		click("BONUS FREE SPIN: WATCH A VIDEO");
		assertNotEquals(wallet, view("You have").getText().toString());
		assertNotNull(view("You won"));
		assertNull(view("BONUS"));
	}

	/** Jobs 10, 13: with the day's tries spent, the HUD's video grants one more and the engine hears it before playing. */
	@Test
	public void tableOfTheDayExtraTryByRewardedVideoReachesTheEngine() throws Exception {
		start();
		send("hello", "");
		JSONObject tables = new JSONObject(heard("tables").get(0));
		String today = null;
		for (Catalog.Table table : Catalog.paidTables()) {
			if (tables.optString("label_" + table.name).startsWith("PLAY")) today = table.name;
		}
		for (int i = 0; i < 2; i++) {
			send("gameStart", "\"table\":\"" + today + "\"");
			send("gameOver", "\"table\":\"" + today + "\",\"score\":1");
		}
		send("menu", "\"shown\":true");
		EngineHarness.clear();
		click("WATCH A VIDEO: +1 GAME");
		assertEquals(List.of("{\"economy\":\"select\",\"table\":\"" + today + "\"}"), heard("select"));
		assertEquals("PLAY\n<1>1 FREE LEFT", new JSONObject(heard("tables").get(0)).getString("label_" + today));
		assertTrue(toasts.contains("One more free game on " + Catalog.table(today).title + "!"));
		assertNotNull(view("PLAY " + Catalog.table(today).title.toUpperCase(Locale.US)));
	}

	/** Jobs 11, 12: with no prices the store shows its problem line; TRY AGAIN asks again; restore brings owned tables. */
	@Test
	public void storeProblemLineTryAgainAndRestorePurchases() throws Exception {
		start();
		send("openStore", "");
		assertNotNull(view("The store can't reach Google Play right now."));
		assertNotNull(view("Google Play: connected"));
		assertNotNull(view("tries 1: #1 OK"));
		BillingClient.sStoreProducts.add(new ProductDetails(Catalog.PREFIX + "tix_40", "Starter Pack", "40 tickets",
				new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000L, "USD")));
		click("TRY AGAIN");
		assertNull(view("The store can't reach"));
		assertNotNull(view("$0.99"));

		assertNull(view("OWNED"));
		BillingClient.sOwnedPurchases.add(new Purchase("{\"productId\":\"" + Catalog.PREFIX
				+ "bundle_tsr\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}", ""));
		click("RESTORE PURCHASES");
		assertNotNull(view("OWNED"));
		assertEquals(List.of("Connecting to Google Play...", "Purchases restored."), toasts);
	}

	/** Starts the app, notes the overlays' toasts, and waits for both rewarded videos to load. */
	private void start() throws Exception {
		harness.start();
		ViewGroup main = harness.activity.findViewById(R.id.MainLayout);
		((ViewGroup) main.getChildAt(main.getChildCount() - 1)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof TextView) toasts.add(((TextView) child).getText().toString());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		Field agents = AllPinballGameServer.class.getDeclaredField("mAgents");
		agents.setAccessible(true);
		for (Object agent : (List<?>) agents.get(AllPinballGameServer.mGameServer)) {
			if (agent instanceof EconomyAgent) {
				EconomyAgent economy = (EconomyAgent) agent;
				assertTrue(EngineHarness.await(() -> economy.videoReady(AdsManager.REWARD_WHEEL)
						&& economy.videoReady(AdsManager.REWARD_TOD), 10000));
			}
		}
		toasts.clear();
		EngineHarness.clear();
	}

	private void send(String action, String fields) {
		harness.engine("{\"controller\":\"economy\",\"action\":\"" + action + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
	}

	/** What the economy told the engine with the given action. */
	private static List<String> heard(String action) {
		List<String> found = EngineHarness.lines("jniGameServerRespond {\"economy\":\"" + action + "\"");
		found.replaceAll(line -> line.substring("jniGameServerRespond ".length()));
		return found;
	}

	private void click(String text) {
		TextView button = view(text);
		assertNotNull(text, button);
		button.performClick();
		EngineHarness.idle();
	}

	/** The first shown text on the overlays that starts with the given text, or null. */
	private TextView view(String text) {
		return find(harness.activity.findViewById(R.id.MainLayout), text);
	}

	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
