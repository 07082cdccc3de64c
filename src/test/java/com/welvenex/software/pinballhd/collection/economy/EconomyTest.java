/*
 * Drives Economy against one EconomyState, using the field now as the clock, whole DAY-long spans
 * as days, and a Random that answers with queued scripted rolls before falling back to its seed.
 * The tests change state fields and move now directly to sit one millisecond on either side of
 * each threshold. JUnit builds a new instance for every test, so the clock, state and roll queue
 * start fresh each time.
 */
package com.welvenex.software.pinballhd.collection.economy;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

import org.junit.Test;

import static com.welvenex.software.pinballhd.collection.economy.Economy.SpinKind.BANKED;
import static com.welvenex.software.pinballhd.collection.economy.Economy.SpinKind.BONUS;
import static com.welvenex.software.pinballhd.collection.economy.Economy.SpinKind.FREE;
import static com.welvenex.software.pinballhd.collection.economy.Economy.SpinKind.PAID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 6: the economy's rules, with a fixed clock, UTC days and scripted wheel rolls. */
public class EconomyTest {
	/**
	 * All times are in milliseconds, matching the clock supplier.
	 */
	private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	/** Day 10 at 01:00: the Table of the Day is the unowned paid table (10 * 7 + 3) % 10 = 3, Fourth. */
	private long now = 10 * DAY + HOUR;
	/**
	 * Rolls queued here come out in order and ignore the bound passed in, so a test can force a
	 * wheel segment.
	 */
	private final Deque<Integer> rolls = new ArrayDeque<>();
	private final EconomyState state = new EconomyState();
	private final Economy economy = new Economy(state, () -> now, new Economy.Days() {
		// floorDiv rounds down, so every time within one DAY span shares an index and a key.
		@Override public String key(long time) { return "day" + index(time); }
		@Override public long index(long time) { return Math.floorDiv(time, DAY); }
	}, new Random(6) {
		// The fixed seed makes any roll that isn't scripted repeat from run to run.
		@Override public int nextInt(int bound) { return rolls.isEmpty() ? super.nextInt(bound) : rolls.poll(); }
	});

	private Economy.Status status(String table) { return economy.status(table); }

	/**
	 * Marks every paid table owned by name, which leaves no table for the Table of the Day.
	 */
	private void ownAllPaidTables() {
		for (Catalog.Table table : Catalog.paidTables()) state.owned.add(table.name);
	}

	@Test
	public void firstLaunchGrantsTheWalletOnceAndAClockSetBackPullsStampsIn() {
		// Only the first launch returns true and grants the wallet of 15 tickets and 5 powerballs.
		assertTrue(economy.onLaunch());
		assertFalse(economy.onLaunch());
		assertEquals(15, state.tix);
		assertEquals(5, state.powerballs);
		assertEquals(now, state.firstOpenMs);

		// The stamps are put an hour ahead, then the clock goes back two hours, from 10 days plus
		// 1 hour to 10 days minus 1 hour. The launch must pull each later stamp back to now
		// without granting the wallet again.
		state.lastFreeSpinMs = state.lastInterstitialMs = state.lastReviewMs = now + HOUR;
		now -= 2 * HOUR;
		assertFalse(economy.onLaunch());
		assertEquals(15, state.tix);
		for (long stamp : new long[] {state.firstOpenMs, state.lastFreeSpinMs, state.lastInterstitialMs, state.lastReviewMs})
			assertEquals(now, stamp);
	}

	@Test
	public void timeGamesAndTicketUnlocksOpenAtTheirThresholdsAndStay() {
		// No launch recorded yet: the time unlock never opens from a first open of 0.
		assertFalse(economy.refreshEarnedUnlocks());
		economy.onLaunch();
		state.gamesFinished = 9;
		state.tableTixLifetime = 99;
		// Each value is one short of its threshold: 4 hours since first open, 10 finished games
		// and 100 lifetime tickets.
		now += 4 * HOUR - 1;
		assertFalse(economy.refreshEarnedUnlocks());
		for (String table : new String[] {"Snow", "Zombie", "Fantasy"}) {
			assertEquals(table, Economy.Status.LOCKED_PROGRESS, status(table));
			assertFalse(table, economy.playable(table));
		}
		// At exactly 4 hours, 10 games and 100 tickets, all three tables open, and true reports
		// that something new opened.
		now++;
		state.gamesFinished = 10;
		state.tableTixLifetime = 100;
		assertTrue(economy.refreshEarnedUnlocks());

		// With the counters zeroed and the clock a day earlier, the earned tables stay free. False
		// here means nothing new opened.
		state.gamesFinished = 0;
		state.tableTixLifetime = 0;
		now -= DAY;
		assertFalse(economy.refreshEarnedUnlocks());
		for (String table : new String[] {"Snow", "Zombie", "Fantasy"}) assertEquals(table, Economy.Status.FREE, status(table));
	}

