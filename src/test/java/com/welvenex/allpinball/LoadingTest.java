package com.welvenex.allpinball;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvenex.software.pinballhd.collection.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: loading progress on the splash, and the game-state poll's "Loading..." dialog (issue 4 item 1). */
@RunWith(EngineHarness.Runner.class)
public class LoadingTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void barTextAndLoadingDialogFollowTheEngine() throws Exception {
		AllPinballActivity activity = harness.start();
		ProgressBar bar = activity.findViewById(R.id.PB);
		TextView text = activity.findViewById(R.id.progress);

		AllPinballApplication.uiReadynessProgress(0.456f);
		EngineHarness.idle();
		assertEquals(45, bar.getProgress());
		assertEquals("Loading 45%...", text.getText().toString());

		// UI ready: the splash's sound check reports its progress through sonicFilesPrepareProgress
		harness.surface();
		View splash = activity.findViewById(R.id.SplashLayout);
		assertTrue(EngineHarness.await(() -> splash.getVisibility() == View.GONE, 10000));
		assertEquals(100, bar.getProgress());
		assertEquals("Preparing resources 100%", text.getText().toString());

		// the poll's message for game state 1 shows the dialog, a second one queued meanwhile adds none (issue 9);
		// state 0 (the stand-in's) makes the poll hide it
		Message.obtain(harness.app.mHandler, AllPinballApplication.kMessageProgress, "Loading...").sendToTarget();
		Message.obtain(harness.app.mHandler, AllPinballApplication.kMessageProgress, "Loading...").sendToTarget();
		EngineHarness.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertEquals("Loading...", shadowOf((ProgressDialog) dialog).getMessage());
		assertTrue(EngineHarness.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)
				&& !activity.isProgressDialogShown(), 2000));
	}
}
