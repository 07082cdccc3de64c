/*
 * Checks the launch path. Starting the activity must send the engine one jniInit line naming the
 * app, package, version and platform. It must also show the first splash image, push the economy's
 * tables message to the engine, and hide the splash layout once the harness supplies a surface.
 * The second case removes the splash resource and queue before start to show that the layout still
 * goes away without a splash step.
 */
package com.welvenex.allpinball;

import android.view.View;
import android.widget.ImageView;

import com.welvenex.software.pinballhd.collection.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the application and launcher activity start, the engine is told who it runs in. */
@RunWith(EngineHarness.Runner.class)
public class StartTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void startsEngineSplashAndAgents() throws Exception {
		AllPinballActivity activity = harness.start();

		// Only the first jniInit line is read, and it must begin with the app name, package,
		// version name, version code and platform, in that order.
		String init = EngineHarness.lines("jniInit").get(0);
		assertTrue(init, init.startsWith("jniInit Pinball HD Collection | com.welvenex.software.pinballhd.collection | 1.2.0 | 3694 | Android35"));
		assertTrue(init, init.contains("| com.welvenex.software.pinballhd.collection |"));
		ImageView splash = activity.findViewById(R.id.splashscreen);
		assertEquals(R.drawable.splash0, shadowOf(splash.getDrawable()).getCreatedFromResId());
		// The economy already tells the engine about its tables during start, before any surface
		// exists.
		assertFalse(EngineHarness.lines("jniGameServerRespond {\"economy\":\"tables\"").isEmpty());

		View splashLayout = activity.findViewById(R.id.SplashLayout);
		assertEquals(View.VISIBLE, splashLayout.getVisibility());
		// The splash layout is only expected to go after a surface is given, so the wait comes
		// after surface(); the test fails unless the layout is gone within 10,000 ms.
		harness.surface();
		assertTrue(EngineHarness.await(() -> splashLayout.getVisibility() == View.GONE, 10000));
	}

	@Test
	public void startsWithoutSplashStep() throws Exception {
		// Both statics are set before start() so the new activity sees a zero splash resource and
		// no queue when it is created.
		AllPinballActivity.sSplash0resourceId = 0;
		AllPinballActivity.splashQueue = null;
		View splashLayout = harness.start().findViewById(R.id.SplashLayout);
		harness.surface();
		assertTrue(EngineHarness.await(() -> splashLayout.getVisibility() == View.GONE, 10000));
	}
}