	@Test
	public void statusPutsOwnedBeforeFreeTableOfTheDayAndLocked() {
		economy.onLaunch();
		// Today's table is read after launch, so it is the day's pick worked out from the clock.
		String today = economy.todayTable();
		assertEquals(Economy.Status.FREE, status("Arcade"));
		assertEquals(Economy.Status.TOD, status(today));
		assertTrue(economy.playable(today));
		assertEquals(Economy.Status.LOCKED_TRIAL, status("Tanks"));
		// An unknown name shows as locked yet can't be played.
		assertEquals(Economy.Status.LOCKED_TRIAL, status("NoSuchTable"));
		assertFalse(economy.playable("NoSuchTable"));

		// Ownership outranks both FREE and TOD. Once the day's table is owned, todayTable gives an
		// empty name instead of picking another table.
		state.owned.addAll(Arrays.asList("Arcade", "Snow", "Tanks", today));
		for (String table : state.owned) assertEquals(table, Economy.Status.OWNED, status(table));
		assertEquals("", economy.todayTable());
	}

	@Test
	public void tableOfTheDayWalksUnownedPaidTablesAndRollsOverAtMidnight() {
		economy.onLaunch();
		assertEquals("Fourth", economy.todayTable());
		// Owning TheDeep leaves 9 unowned paid tables for the next day's walk.
		state.owned.add("TheDeep");
		state.todTriesUsed = 2;
		state.todBonusGranted = true;
		state.todActiveTable = "Fourth";
		now = 11 * DAY;
		// (11 * 7 + 3) % 9 unowned = 8: Halloween.
		assertEquals("Halloween", economy.todayTable());
		// The new day resets the tries to 2 and clears the bonus grant and the active run.
		assertEquals(2, economy.todTriesLeft());
		assertFalse(state.todBonusGranted);
		assertEquals("", state.todActiveTable);

		// Buying the day's table empties todayTable, but todTable still holds it, so no other
		// table is picked until the day changes.
		state.owned.add("Halloween");
		assertEquals("", economy.todayTable());
		assertEquals("Halloween", state.todTable);
		// With every paid table owned, the next day has nothing to pick, so todTable is cleared
		// and no bonus try is offered.
		ownAllPaidTables();
		now += DAY;
		assertEquals("", economy.todayTable());
		assertEquals("", state.todTable);
		assertFalse(economy.todBonusAvailable());
	}

	@Test
	public void tableOfTheDayTriesBonusTryAndActiveRun() {
		economy.onLaunch();
		String today = economy.todayTable();
		economy.onGameStart(today, true);
		// The start with true leaves both tries in place, as the label shows.
		assertEquals("PLAY\n<1>2 FREE LEFT", economy.todLabel(today));
		economy.onGameStart(today, false);
		economy.onGameOver(today, 0, 0, false);
		economy.onGameStart(today, false);
		// The two later starts spend both tries. The third run is still active, so the table stays
		// TOD, but it shows no label and no bonus try.
		assertEquals(0, economy.todTriesLeft());
		assertEquals(Economy.Status.TOD, status(today));
		assertNull(economy.todLabel(today));
		assertFalse(economy.todBonusAvailable());

		// Starting another table ends the active run. The day's table locks, and the one bonus try
		// becomes available.
		economy.onGameStart("Arcade", false);
		assertEquals(Economy.Status.LOCKED_TRIAL, status(today));
		assertTrue(economy.todBonusAvailable());
		// The granted try gives one free game and can't be offered again that day.
		economy.grantTodBonusTry();
		assertFalse(economy.todBonusAvailable());
		assertEquals("PLAY\n<1>1 FREE LEFT", economy.todLabel(today));
		economy.onGameStart(today, false);
		economy.onGameOver(today, 0, 0, false);
		// Game over ends the run. With no tries left, the table locks and stays locked even when
		// started again.
		assertEquals(Economy.Status.LOCKED_TRIAL, status(today));
		assertFalse(economy.todBonusAvailable());
		economy.onGameStart(today, false);
		assertEquals(Economy.Status.LOCKED_TRIAL, status(today));
	}

