/*
 * Plays economy messages from the engine through the harness and checks both sides of the agent.
 * One side is the JSON lines it sends back to the engine (tables, powerball, trialMenu, pause,
 * resume); the other is the overlay views and toasts it shows on the activity. heard() reads the
 * lines for one action and then clears all engine lines, so each call sees only what came after
 * the previous call. toasts() likewise drains what was noted since the last call. A new wallet
 * holds 15 tickets and 5 powerballs, and the counts in the checks start from there.
 */
package com.welvenex.software.pinballhd.collection.economy;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.EngineHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10 and 11: the engine's economy messages and the overlays; issue 6: the tables push and the powerball state. */
@RunWith(EngineHarness.Runner.class)
public class EconomyAgentTest {
	/**
	 * The engine is told a powerball is active with on 1, and that it has ended with on 0.
	 */
	private static final String POWERBALL_ON = "{\"economy\":\"powerball\",\"on\":1}";
	private static final String POWERBALL_OFF = "{\"economy\":\"powerball\",\"on\":0}";

	@Rule public EngineHarness harness = new EngineHarness();

	/** Job 10: hello with old purchases, a game on the table of the day with a powerball, its tickets and challenge. */
	@Test
	public void gameOnTableOfTheDayEarnsTicketsAndChallenge() throws Exception {
		start();
		// Owning the old snow product makes Snow appear in the free tables the engine is told
		// about.
		harness.economy("hello", "\"owned\":[\"snow\"]");
		JSONObject tables = tables(heard("tables"));
		assertTrue(tables.toString(), tables.getString("free").contains("Snow"));
		// The table of the day is the paid table whose label starts with PLAY; it begins with 2
		// free games.
		String today = todayTable(tables);
		assertEquals("PLAY\n<1>2 FREE LEFT", tables.getString("label_" + today));

		harness.economy("gameStart", "\"table\":\"" + today + "\"");
		harness.economy("ballReady", "\"ballsLeft\":3");
		// The button shows the 5 powerballs left; clicking it uses one and tells the engine.
		harness.click("USE POWERBALL (5)");
		assertEquals(List.of(POWERBALL_ON), heard("powerball"));
		harness.economy("playing", "\"on\":true");
		assertNotNull(harness.view("2X POWERBALL"));

		// Losing a ball after 45 s pays 1 ticket and ends the powerball, removing its badge.
		harness.economy("ballLost", "\"duration\":45");
		assertEquals(List.of("+1 TIX"), toasts());
		assertNull(harness.view("2X POWERBALL"));
		assertEquals(List.of(POWERBALL_OFF), heard("powerball"));

		harness.economy("gameOver", "\"table\":\"" + today + "\",\"score\":800000");
		// 800,000 points completes the table's first challenge. The menu later shows 27 = 15 + 1 +
		// 11 tickets and 4 = 5 - 1 powerballs, and the table's free games drop to 1.
		assertEquals(List.of("Challenge complete! " + Challenges.title(today, 0) + "  +10 TIX", "+11 TIX"), toasts());
		assertEquals("PLAY\n<1>1 FREE LEFT", tables(heard("tables")).getString("label_" + today));

		harness.economy("menu", "\"shown\":true");
		assertNotNull(harness.view("27 TIX"));
		assertNotNull(harness.view("4 PB"));
	}

	/** Job 10: trial over window, its MENU, the locked table hint, text that is not JSON; job 11: Back closes the newest dialog. */
	@Test
	public void trialWindowBackLockedHintAndMalformedMessage() {
		start();
		harness.economy("trialOver", "\"table\":\"Tanks\"");
		// PURCHASE opens the store over the trial window. Back then closes only the store, and
		// trialMenu is sent only when MENU is pressed.
		harness.click("PURCHASE");
		assertNotNull(harness.view("TABLE STORE"));
		harness.activity.onBackPressed();
		EngineHarness.idle();
		assertNull(harness.view("TABLE STORE"));
		assertNotNull(harness.view("TIMED TRIAL OVER"));
		assertTrue(heard("trialMenu").isEmpty());
		harness.click("MENU");
		assertNull(harness.view("TIMED TRIAL OVER"));
		assertEquals(List.of("{\"economy\":\"trialMenu\"}"), heard("trialMenu"));

		harness.economy("lockedTap", "\"table\":\"Zombie\"");
		// No game has been played in this test, so the unlock count is 0 of 10.
		assertEquals(List.of("Play 10 games on any table to unlock Zombie: 0/10."), toasts());

		AllPinballApplication.mDebug = true;
		// Text that is not JSON sends the engine nothing and is logged as an unknown operation 0.
		// The finally turns debug off again even if the call throws.
		try {
			harness.engine("economy gameOver");
		} finally {
			AllPinballApplication.mDebug = false;
		}
		assertTrue(EngineHarness.lines().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("GPLog").stream().anyMatch(log -> log.msg.equals("Unknown or unprocessed Operation 0")));
	}

