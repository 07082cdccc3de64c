package com.welvenex.allpinball;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvenex.software.pinballhd.collection.R;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule that plays the host's and the engine's part: Robolectric creates the manifest's
 * application and launcher activity, the engine's entry points are called as the engine calls
 * them, and the lines that the engine stand-in prints ("engine: ...") are collected. The
 * activity is destroyed after each test, so the next one starts its agents again.
 */
public class EngineHarness extends ExternalResource {
	/** Runs tests with the capture in place before Robolectric creates the application. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			Class.forName(EngineHarness.class.getName(), true, sandbox.getRobolectricClassLoader());
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}
	}

	private static final List<String> sLines = new ArrayList<>();
	private static final PrintStream sOut = System.out;

	static {
		System.setOut(new PrintStream(sOut, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("engine: ")) {
					synchronized (sLines) { sLines.add(line.substring(8)); }
				}
				super.println(line);
			}
		});
	}

	public ActivityController<AllPinballActivity> controller;
	public AllPinballActivity activity;
	public AllPinballApplication app;
	/** The toasts that the overlays showed since noteToasts, oldest first. */
	public final List<String> toasts = new ArrayList<>();

	/** Starts the application and its launcher activity. */
	public AllPinballActivity start() {
		app = AllPinballApplication.sApp;
		controller = Robolectric.buildActivity(AllPinballActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Notes the toasts the overlays add from now on: they fade out and go while the looper idles. */
	public void noteToasts() {
		ViewGroup main = activity.findViewById(R.id.MainLayout);
		((ViewGroup) main.getChildAt(main.getChildCount() - 1)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof TextView) toasts.add(((TextView) child).getText().toString());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	/** The game server's agent of the given type, or null. */
	public static <T> T agent(Class<T> type) throws Exception {
		Field agents = AllPinballGameServer.class.getDeclaredField("mAgents");
		agents.setAccessible(true);
		for (Object agent : (List<?>) agents.get(AllPinballGameServer.mGameServer)) {
			if (type.isInstance(agent)) return type.cast(agent);
		}
		return null;
	}

	/** Plays the GL thread's part: surface created, changed, and a few frames. */
	public void surface() {
		AllPinballGLRenderer renderer = AllPinballApplication.sApp.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
		idle();
	}

	/** Sends a message to the game server as the engine does, and lets it run. */
	public void engine(String json) {
		AllPinballGameServer.action(json);
		idle();
	}

	/** Sends the engine's economy message with the given action and extra JSON fields. */
	public void economy(String action, String fields) {
		engine("{\"controller\":\"economy\",\"action\":\"" + action + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
	}

	/** Taps the first shown text on the overlays that starts with the given text. */
	public void click(String text) {
		TextView button = view(text);
		assertNotNull(text, button);
		button.performClick();
		idle();
	}

	/** The first shown text on the overlays that starts with the given text, or null. */
	public TextView view(String text) {
		return find(activity.findViewById(R.id.MainLayout), text);
	}

	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most the given real time. */
	public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
	}

	/** What the engine received so far, oldest first, without the "engine: " prefix. */
	public static List<String> lines() {
		synchronized (sLines) { return new ArrayList<>(sLines); }
	}

	public static List<String> lines(String prefix) {
		List<String> found = new ArrayList<>();
		for (String line : lines()) if (line.startsWith(prefix)) found.add(line);
		return found;
	}

	public static void clear() {
		synchronized (sLines) { sLines.clear(); }
	}

	/** Lines are cleared after each test: the next test's application starts before its rules. */
	@Override
	protected void after() {
		if (controller != null) {
			controller.pause().stop().destroy();
			idle();
		}
		clear();
	}
}
