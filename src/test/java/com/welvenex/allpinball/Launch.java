package com.welvenex.allpinball;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvenex.software.pinballhd.collection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: not a test, left out of the plain test run. Run with `mvn -q test -Dtest=Launch`
 * (messages file: -Dmessages=FILE, default stubs/engine/messages.txt). It does the host's part:
 * the manifest's application and launcher activity start, the GL thread's callbacks reach the
 * renderer, each line of the messages file goes to AllPinballGameServer.action as the engine
 * sends it, and the activity's window is written to target/launch.png.
 */
@RunWith(EngineHarness.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Rule public EngineHarness harness = new EngineHarness();

	@Test
	public void launch() throws Exception {
		AllPinballActivity activity = harness.start();
		harness.surface();
		View splash = activity.findViewById(R.id.SplashLayout);
		for (String line : Files.readAllLines(new File(System.getProperty("messages", "stubs/engine/messages.txt")).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) harness.engine(line);
		}
		EngineHarness.await(() -> splash.getVisibility() == View.GONE, 10000);

		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("launch: screenshot " + png.getAbsolutePath());
	}
}
