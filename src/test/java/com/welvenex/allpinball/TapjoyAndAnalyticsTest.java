/*
 * Sends Tapjoy rewarded-ad requests from the engine through the game server to TapjoyAgent and
 * reads back the takeReward answers that reach the engine. It also calls the agent's
 * performOperation directly with malformed or partial requests to see which ones it accepts. Last,
 * it checks that pausing and stopping the activity writes one start and one stop line under the
 * EasyTracker tag. rewards() filters the engine's lines down to takeReward answers, so counting
 * them shows how many answers each request caused.
 */
package com.welvenex.allpinball;

import com.welvenex.allpinball.AllPinballServerAgentInterface.Operation;
import com.welvenex.allpinball.tapjoy.TapjoyAgent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 3: jobs 16 (Tapjoy) and 17 (analytics); issue 6: TapjoyAgent's request parsing. */
@RunWith(EngineHarness.Runner.class)
public class TapjoyAndAnalyticsTest {
	@Rule public EngineHarness harness = new EngineHarness();

	/**
	 * Opening of every Tapjoy request; each test appends the action and its fields and closes the
	 * object.
	 */
	private static final String REQUEST = "{\"controller\":\"tapjoyRwrdAdCtrl\",";

	private static List<String> rewards() {
		return EngineHarness.lines("jniGameServerRespond { \"controller\":\"tapjoyRwrdAdCtrl\", \"action\":\"takeReward\"");
	}

	@Test
	public void engineRequestsReachTapjoyAndTotalsComeBack() {
		harness.start();
		// The test agent's seen list stays empty while TapjoyAgent takes the requests, and
		// receives a request TapjoyAgent leaves alone as "0 " followed by the request text.
		GameServerTest.TestAgent last = new GameServerTest.TestAgent(false, false);
		harness.engine(REQUEST + "\"action\":\"showAdForPlacement\",\"placement\":\"extraBall\",\"table_name\":\"WildWest\"}");
		// Showing an ad answers at once with takeReward for the same placement and table, with 0
		// points.
		assertEquals(List.of("jniGameServerRespond { \"controller\":\"tapjoyRwrdAdCtrl\", \"action\":\"takeReward\", "
				+ "\"placement\":\"extraBall\", \"table_name\":\"WildWest\", \"points\":0 }"), rewards());

		// consumePoints with 5 points sends no new answer, so the count stays at 1, while 0 points
		// sends one more, making 2.
		harness.engine(REQUEST + "\"action\":\"consumePoints\",\"points\":5}");
		assertEquals(1, rewards().size());
		harness.engine(REQUEST + "\"action\":\"consumePoints\",\"points\":0}");
		assertEquals(2, rewards().size());
		assertTrue(last.seen.isEmpty());

		String noPlacement = REQUEST + "\"action\":\"showAdForPlacement\",\"table_name\":\"WildWest\"}";
		// Without a placement TapjoyAgent does not take the request: it reaches the test agent and
		// no reward is sent.
		harness.engine(noPlacement);
		assertEquals(List.of("0 " + noPlacement), last.seen);
		assertEquals(2, rewards().size());
	}

	@Test
	public void requestParsing() {
		harness.start();
		TapjoyAgent agent = new TapjoyAgent(AllPinballGameServer.mGameServer, "id", "key");
		// performOperation returns false for operation 8, text that is not JSON, another
		// controller, and a missing table or points. It returns true for an empty or unknown
		// action.
		assertFalse(agent.performOperation(new Operation(8, REQUEST + "\"action\":\"consumePoints\",\"points\":0}")));
		assertFalse(agent.performOperation(new Operation(0, "not json")));
		assertFalse(agent.performOperation(new Operation(0, "{\"controller\":\"economy\",\"action\":\"consumePoints\"}")));
		assertTrue(agent.performOperation(new Operation(0, REQUEST + "\"action\":\"\"}")));
		assertTrue(agent.performOperation(new Operation(0, REQUEST + "\"action\":\"dance\"}")));
		assertFalse(agent.performOperation(new Operation(0, REQUEST + "\"action\":\"showAdForPlacement\",\"placement\":\"p\"}")));
		assertFalse(agent.performOperation(new Operation(0, REQUEST + "\"action\":\"consumePoints\"}")));
		// Idling runs whatever the accepted calls posted; none of them may send the engine a
		// reward.
		EngineHarness.idle();
		assertTrue(rewards().isEmpty());
	}

	@Test
	public void activityStartAndStopReachTracker() {
		harness.start();
		// Pausing and stopping logs activityStop after the activityStart from start(); the last
		// line brings the activity back to resumed, as start() left it.
		harness.controller.pause().stop();
		List<String> hits = ShadowLog.getLogsForTag("EasyTracker").stream().map(log -> log.msg).collect(Collectors.toList());
		assertEquals(List.of("activityStart AllPinballActivity", "activityStop AllPinballActivity"), hits);
		harness.controller.start().resume();
	}
}
