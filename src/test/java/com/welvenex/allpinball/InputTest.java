/*
 * Drives input through the activity and its listeners, then reads what the engine received as jni
 * lines. This covers multi-touch, orientation angles, accelerometer values, keys and characters,
 * the back key, and pause and resume. Tests that start the activity and surface clear the
 * collected lines first, so only the input under test is compared. twoFingers builds every motion
 * event from the same two pointers, ids 3 and 7, so the expected coordinates and ids can be read
 * straight off it.
 */
package com.welvenex.allpinball;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: input to the engine, and the orientation and touch rules it rests on (issue 6). */
@RunWith(EngineHarness.Runner.class)
public class InputTest {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void touchesOrientationKeysBackAndLifecycleReachTheEngine() {
		AllPinballActivity activity = harness.start();
		harness.surface();
		// Clearing after surface() drops the startup lines, so the lists below hold only this
		// test's input.
		EngineHarness.clear();

		activity.mGlSurface.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE));
		// A move sends one line per pointer: x, y, action 2 (ACTION_MOVE) and that pointer's id, 3
		// then 7.
		assertEquals(List.of("jniPushTouchEvt 10.0 20.0 2 3", "jniPushTouchEvt 30.0 40.0 2 7"), EngineHarness.lines("jniPushTouchEvt"));
		// the UI is ready and no agent takes touches: the activity's own touch goes on to the platform
		assertFalse(activity.onTouchEvent(twoFingers(MotionEvent.ACTION_DOWN)));

		harness.app.mOrientationListener.onOrientationChanged(100);
		// 100 gives orientation 1 and 45 keeps it, so both calls are expected to report 1.
		harness.app.mOrientationListener.onOrientationChanged(45);
		assertEquals(List.of("jniOrientationChanged 1", "jniOrientationChanged 1"), EngineHarness.lines("jniOrientationChanged"));
		// the listener the application registers on each accelerometer
		new AllPinballAccelerometerSensorEventListener().onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setTimestamp(5).setValues(new float[] {1, 2, 3}).build());
		// The line holds timestamp 5, the sensor type 1 (TYPE_ACCELEROMETER) and the three values
		// written with two decimals.
		assertEquals(List.of("jniPushAccelEvent 5 1 1.00 2.00 3.00"), EngineHarness.lines("jniPushAccelEvent"));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(0, "hi", 0, 0));
		// KEYCODE_A sends character 97 with key code 29, and the multi-character event sends each
		// character, h as 104 and i as 105, with key code 0.
		assertEquals(List.of("jniKeyInput 97 29 false", "jniKeyInput 104 0 false", "jniKeyInput 105 0 false"), EngineHarness.lines("jniKeyInput"));

		harness.engine("{\"controller\":\"economy\",\"action\":\"openStore\"}");
		assertTrue(shows(activity.mMainView, "STORE"));
		// The first back press closes the open store overlay and is kept from the engine; only the
		// second, with nothing open, reaches it as jniHardButtonBack.
		activity.onBackPressed();
		assertFalse(shows(activity.mMainView, "STORE"));
		assertTrue(EngineHarness.lines("jniHardButtonBack").isEmpty());
		activity.onBackPressed();
		assertEquals(1, EngineHarness.lines("jniHardButtonBack").size());

		EngineHarness.clear();
		harness.controller.pause();
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		harness.controller.resume();
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		// Both pause and focus loss send jniPause, but resume plus regained focus is expected to
		// give only one jniResume.
		assertEquals(List.of("jniPause", "jniPause", "jniResume"), EngineHarness.lines().stream()
				.filter(line -> line.equals("jniPause") || line.equals("jniResume")).collect(Collectors.toList()));
	}

	@Test
	public void orientationRangesAndGaps() {
		// There is no harness.start() here: the listener is built on the application Robolectric
		// already created, and clear() drops the lines from that startup.
		AllPinballOrientationListener listener = new AllPinballOrientationListener(AllPinballApplication.sApp);
		EngineHarness.clear();
		// each value is inside a range or a gap, entered from another orientation; -1 is unknown
		for (int angle : new int[] { 50, 34, 55, 56, 35, 146, 125, 124, 145, 214, 235, 236, 215, 326, 305, 304, 325, -1 })
			listener.onOrientationChanged(angle);
		// Only the numbers after the prefix are compared, joined into one string, so a mismatch
		// shows the whole sequence at once; there are fewer lines than angles.
		assertEquals("0 0 1 1 2 2 1 1 2 2 3 3 0 0 3 3", EngineHarness.lines("jniOrientationChanged").stream()
				.map(line -> line.substring("jniOrientationChanged ".length())).collect(Collectors.joining(" ")));
	}

	@Test
	public void secondaryPointersKeepTheirIdsAndOnlyMovesSendAll() {
		AllPinballTouchListener listener = new AllPinballTouchListener();
		EngineHarness.clear();
		// The pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so these events concern
		// the second pointer, id 7 at (30, 40).
		listener.onTouch(null, twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		listener.onTouch(null, twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		listener.onTouch(null, twoFingers(MotionEvent.ACTION_CANCEL));
		// A secondary down and up are expected as plain actions 0 and 1 with the pointer's own id
		// 7, and a cancel sends only the first pointer, with action 3.
		assertEquals(List.of("jniPushTouchEvt 30.0 40.0 0 7", "jniPushTouchEvt 30.0 40.0 1 7", "jniPushTouchEvt 10.0 20.0 3 3"),
				EngineHarness.lines("jniPushTouchEvt"));
	}

	/** Pointer ids 3 at (10, 20) and 7 at (30, 40). */
	private static MotionEvent twoFingers(int action) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = 3 + 4 * i;
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		// Two pointers with x and y precision 1, and zero for the down and event times, meta
		// state, buttons, device, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Unlike the harness's view(), this search also walks hidden views and needs an exact match,
	 * so it checks whether the text exists in the tree at all.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
