/*
 * Tests the library's file and bitmap helpers on real files in a JUnit TemporaryFolder, created
 * fresh for each test. CopyFilesTask runs synchronously, and its progress dialog is read through
 * DialogsTest's helpers. FileUtils and FileTools are checked on the same rules: copy, move, size,
 * directory counts, unique names, emptying. BitmapUtils and BitmapCache are checked on a 40x20
 * bitmap with red edges and a green middle.
 */
package com.pelmerio.globallib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.pelmerio.globallib.util.BitmapCache;
import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.globallib.util.CopyFilesTask;
import com.pelmerio.globallib.util.FileTools;
import com.pelmerio.globallib.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.pelmerio.globallib.DialogsTest.latest;
import static com.pelmerio.globallib.DialogsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CopyFilesTask, FileUtils, BitmapCache, and the FileTools and BitmapUtils rules, on real files. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Creates the parent folders first, then writes through FileUtils, so nested paths work.
	 */
	private File file(String path, String content) {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		FileUtils.writeStringToFile(file.getPath(), content);
		return file;
	}

	/**
	 * FileUtils.readFile returns "" for a missing file, as checked below.
	 */
	private String read(String path) {
		return FileUtils.readFile(new File(tmp.getRoot(), path).getPath());
	}

	/**
	 * Runs the task, then idles the main looper so its result and dialog dismissal are delivered.
	 * It checks the progress dialog closed and returns the flag passed to the listener;
	 * done.get(0) throws if the listener never ran.
	 */
	private boolean copy(CopyFilesTask task, String destination) {
		List<Boolean> done = new ArrayList<>();
		task.setDestination(new File(tmp.getRoot(), destination));
		task.setOnTaskListener(done::add);
		task.execute();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return done.get(0);
	}

	@Test
	public void copyFilesTaskCopiesAFileAFolderAndAStreamAndFailsOnAMissingSource() {
		// Runs background work inline on the calling thread, so each task has finished by the time
		// copy() idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CopyFilesTask task = new CopyFilesTask(activity);
		task.setSource(file("a.txt", "hello"));
		assertTrue(copy(task, "b.txt"));
		assertEquals("hello", read("b.txt"));
		// A single file ends at 100% with the default title.
		assertEquals("Copying files...", text(latest(), R.id.TVTitle));
		assertEquals("100%", text(latest(), R.id.TVPercent));

		file("dir/sub/c.txt", "deep");
		task = new CopyFilesTask(activity);
		task.setSource(new File(tmp.getRoot(), "dir"));
		assertTrue(copy(task, "copy"));
		// Folders are copied recursively, subfolders included.
		assertEquals("deep", read("copy/sub/c.txt"));

		task = new CopyFilesTask(activity);
		task.setTitle("Saving");
		task.setInputStreamSource(new ByteArrayInputStream("streamed".getBytes()));
		assertTrue(copy(task, "d.txt"));
		assertEquals("streamed", read("d.txt"));
		assertEquals("Saving", text(latest(), R.id.TVTitle));

		task = new CopyFilesTask(activity);
		task.setSource(new File(tmp.getRoot(), "missing.txt"));
		// A missing source reports failure and leaves no destination file.
		assertFalse(copy(task, "e.txt"));
		assertFalse(new File(tmp.getRoot(), "e.txt").exists());
	}

	@Test
	public void fileUtilsCopiesMovesMeasuresReadsWritesEmptiesAndDeletes() {
		String root = tmp.getRoot().getPath();
		File a = file("a.txt", "hello");
		FileUtils.writeByteArrayToFile(root + "/a.bin", new byte[]{1, 2, 3});
		assertEquals("hello", FileUtils.readFile(a.getPath()));
		assertEquals("", FileUtils.readFile(root + "/missing"));
		new File(root, "dir/sub").mkdirs();
		assertTrue(FileUtils.copy(a.getPath(), root + "/dir/b.txt"));
		assertFalse(FileUtils.copy(root + "/missing", root + "/dir/x.txt"));
		assertTrue(FileUtils.move(root + "/dir/b.txt", root + "/dir/sub/c.txt"));
		assertFalse(new File(root, "dir/b.txt").exists());
		assertEquals("hello", read("dir/sub/c.txt"));
		assertFalse(FileUtils.move(root + "/dir/sub/c.txt", root + "/none/c.txt"));
		assertEquals("hello", read("dir/sub/c.txt"));
		// Non-recursive counts only "dir", since a.txt and a.bin are files; recursive also counts
		// dir/sub, giving 2.
		assertEquals(1, FileUtils.countDirs(tmp.getRoot(), false));
		assertEquals(2, FileUtils.countDirs(tmp.getRoot(), true));
		// a.txt (5 bytes) plus a.bin (3) plus dir/sub/c.txt (5) gives 13.
		assertEquals(5 + 3 + 5, FileUtils.getSize(tmp.getRoot()));
		assertEquals("a (1).txt", FileUtils.getUniqueFilename("a.txt", root).getName());
		// The directory dir/sub does not make "sub" change, while the file "notes" makes "notes"
		// become "notes (1)"; the extension stays after the suffix, as in "a (1).txt".
		assertEquals("sub", FileUtils.getUniqueFilename("sub", root + "/dir").getName());
		file("notes", "");
		assertEquals("notes (1)", FileUtils.getUniqueFilename("notes", root).getName());
		assertTrue(FileUtils.assetExists(activity, "globallib.sql"));
		assertFalse(FileUtils.assetExists(activity, "missing.sql"));
		// 1536 bytes is 1.5 × 1024, so it prints "1.50 KB"; amounts under 1024 keep two decimals
		// in bytes, and zero prints "0 bytes".
		assertEquals("0 bytes 500.00 bytes 1.50 KB", FileUtils.formatBytes(0) + " " + FileUtils.formatBytes(500) + " " + FileUtils.formatBytes(1536));
		// Emptying removes the files but keeps the folder tree, so the size drops to 0 while
		// dir/sub remains.
		assertTrue(FileUtils.emptyDirs(root));
		assertEquals(0, FileUtils.getSize(tmp.getRoot()));
		assertTrue(new File(root, "dir/sub").isDirectory());
		FileUtils.delete(root + "/dir");
		assertFalse(new File(root, "dir").exists());
	}

	@Test
	public void fileToolsRulesTheProgramDoesNotReach() {
		String root = tmp.getRoot().getPath();
		file("notes", "n");
		file("dir/sub/x.txt", "x");
		assertEquals("notes (1)", FileTools.getUniqueFilename("notes", root).getName());
		// dir and dir/sub make 2 directories.
		assertEquals(2, FileTools.countDirs(tmp.getRoot(), true));
		assertTrue(FileTools.move(root + "/notes", root + "/dir/notes"));
		assertFalse(new File(root, "notes").exists());
		assertFalse(FileTools.move(root + "/dir/notes", root + "/none/notes"));
		assertEquals("n", read("dir/notes"));
		assertTrue(FileTools.emptyDirs(root));
		assertEquals(0, FileTools.getSize(tmp.getRoot()));
		assertTrue(new File(root, "dir/sub").isDirectory());
		assertTrue(FileTools.assetExists(activity, "globallib.sql"));
		assertFalse(FileTools.assetExists(activity, "missing.sql"));
	}

	@Test
	public void bitmapsAreSavedDecodedScaledRotatedCroppedAndCached() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				// Columns 0–9 and 30–39 are red and 10–29 green, so a centred 20x20 crop is all
				// green.
				bitmap.setPixel(x, y, x < 10 || x >= 30 ? Color.RED : Color.GREEN);
			}
		}
		Bitmap square = BitmapUtils.cropCenter(bitmap);
		assertArrayEquals(new int[]{20, 20, Color.GREEN, Color.GREEN},
				new int[]{square.getWidth(), square.getHeight(), square.getPixel(0, 0), square.getPixel(19, 19)});
		// A 90° turn swaps the sides, giving 20x40.
		Bitmap turned = BitmapUtils.rotateImage(bitmap, 90);
		assertEquals("20x40", turned.getWidth() + "x" + turned.getHeight());
		// a gallery pick has no file path to read EXIF from: the bitmap comes back as it is
		assertSame(bitmap, BitmapUtils.rotateImage(bitmap, Uri.parse("content://media/external/images/media/7")));

		File jpeg = new File(tmp.getRoot(), "p.jpg");
		BitmapUtils.saveJPEG(bitmap, jpeg);
		// The saved JPEG keeps the 40x20 size.
		assertArrayEquals(new int[]{40, 20}, BitmapUtils.getBitmapSize(jpeg.getPath()));
		Bitmap sampled = BitmapUtils.getBitmap(jpeg.getPath(), 10, 5);
		assertEquals("10x5", sampled.getWidth() + "x" + sampled.getHeight());
		// A width of 0 scales by height and keeps the 2:1 ratio, so a height of 10 gives a width
		// of 20.
		Bitmap scaled = BitmapUtils.getScaledBitmap(jpeg.getPath(), 0, 10);
		assertEquals("20x10", scaled.getWidth() + "x" + scaled.getHeight());

		BitmapCache cache = new BitmapCache();
		Bitmap cached = cache.load(jpeg.getPath(), 10, 5);
		assertEquals("10x5", cached.getWidth() + "x" + cached.getHeight());
		// The cache returns the first bitmap for a path even when asked for another size; a new
		// cache decodes a new one.
		assertSame(cached, cache.load(jpeg.getPath(), 40, 20));
		assertNotSame(cached, new BitmapCache().load(jpeg.getPath(), 10, 5));
	}
}
