/*
 * Checks three dialog paths on a started activity. An uncaught exception on a worker thread must
 * end in a crash dialog whose positive button passes the report to the engine. A plain alert's OK
 * must leave the engine running, while a critical alert's OK destroys it. An alert built without a
 * context must still show on the activity. Each step that posts to the main handler is followed by
 * an idle, so the dialog or engine line exists before it is read.
 */
package com.welvenex.allpinball;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: alerts, critical alerts and the crash dialog. */
@RunWith(EngineHarness.Runner.class)
public class AlertsAndCrashTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void workerCrashShowsDialogWhoseYesSendsReport() throws Exception {
		harness.start();
		// Nothing in the test catches this exception, so it reaches the default uncaught-exception
		// handler; the thread name is what the report must carry after "Thread: ".
		Thread worker = new Thread(() -> { throw new IllegalStateException("worker broke"); }, "pb-worker");
		worker.start();
		// join only waits for the worker to die; the crash report travels as a message to the
		// main-thread handler, so the looper must idle before any dialog exists.
		worker.join();
		EngineHarness.idle();

		AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(crash.isShowing() && shadowOf(crash).getMessage().toString().contains("has crashed unexpectedly"));
		// The dialog wraps its context in a theme, so base() unwraps it to prove the crash dialog
		// was built on the running activity.
		assertSame(harness.activity, base(crash));
		crash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EngineHarness.idle();
		String report = EngineHarness.lines("jniSendCrashReport").get(0);
		assertTrue(report, report.contains("Thread: pb-worker") && report.contains("IllegalStateException: worker broke"));
	}

	@Test
	public void alertOkGoesOnAndCriticalAlertOkEndsApp() {
		harness.start();
		AllPinballApplication.sApp.showAlert("Disk full");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Disk full", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EngineHarness.idle();
		assertTrue(EngineHarness.lines("jniDestroy").isEmpty());

		AllPinballAlertDialog critical = AllPinballApplication.sApp.showCriticalAlert("Engine broke");
		assertEquals("Engine broke", shadowOf(critical).getMessage().toString());
		critical.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EngineHarness.idle();
		// Exactly one jniDestroy line is expected, since the plain alert's OK above added none.
		assertEquals(1, EngineHarness.lines("jniDestroy").size());
	}

	@Test
	public void alertWithoutContextShowsItsMessageOnTheActivity() {
		harness.start();
		// A null context is passed on purpose; the assertSame below expects the dialog to end up
		// on the harness's activity anyway.
		AllPinballAlertDialog alert = new AllPinballAlertDialog(null, "Library missing", false);
		alert.show();
		assertEquals("Library missing", shadowOf(alert).getMessage().toString());
		assertSame(harness.activity, base(alert));
	}

	/** The context a dialog was built on, under its theme. */
	private static Context base(Dialog dialog) {
		// Expects the dialog's context to be a ContextWrapper; any other context type fails here
		// with a ClassCastException.
		return ((ContextWrapper) dialog.getContext()).getBaseContext();
	}
}