	@Test
	public void ballsAndGamesEarnTicketsBestScoresChallengesOnceAndBankedSpinsWithCarry() {
		// Each lost ball pays by how long it lasted: under 30 seconds 0, from 30 seconds 1, and at
		// 90 seconds 2. Every ticket also goes into the lifetime total and spin progress.
		double[] seconds = {29.9, 30, 89.9, 90};
		int[] tickets = {0, 1, 1, 2};
		for (int i = 0; i < seconds.length; i++) assertEquals(tickets[i], economy.onBallLost(seconds[i]));
		assertEquals(4, state.tix);
		assertEquals(4, state.tableTixLifetime);
		assertEquals(4, state.spinProgress);

		state.spinProgress = 15;
		// 21 tickets are the game's 1 plus 20 for the two challenges first met. The game's point
		// takes spin progress from 15 to 16 and banks a spin while keeping the progress. The first
		// stored score doesn't count as a new best.
		Economy.GameOverResult first = economy.onGameOver("Arcade", 600_000, 0, false);
		assertEquals(21, first.tix);
		assertEquals(Arrays.asList("Good game: score 150,000", "Great game: score 500,000"), first.challenges);
		assertFalse(first.newBest);
		assertTrue(first.bankedSpin);
		assertEquals(1, state.bankedSpins);
		assertEquals(16, state.spinProgress);
		// The same challenges aren't paid twice, and a higher score is a new best.
		Economy.GameOverResult second = economy.onGameOver("Arcade", 700_000, 0, false);
		assertEquals(1, second.tix);
		assertTrue(second.challenges.isEmpty());
		assertTrue(second.newBest);
		assertFalse(second.bankedSpin);
		// The engine's own record is higher: no new best, but the stored score is beaten.
		assertFalse(economy.onGameOver("Arcade", 750_000, 800_000, false).newBest);
		assertEquals(750_000L, (long) state.bestScores.get("Arcade"));

		// A game passed with true pays its ticket but no challenge, best or stored score. It still
		// counts as the tenth finished game, which frees Zombie.
		state.gamesFinished = 9;
		Economy.GameOverResult qa = economy.onGameOver("Arcade", 5_000_000, 0, true);
		assertEquals(1, qa.tix);
		assertTrue(qa.challenges.isEmpty());
		assertFalse(qa.newBest);
		assertEquals(750_000L, (long) state.bestScores.get("Arcade"));
		assertEquals(Economy.Status.FREE, status("Zombie"));
		// A higher score meets one more challenge once. Repeating it pays only the game's ticket.
		assertEquals(1, economy.onGameOver("Arcade", 1_300_000, 0, false).challenges.size());
		assertEquals(1, economy.onGameOver("Arcade", 1_300_000, 0, false).tix);
	}

	@Test
	public void powerballOffersCostTicketsAndStoredBallsAreSpent() {
		// Offer 1 costs 20 of the 24 tickets and gives 5 powerballs, and 4 tickets are too few for
		// offer 0. Indexes outside the offer array are refused.
		state.tix = 24;
		assertFalse(economy.buyPowerballs(-1));
		assertFalse(economy.buyPowerballs(Catalog.POWERBALL_OFFERS.length));
		assertTrue(economy.buyPowerballs(1));
		assertEquals(4, state.tix);
		assertEquals(5, state.powerballs);
		assertFalse(economy.buyPowerballs(0));
		// Each use spends one stored ball, and use fails at zero.
		for (int i = 0; i < 5; i++) assertTrue(economy.usePowerball());
		assertFalse(economy.usePowerball());
		assertEquals(0, state.powerballs);
	}

