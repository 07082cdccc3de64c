/*
 * Steps a ConnectionPlan through billing connection attempts using explicit clock values in
 * milliseconds. next() picks the action to take, while started, failed, connected and lost report
 * what each numbered attempt did. nextCheckIn tells how long until next() is worth asking again,
 * and summary renders the history. All state lives in the plan and the test supplies the time on
 * every call, so each number below is an exact clock reading.
 */
package com.welvenex.software.pinballhd.collection.economy;

import java.util.Arrays;

import org.junit.Test;

import static com.welvenex.software.pinballhd.collection.economy.ConnectionPlan.Action.CLOSE_OLDEST_AND_START;
import static com.welvenex.software.pinballhd.collection.economy.ConnectionPlan.Action.NONE;
import static com.welvenex.software.pinballhd.collection.economy.ConnectionPlan.Action.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6: the billing connection's attempts, back-off and summary. */
public class ConnectionPlanTest {
	private final ConnectionPlan plan = new ConnectionPlan();

	@Test
	public void startsThenRunsParallelAttemptsThenRotatesUntilTheFirstConnects() {
		// With false as the second argument, next() never starts an attempt and nextCheckIn gives
		// -1.
		assertEquals(NONE, plan.next(0, false));
		assertEquals(-1, plan.nextCheckIn(0, false));
		assertEquals(START, plan.next(0, true));
		plan.started(1, 0);
		// After attempt 1 starts at 0, a parallel attempt is due at 25,000; at 10,000 the next
		// check is 15,000 away.
		assertEquals(NONE, plan.next(24_999, true));
		assertEquals(15_000, plan.nextCheckIn(10_000, true));
		assertEquals(START, plan.next(25_000, true));
		plan.started(2, 25_000);
		plan.started(3, 50_000);
		// With attempts at 0, 25,000 and 50,000, the next step falls at 110,000, which is 60,000
		// after 50,000. It is to close the oldest attempt and start another.
		assertEquals(60_000, plan.nextCheckIn(50_000, true));
		assertEquals(NONE, plan.next(109_999, true));
		assertEquals(CLOSE_OLDEST_AND_START, plan.next(110_000, true));
		// closeOldest names attempt 1, and a later connect report for that closed id is refused.
		assertEquals(1, plan.closeOldest(110_000));
		assertFalse(plan.connected(1, 110_000));
		plan.started(4, 110_000);
		assertEquals(3, plan.waitingCount());
		// Attempts 2, 3 and 4 are waiting; 85,000 is 110,000 minus 25,000, the age of the oldest
		// one still waiting.
		assertEquals(85_000, plan.waitingMs(110_000));

		// The first attempt to connect wins and later ones are refused. While connected next()
		// stays NONE, closeLive returns the still-open attempts 2 and 4, and closeOldest finds
		// none left (-1).
		assertTrue(plan.connected(3, 120_000));
		assertFalse(plan.connected(4, 120_000));
		assertEquals(3, plan.connectedId());
		assertEquals(NONE, plan.next(200_000, true));
		assertEquals(Arrays.asList(2, 4), plan.closeLive(120_000, "closed"));
		assertEquals(-1, plan.closeOldest(120_000));
	}

	@Test
	public void failuresBackOffInStepsAndAManualTryAgainResetsThem() {
		long now = 0;
		int id = 0;
		// Each lone failure waits the next step: 2, 4, 8, 15 and then 30 s, capped at 30 s. next()
		// is NONE one millisecond early and START exactly on time.
		for (long wait : new long[] {2000, 4000, 8000, 15_000, 30_000, 30_000}) {
			plan.started(++id, now);
			plan.failed(id, now, "refused");
			assertEquals(wait, plan.nextCheckIn(now, true));
			assertEquals(NONE, plan.next(now + wait - 1, true));
			now += wait;
			assertEquals(START, plan.next(now, true));
		}
		plan.started(++id, now);
		plan.failed(id, now, "refused");
		// After a failure, tryAgain starts at once instead of waiting out the back-off.
		assertEquals(START, plan.tryAgain(now));
		assertEquals(START, plan.next(now, true));

		plan.started(++id, now);
		// With one attempt running, tryAgain waits until 15,000 ms after its start. With three
		// running it closes the oldest instead.
		assertEquals(NONE, plan.tryAgain(now + 14_999));
		assertEquals(START, plan.tryAgain(now + 15_000));
		plan.started(++id, now + 15_000);
		plan.started(++id, now + 15_000);
		assertEquals(CLOSE_OLDEST_AND_START, plan.tryAgain(now + 30_000));
		// One failure while others still run schedules no back-off; the last one waits the first step again.
		plan.failed(id, now + 30_000, "refused");
		assertEquals(START, plan.next(now + 40_000, true));
		plan.failed(id - 1, now + 30_000, "refused");
		plan.failed(id - 2, now + 30_000, "refused");
		// Only when the last running attempt fails does the wait restart at the first step, 2,000
		// ms.
		assertEquals(2000, plan.nextCheckIn(now + 30_000, true));
		plan.started(++id, now + 40_000);
		plan.connected(id, now + 41_000);
		// Once an attempt has connected, tryAgain does nothing.
		assertEquals(NONE, plan.tryAgain(now + 90_000));
	}

	@Test
	public void lostConnectionBacksOffAndTheSummaryShowsTheFirstAndLastTries() {
		assertEquals("no tries yet", plan.summary(0));
		plan.started(1, 0);
		// Worked summary: #1 fails 2,500 after starting at 0, and #2 and #3 also fail 2.5 s after
		// their starts, so the three fold into "#1-#3". #4 connects 12,000 after starting at
		// 21,500 and is lost 60,000 later.
		assertEquals("tries 1: #1 waiting 1.0 s", plan.summary(1000));
		plan.failed(1, 2500, "refused");
		plan.started(2, 4500);
		plan.failed(2, 7000, "refused");
		plan.started(3, 11_000);
		plan.failed(3, 13_500, "refused");
		plan.started(4, 21_500);
		assertTrue(plan.connected(4, 33_500));
		plan.lost(93_500, "link lost");
		assertFalse(plan.isConnected());
		assertEquals("tries 4: #1-#3 refused (2.5 s); #4 OK in 12 s, link lost after 60 s", plan.summary(93_500));

		plan.lost(94_000, "again");
		assertEquals(NONE, plan.next(95_499, true));
		// 95,500 is 2,000 ms after the first loss, the first back-off step; the second loss call
		// does not push the start later.
		assertEquals(START, plan.next(95_500, true));
		plan.started(5, 95_500);
		// With five tries #2 drops out of the list, so #1 and #3 are no longer adjacent and are
		// written apart.
		assertEquals("tries 5: #1 refused (2.5 s); #3 refused (2.5 s); #4 OK in 12 s, link lost after 60 s; #5 waiting 2.5 s",
				plan.summary(98_000));
	}
}