	/** Job 11: the HUD's wallet, powerballs bought with tickets in the store, a free spin on the prize wheel. */
	@Test
	public void storeSellsPowerballsAndWheelPaysFreeSpin() {
		start();
		harness.economy("menu", "\"shown\":true");
		assertNotNull(harness.view("15 TIX"));
		assertNotNull(harness.view("5 PB"));
		harness.click("NOT NOW");

		harness.economy("openStore", "");
		assertNotNull(harness.view("You have 15 tickets and 5 powerballs"));
		// One powerball costs 5 tickets, so 15 and 5 become 10 and 6, and the HUD follows.
		harness.click("5 TIX");
		assertEquals(List.of("+1 powerball"), toasts());
		assertNotNull(harness.view("You have 10 tickets and 6 powerballs"));
		assertNotNull(harness.view("10 TIX"));
		harness.click("X");

		harness.click("PRIZE WHEEL: FREE SPIN");
		harness.click("FREE SPIN");
		Matcher won = Pattern.compile("You won (\\d+) (t|p)").matcher(harness.view("You won").getText());
		assertTrue(won.find());
		int prize = Integer.parseInt(won.group(1));
		boolean tickets = won.group(2).equals("t");
		// The prize goes either to the 10 tickets or to the 6 powerballs; the spin then waits
		// under 8 hours before the next free one.
		assertNotNull(harness.view("You have " + (tickets ? 10 + prize : 10) + " tickets and " + (tickets ? 6 : 6 + prize) + " powerballs"));
		assertNotNull(harness.view("FREE SPIN IN 7:59:"));
	}

	/** Issue 6: the engine hears `tables` only on a change or on hello; its powerball state follows use, ball loss and game over. */
	@Test
	public void tablesPushOnChangeAndPowerballStateFollowsTheBall() throws Exception {
		start();
		harness.economy("hello", "");
		List<String> pushed = heard("tables");
		// hello pushes tables once, the menu pushes nothing, and starting a game on the table of
		// the day pushes again.
		assertEquals(1, pushed.size());
		harness.economy("menu", "\"shown\":true");
		assertTrue(heard("tables").isEmpty());
		harness.economy("gameStart", "\"table\":\"" + todayTable(tables(pushed)) + "\"");
		assertEquals(1, heard("tables").size());

		// Uses all 5 powerballs, the button count falling from 5 to 1, with a ball lost after each
		// but the last. That gives five ON messages and four OFF, and the last powerball stays on
		// until gameOver sends OFF.
		for (int left = 5; left > 0; left--) {
			harness.economy("ballReady", "\"ballsLeft\":3");
			harness.click("USE POWERBALL (" + left + ")");
			if (left > 1) harness.economy("ballLost", "\"duration\":" + left);
		}
		assertEquals(List.of(POWERBALL_ON, POWERBALL_OFF, POWERBALL_ON, POWERBALL_OFF, POWERBALL_ON, POWERBALL_OFF,
				POWERBALL_ON, POWERBALL_OFF, POWERBALL_ON), heard("powerball"));
		harness.economy("gameOver", "\"score\":1");
		assertEquals(List.of(POWERBALL_OFF), heard("powerball"));

		harness.economy("gameStart", "\"table\":\"Arcade\"");
		harness.economy("ballLost", "\"duration\":1");
		harness.economy("ballReady", "\"ballsLeft\":1");
		// With no powerballs left, the last-ball button sends no powerball message but pauses the
		// engine once. Back resumes it and leaves the button on screen.
		harness.click("LAST BALL!\nGET POWERBALLS");
		assertTrue(EngineHarness.lines("jniGameServerRespond {\"economy\":\"powerball\"").isEmpty());
		assertEquals(1, heard("pause").size());
		harness.activity.onBackPressed();
		EngineHarness.idle();
		assertEquals(1, heard("resume").size());
		assertNotNull(harness.view("LAST BALL!\nGET POWERBALLS"));
	}

	/** Job 11: a new activity that resumed before the old one is destroyed keeps its overlays. */
	@Test
	public void olderActivityDestroyedLaterLeavesTheNewOverlays() {
		start();
		harness.controller.pause();
		// A second activity is set up while the first is only paused. Destroying the first
		// afterwards must leave the overlays on the second, checked through its 15 TIX HUD.
		ActivityController<AllPinballActivity> newer = Robolectric.buildActivity(AllPinballActivity.class).setup();
		EngineHarness.idle();
		harness.controller.stop().destroy();
		// The harness is pointed at the new activity so later views are searched there.
		harness.controller = newer;
		harness.activity = newer.get();
		harness.economy("menu", "\"shown\":true");
		assertNotNull(harness.view("15 TIX"));
	}

	/** Starts the app and notes the toasts the overlays add. */
	private void start() {
		harness.start();
		harness.noteToasts();
		// Lines sent during start are dropped so heard() only sees what each test causes.
		EngineHarness.clear();
	}

	/** The toasts shown since the last call. */
	private List<String> toasts() {
		List<String> shown = new ArrayList<>(harness.toasts);
		harness.toasts.clear();
		return shown;
	}

	/** What the economy told the engine with the given action; all engine lines are then forgotten. */
	private static List<String> heard(String action) {
		List<String> found = EngineHarness.lines("jniGameServerRespond {\"economy\":\"" + action + "\"");
		// Drops the "jniGameServerRespond " prefix so the lines compare directly with JSON
		// strings.
		found.replaceAll(line -> line.substring("jniGameServerRespond ".length()));
		EngineHarness.clear();
		return found;
	}

	private static JSONObject tables(List<String> pushed) throws Exception {
		// The last tables line pushed is the current state.
		return new JSONObject(pushed.get(pushed.size() - 1));
	}

	private static String todayTable(JSONObject tables) {
		// Scans paid tables in catalog order and returns the first one labelled PLAY; if none is,
		// the test fails with the message shown.
		for (Catalog.Table table : Catalog.paidTables()) {
			if (tables.optString("label_" + table.name).startsWith("PLAY")) return table.name;
		}
		throw new AssertionError("no table of the day in " + tables);
	}
}
