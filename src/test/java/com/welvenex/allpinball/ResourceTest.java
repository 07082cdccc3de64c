/*
 * Tests the resource manager's static calls for private files, assets, the expansion file and
 * folder lists. The app opens the expansion file while starting, so ObbInPlaceApplication writes a
 * small zip into the obb folder before the manifest application's onCreate runs. The @After method
 * closes the manager's static zip and marks it unopened, so the next test's start opens the file
 * again. Calls return ints: 1 for success and 0 for failure, and hasPrivateFile is expected to
 * give 3 for an existing file.
 */
package com.welvenex.allpinball;

import android.os.Environment;
import android.view.View;

import com.welvenex.software.pinballhd.collection.PinballHDCollectionApplication;
import com.welvenex.software.pinballhd.collection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.welvenex.allpinball.AllPinballResourceManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: resources for the engine, and the rules they rest on (issue 4 items 3 and 4, issue 6).
 * The app opens the expansion file at start, and Robolectric creates the app before any test code:
 * this test's application places the file in the obb folder, then starts as the manifest's one.
 */
@RunWith(EngineHarness.Runner.class)
@Config(application = ResourceTest.ObbInPlaceApplication.class)
public class ResourceTest {
	public static class ObbInPlaceApplication extends PinballHDCollectionApplication {
		@Override
		public void onCreate() {
			// The path follows the main.<version>.<package>.obb layout under
			// Android/obb/<package>, with version 1.
			File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName() + "/main.1." + getPackageName() + ".obb");
			obb.getParentFile().mkdirs();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
				// There are three entries: a file, a folder entry ending in / with no data, and a
				// sound inside that folder. Each file's content is its own name, so reads can be
				// checked against the path.
				for (String name : new String[] { "Tables/a.dat", "Tables/s/", "Tables/s/x.ogg" }) {
					zip.putNextEntry(new ZipEntry(name));
					if (!name.endsWith("/")) zip.write(name.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// onCreate cannot throw a checked exception, so a failed write stops the app's
				// start as an unchecked one.
				throw new RuntimeException(e);
			}
			// The manifest application starts only after the file is complete, so it finds the zip
			// in place.
			super.onCreate();
		}
	}

	private static final String FONT = "Res/fonts/welvenex.ttf";

	@Rule public EngineHarness harness = new EngineHarness();

	@After
	public void closeExpansionFile() throws IOException {
		// mZip and mZipInitialized are static and outlive the application, so they are reset here
		// for the next test's start to open the file anew.
		if (mZip != null) mZip.close();
		mZip = null;
		mZipInitialized = false;
	}

	@Test
	public void privateFilesAssetsAndExpansionFile() throws Exception {
		assertEquals(1, writePrivateFile("save.dat", bytes("abc")));
		assertEquals(3, hasPrivateFile("save.dat"));
		byte[] data = new byte[3];
		assertEquals(1, readPrivateFile("save.dat", data));
		assertEquals("abc", new String(data, StandardCharsets.UTF_8));
		assertEquals(1, deletePrivateFile("save.dat"));
		// Reading a deleted file gives 0, the failure value.
		assertEquals(0, readPrivateFile("save.dat", data));

		// The expected bytes come from the source assets folder, so the test compares against the
		// same file that the app packs.
		byte[] font = Files.readAllBytes(new File("src/main/assets/" + FONT).toPath());
		assertEquals(font.length, getResourceSize(FONT));
		byte[] read = new byte[font.length];
		assertEquals(1, getResourceData(FONT, read));
		assertArrayEquals(font, read);

		// opened by the app's start
		assertEquals(List.of("a.dat", "s/"), list("Tables", false, kLocationResources));
		// The buffer is sized by getResourceSize so that it matches the entry's length exactly.
		byte[] table = new byte[(int) getResourceSize("Tables/a.dat")];
		assertEquals(1, getResourceData("Tables/a.dat", table));
		assertEquals("Tables/a.dat", new String(table, StandardCharsets.UTF_8));

		// the splash's sound check unpacks the sounds, once
		showAndEndSplash();
		File sound = new File(harness.app.getExternalFilesDir(null), "Tables/s/x.ogg");
		assertEquals("Tables/s/x.ogg", new String(Files.readAllBytes(sound.toPath()), StandardCharsets.UTF_8));
		// An old timestamp is set and the splash is run again on a new activity; if the time is
		// unchanged, the sound was not unpacked a second time.
		assertTrue(sound.setLastModified(1_000_000L));
		harness.controller.pause().stop().destroy();
		showAndEndSplash();
		assertEquals(1_000_000L, sound.lastModified());
	}

	@Test
	public void folderListsOfEachSource() throws Exception {
		// (Robolectric's AssetManager.list gives nested paths flattened, so no asset folder shows as one)
		assertEquals(List.of("welvenex.ttf"), list("Res/fonts", true, kLocationResources));
		// A recursive listing gives paths relative to the folder asked for, with folders marked by
		// a trailing slash.
		assertEquals(List.of("a.dat", "s/", "s/x.ogg"), list("Tables", true, kLocationResources));

		assertTrue(new File(AllPinballApplication.sApp.getFilesDir(), "d").mkdirs());
		assertEquals(1, writePrivateFile("d/a.dat", bytes("a")));
		// Without recursion only the folder d/ shows; with recursion, the file inside it also
		// appears, as d/a.dat.
		assertEquals(List.of("d/"), list("", false, kLocationPrivateFiles));
		assertEquals(List.of("d/", "d/a.dat"), list("", true, kLocationPrivateFiles));
		File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		String packageName = AllPinballApplication.sApp.getPackageName();
		// kLocationRoot takes an absolute path, here the obb folder holding the package folder and
		// the file written at start.
		assertEquals(List.of(packageName + "/", packageName + "/main.1." + packageName + ".obb"), list(obbFolder.getPath(), true, kLocationRoot));
		// A missing folder makes getFolderList return false rather than fill an empty list.
		assertFalse(getFolderList("missing", new ArrayList<>(), false, kLocationPrivateFiles));
	}

	@Test
	public void privateWriteReplacesAtOnceAndReadsNeedTheExactSize() {
		assertEquals(1, writePrivateFile("save.dat", bytes("old")));
		assertEquals(1, writePrivateFile("save.dat", bytes("newer")));
		// No .tmp file may be left after the second write, and the read below must see the new
		// content in full.
		assertFalse(new File(AllPinballApplication.sApp.getFilesDir(), "save.dat.tmp").exists());
		byte[] data = new byte[5];
		assertEquals(1, readPrivateFile("save.dat", data));
		assertEquals("newer", new String(data, StandardCharsets.UTF_8));
		// Buffers one byte short or one byte long both fail, because the buffer must match the
		// file's 5 bytes.
		assertEquals(0, readPrivateFile("save.dat", new byte[4]));
		assertEquals(0, readPrivateFile("save.dat", new byte[6]));
	}

	private void showAndEndSplash() throws InterruptedException {
		// Each call starts a fresh activity, so the caller must destroy the earlier one first.
		AllPinballActivity activity = harness.start();
		harness.surface();
		View splash = activity.findViewById(R.id.SplashLayout);
		assertTrue(EngineHarness.await(() -> splash.getVisibility() == View.GONE, 10000));
	}

	private static List<String> list(String path, boolean recursive, int location) {
		ArrayList<String> names = new ArrayList<>();
		assertTrue(getFolderList(path, names, recursive, location));
		// The names are sorted so the lists compare by content, whatever order the listing
		// returns.
		names.sort(null);
		return names;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