	@Test
	public void eachSpinKindIsPaidForOnceAndTheFreeSpinWaitsEightHours() {
		// With no free spin recorded, the first one is ready at once. It also readies a single
		// bonus spin.
		assertTrue(economy.freeSpinReady());
		assertNotNull(economy.spin(FREE));
		assertNull(economy.spin(FREE));
		now += 8 * HOUR - 1;
		// One millisecond before the 8 hours are up, 1 ms remains.
		assertEquals(1, economy.freeSpinRemainingMs());
		assertNotNull(economy.spin(BONUS));
		assertNull(economy.spin(BONUS));
		// A banked spin needs a stored one and spends it.
		assertNull(economy.spin(BANKED));
		state.bankedSpins = 1;
		assertNotNull(economy.spin(BANKED));
		assertEquals(0, state.bankedSpins);
		state.tix = 9;
		// A paid spin at 9 tickets is refused without any charge. At 10 it costs 10, and the
		// scripted roll 0 lands on a segment paying 5, so 10 - 10 + 5 = 5.
		assertNull(economy.spin(PAID));
		assertEquals(9, state.tix);
		state.tix = 10;
		rolls.add(0);
		assertNotNull(economy.spin(PAID));
		assertEquals(5, state.tix);
		// At exactly 8 hours the free spin is ready again, and it readies the bonus spin again.
		now++;
		assertNotNull(economy.spin(FREE));
		assertTrue(economy.canSpin(BONUS));
	}

	@Test
	public void wheelRollsLandOnTheirWeightedSegmentsAndPayTheWallet() {
		// Segment s covers rolls firstRoll[s] to firstRoll[s + 1] - 1, out of 100. For example,
		// segment 0 is 0 to 31 and segment 7 is only 99. Each segment is rolled at its lowest and
		// highest value.
		int[] firstRoll = {0, 32, 50, 74, 82, 93, 95, 99, 100};
		state.tix = 1000;
		for (int segment = 0; segment < 8; segment++) {
			rolls.add(firstRoll[segment]);
			rolls.add(firstRoll[segment + 1] - 1);
			assertEquals(segment, economy.spin(PAID).segment);
			assertEquals(segment, economy.spin(PAID).segment);
		}
		// 16 paid spins (160), twice 5 + 10 + 15 + 25 + 100 tickets and twice 1 + 2 + 5 powerballs.
		assertEquals(1150, state.tix);
		// The three powerball segments paid twice give 2 × (1 + 2 + 5) = 16. The tickets come to
		// 1000 - 160 + 2 × 155 = 1150.
		assertEquals(16, state.powerballs);
	}

	@Test
	public void launchOfferRunsFourHoursUnlessThePromoOrEveryPaidTableIsBought() {
		economy.onLaunch();
		// The offer runs 4 hours from first open, so 1 ms remains here.
		now += 4 * HOUR - 1;
		assertTrue(economy.offerActive());
		assertEquals(1, economy.offerRemainingMs());
		state.promoBought = true;
		assertFalse(economy.offerActive());
		state.promoBought = false;
		ownAllPaidTables();
		assertFalse(economy.offerActive());
		state.owned.clear();
		// At exactly 4 hours the offer has ended, even with nothing bought.
		now++;
		assertFalse(economy.offerActive());
	}

	@Test
	public void purchaseTokensGrantOnceAndTheOldestDropOutPastTheCap() {
		// Null and empty tokens are never recorded.
		assertFalse(economy.markTokenIfNew(null));
		assertFalse(economy.markTokenIfNew(""));
		assertTrue(economy.markTokenIfNew("token0"));
		assertFalse(economy.markTokenIfNew("token0"));
		// After MAX_TOKENS + 1 distinct tokens, the list stays at the cap by dropping the oldest,
		// token0.
		for (int i = 1; i <= EconomyState.MAX_TOKENS; i++) assertTrue(economy.markTokenIfNew("token" + i));
		assertEquals(EconomyState.MAX_TOKENS, state.grantedTokens.size());
		assertFalse(economy.tokenGranted("token0"));
		assertTrue(economy.tokenGranted("token1"));
		// A dropped token counts as new again and pushes out the next oldest, token1.
		assertTrue(economy.markTokenIfNew("token0"));
		assertFalse(economy.tokenGranted("token1"));
	}

