/*
 * Checks that renderer callbacks reach the engine in the expected form, with the first frame
 * announced once. Also checks that the application's static helper calls act on the phone:
 * starting queued activities, opening a browser, the soft keyboard, haptic feedback, navigation
 * bar height and uptime. Results are read through Robolectric shadows of the activity, its views
 * and its services.
 */
package com.welvenex.allpinball;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (rendering) and 6 (engine helpers). */
@RunWith(EngineHarness.Runner.class)
public class RenderingAndHelpersTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void rendererCallbacksReachEngineAndFirstFrameIsAnnouncedOnce() {
		harness.start();
		// before the surface exists, a resize is not handed on
		AllPinballApplication.sApp.mRenderer.onSurfaceChanged(null, 640, 480);
		harness.surface();

		// Only one surface-changed line is expected, carrying surface()'s 1080 by 1920; the
		// earlier 640 by 480 change never reaches the engine.
		assertEquals(List.of("jniOnSurfaceCreated false true 320 470 160.0"), EngineHarness.lines("jniOnSurfaceCreated"));
		assertEquals(List.of("jniOnSurfaceChanged 1080 1920 160.0"), EngineHarness.lines("jniOnSurfaceChanged"));
		// surface() draws three frames, but only one line may mark the first frame.
		assertEquals(1, EngineHarness.lines("jniOnDrawFrame first").size());
	}

	@Test
	public void engineHelpersReachThePhone() {
		AllPinballActivity activity = harness.start();
		AllPinballApplication app = AllPinballApplication.sApp;
		// The first name is a full class name and is expected to start; the second has no dot and
		// is expected to make the next bringNextActivity show an alert.
		app.queueActivity("com.welvenex.allpinball.AllPinballActivity");
		app.queueActivity("NoDot");
		app.bringNextActivity(activity);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity.getPackageName(), "com.welvenex.allpinball.AllPinballActivity"), next.getComponent());

		app.bringNextActivity(activity);
		// The alert only appears after the main looper idles.
		EngineHarness.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert instanceof AllPinballAlertDialog && alert.isShowing());
		// Only the presence of -1 in the message is checked, not the full text.
		assertTrue(shadowOf(alert).getMessage().toString().contains("-1"));

		AllPinballApplication.callBrowser("https://example.com/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		AllPinballApplication.showKeyboard();
		EngineHarness.idle();
		// The view must also report itself as a text editor while the keyboard shows, and stop
		// doing so once it is hidden.
		assertTrue(shadowOf(keyboard).isSoftInputVisible() && activity.mGlSurface.onCheckIsTextEditor());
		AllPinballApplication.hideKeyboard();
		EngineHarness.idle();
		assertFalse(shadowOf(keyboard).isSoftInputVisible() || activity.mGlSurface.onCheckIsTextEditor());
		AllPinballApplication.bzz();
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(activity.mGlSurface).lastHapticFeedbackPerformed());

		assertEquals(48, AllPinballApplication.navigationBarHeight());
		// The direct equality holds because Robolectric's clock does not move on its own between
		// the two reads.
		assertEquals(SystemClock.uptimeMillis(), AllPinballApplication.systemUpTime());
	}
}
