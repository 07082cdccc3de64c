/*
 * Tests the game server's dispatch. An engine operation is offered to the registered agents in
 * order until one takes it, while lifecycle events reach every agent. An operation that no agent
 * takes is only logged, market items get the package prefix, and destroying the activity tears the
 * agents down so that the next activity builds them again. Test agents register in TestAgent's
 * constructor, after harness.start() has created the game server. The @After method resets the
 * static debug flag and product list, which would otherwise carry over into later tests.
 */
package com.welvenex.allpinball;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.welvenex.software.pinballhd.collection.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8 (game server) with its rules, and issue 4 item 2 (teardown reaches the agents). */
@RunWith(EngineHarness.Runner.class)
public class GameServerTest {
	@Rule public EngineHarness harness = new EngineHarness();

	/** An agent registered by the test: records what reaches it; takes (answering with respond3) or throws. */
	static class TestAgent implements AllPinballServerAgentInterface {
		final boolean takes, fails;
		final List<String> seen = new ArrayList<>();

		TestAgent(boolean takes, boolean fails) {
			this.takes = takes;
			this.fails = fails;
			// Registration in the constructor means agents are offered operations in creation
			// order, and that order decides which agent sees an operation first.
			AllPinballApplication.sApp.mGameServer.registerAgent(this);
		}

		public boolean performOperation(Operation op) {
			// The entry joins the operation number and mBoardName, so the engine's JSON shows up
			// as "0 {...}" in the assertions.
			seen.add(op.mOperation + " " + op.mBoardName);
			if (fails) throw new IllegalStateException("agent failed");
			// A taking agent sends its answer before returning true, so its response line follows
			// any answer produced for an earlier agent.
			if (takes) AllPinballGameServer.mGameServer.gameServerRespond(op.mOperation, true, new String[] {"{\"taken\":1}"});
			return takes;
		}

		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
		public void onStart(AllPinballActivity activity) { seen.add("start"); }
		public void onPause(AllPinballActivity activity) { seen.add("pause"); }
		public void onResume(AllPinballActivity activity) { seen.add("resume"); }
		public void onStop(AllPinballActivity activity) { seen.add("stop"); }
		public void onDestroy(AllPinballActivity activity) { seen.add("destroy"); }
		public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) { seen.add("create"); }
		public boolean onTouchEvent(AllPinballActivity activity, MotionEvent event) { return false; }
		public boolean onBackPressed(AllPinballActivity activity) { return false; }
	}

	@After
	public void reset() {
		// Both values are static and outlive the test, so they are put back here.
		AllPinballApplication.mDebug = false;
		BillingClient.sStoreProducts.clear();
	}

	@Test
	public void operationGoesToFirstTakerAndEventsToEveryAgent() {
		harness.start();
		// Order matters: failing throws first, taker answers second, and last must never be
		// offered the operation.
		TestAgent failing = new TestAgent(false, true), taker = new TestAgent(true, false), last = new TestAgent(false, false);
		harness.engine("{\"controller\":\"test\"}");

		assertEquals(List.of("0 {\"controller\":\"test\"}"), failing.seen);
		assertEquals(List.of("0 {\"controller\":\"test\"}"), taker.seen);
		assertTrue(last.seen.isEmpty());
		// Two answers for operation 0 are expected: false for the agent that threw, then the
		// taker's true answer carrying its params array.
		assertEquals(List.of("jniGameServerRespond {\"operation\":0,\"result\":false}",
				"jniGameServerRespond {\"operation\":0,\"result\":true,\"params\":[{\"taken\":1}]}"),
				EngineHarness.lines("jniGameServerRespond {\"operation\""));

		// Unlike operations, lifecycle events go to every agent, including last, which never saw
		// the operation.
		harness.controller.pause().stop().start().resume();
		assertEquals(List.of("pause", "stop", "start", "resume"), last.seen);
		// The taker's list starts with its operation entry, so entries 1 to 4 must equal the four
		// events that last saw.
		assertEquals(last.seen, taker.seen.subList(1, 5));
	}

	@Test
	public void operationNoAgentTakesIsLoggedNotAnswered() {
		harness.start();
		AllPinballApplication.mDebug = true;
		new TestAgent(false, false);
		// The count is taken before the call rather than assumed to be zero, because starting the
		// activity already sends answers, such as the economy tables lines.
		int answers = EngineHarness.lines("jniGameServerRespond").size();
		harness.engine("{\"controller\":\"nobody\"}");

		// An unchanged count shows that the unclaimed operation produced no answer at all.
		assertEquals(answers, EngineHarness.lines("jniGameServerRespond").size());
		assertTrue(ShadowLog.getLogsForTag("GPLog").stream().anyMatch(log -> log.msg.equals("Unknown or unprocessed Operation 0")));
	}

	@Test
	public void marketItemsGetThePackagePrefix() {
		harness.start();
		// The store holds the full prefixed id, the engine asks for the short name x, and the
		// answer for operation 8 must name the prefixed productId.
		BillingClient.sStoreProducts.add(new ProductDetails("com.welvenex.software.pinballhd.collection.x", "X", "Desc",
				new ProductDetails.OneTimePurchaseOfferDetails("$1.99", 1_990_000L, "USD")));
		AllPinballGameServer.getMarketItems(new String[] {"x"});
		// The answer reaches the engine only through the main looper, so it must idle before the
		// lines are read.
		EngineHarness.idle();

		String answer = EngineHarness.lines("jniGameServerRespond {\"operation\":8").get(0);
		assertTrue(answer, answer.contains("\"productId\":\"com.welvenex.software.pinballhd.collection.x\""));
	}

	@Test
	public void destroyedActivityTearsDownAgentsAndNextOneCreatesThem() {
		AllPinballActivity first = harness.start();
		ViewGroup main = first.findViewById(R.id.MainLayout);
		int withOverlays = main.getChildCount();
		harness.controller.pause().stop().destroy();
		EngineHarness.idle();
		// One child fewer in MainLayout shows that the teardown removed one overlay view.
		assertEquals(withOverlays - 1, main.getChildCount());

		harness.start();
		// Lines are only cleared after the test, so two economy tables answers mean one came from
		// each activity start, and the agents were created again.
		assertEquals(2, EngineHarness.lines("jniGameServerRespond {\"economy\":\"tables\"").size());
	}
}