	@Test
	public void ownedAndOldProductsUnlockTablesMarkPayersAndEndThePromo() {
		// A ticket pack isn't an owned product. Names the legacy wallet doesn't map give no table
		// and don't mark a payer.
		assertFalse(economy.applyOwnedProduct("tix_40"));
		assertFalse(economy.applyLegacyWallet(Arrays.asList("extraball", "tix_40", "tbl_tanks", "wildwest")));
		assertTrue(state.owned.isEmpty());
		assertFalse(state.payer);
		// The legacy names map to these tables in the order given, and the player becomes a payer.
		assertTrue(economy.applyLegacyWallet(Arrays.asList("drag", "snow", "dreamland")));
		assertEquals(Arrays.asList("DragRacing", "Snow", "Fourth"), Arrays.asList(state.owned.toArray()));
		assertTrue(state.payer);

		assertTrue(economy.applyOwnedProduct("bundle_tsr"));
		state.payer = false;
		// This product gives no new table, so it returns false, yet it still marks the payer.
		assertFalse(economy.applyOwnedProduct("tbl_tanks"));
		assertTrue(state.payer);
		assertTrue(economy.applyOwnedProduct("all_paid_tables"));
		assertTrue(economy.ownsAllPaidTables());
		assertFalse(economy.ownsAllTables());
		// The promo product sets promoBought and completes ownsAllTables, and WildWest needn't be
		// owned for that.
		assertTrue(economy.applyOwnedProduct("promo_arcade"));
		assertTrue(state.promoBought);
		assertTrue(economy.ownsAllTables());
		assertFalse(state.owned.contains("WildWest"));

		economy.grantPromoExtras();
		assertEquals(240, economy.grantTixPack("tix_240"));
		assertEquals(0, economy.grantTixPack("tbl_tanks"));
		// The pack's 240 plus the promo extras' 50 make 290 tickets, and the extras also give 10
		// powerballs.
		assertEquals(290, state.tix);
		assertEquals(10, state.powerballs);
	}

	@Test
	public void interstitialsWaitTenMinutesAfterFirstOpenAndBetweenShowsAndNeverReachPayers() {
		// With no first open recorded, no interstitial is allowed, even though the clock is far
		// past 10 minutes.
		assertFalse(economy.interstitialAllowed());
		economy.onLaunch();
		now += 10 * MINUTE - 1;
		assertFalse(economy.interstitialAllowed());
		now++;
		assertTrue(economy.interstitialAllowed());
		economy.onInterstitialShown();
		now += 10 * MINUTE - 1;
		assertFalse(economy.interstitialAllowed());
		now++;
		assertTrue(economy.interstitialAllowed());
		// Being a payer blocks interstitials whatever the timing.
		state.payer = true;
		assertFalse(economy.interstitialAllowed());
	}

	@Test
	public void reviewIsDueAfterThreeLikedOrElevenGamesThenThirtyDaysLater() {
		state.gamesFinished = 2;
		// With the first flag true, 3 finished games make a review due. Either of the other flags
		// set to true blocks it.
		assertFalse(economy.reviewDue(true, false, false));
		state.gamesFinished = 3;
		assertTrue(economy.reviewDue(true, false, false));
		assertFalse(economy.reviewDue(false, false, false));
		assertFalse(economy.reviewDue(true, true, false));
		assertFalse(economy.reviewDue(true, false, true));
		state.gamesFinished = 10;
		assertFalse(economy.reviewDue(false, false, false));
		// With the first flag false, 11 games are needed.
		state.gamesFinished = 11;
		assertTrue(economy.reviewDue(false, false, false));

		economy.onReviewRequested();
		// After a request the review waits 30 days and enough games since then. Two games are too
		// few even with the first flag true.
		assertFalse(economy.reviewDue(true, false, false));
		state.gamesSinceReview = 11;
		now += 30 * DAY - 1;
		assertFalse(economy.reviewDue(false, false, false));
		now++;
		assertTrue(economy.reviewDue(false, false, false));
		state.gamesSinceReview = 2;
		assertFalse(economy.reviewDue(true, false, false));
	}
}
