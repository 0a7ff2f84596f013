/*
 * Drives the file manager screen over a temporary folder that is handed to Phone.setUp as storage.
 * The helpers build files with a chosen size and timestamp, start a fresh activity, read the
 * adapter's FileInfo rows, and act on the list and the latest dialog: tapping, long-pressing,
 * choosing a menu entry by its label text, typing into a prompt, and pressing on-screen buttons.
 * AsyncTask background work is queued on a paused executor, so the search tests decide when each
 * walk runs and when its results reach the main looper.
 */
package com.pelmerio.wifiarchive;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.globallib.util.FileTools;
import com.pelmerio.globallib.widget.MenuAdapter;
import com.pelmerio.wifiarchive.filemanager.FileInfo;
import com.pelmerio.wifiarchive.view.UsedSpaceBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the file manager. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Tasks wait in this executor until runAll is called, which lets the search tests stop between
	 * typing and walking.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private File storage;
	private FileManagerActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("phone");
		Phone.setUp(storage, true);
		// The executor override must be in place before start() builds the activity, so that every
		// task the screen launches lands in the paused queue.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private File file(String path, int size, long modified) throws Exception {
		File file = new File(storage, path);
		// Parent folders are created first, so nested paths such as "DCIM/Camera/a.txt" need no
		// separate setup.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		// Fixed timestamps make the modified-date sort predictable.
		file.setLastModified(modified);
		return file;
	}

	private void start() {
		// start() may be called twice in one test; the second activity is new and must restore any
		// order saved by the first.
		activity = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		list = activity.findViewById(R.id.ListView);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(row(i).getName());
		return names;
	}

	private FileInfo row(int position) {
		return (FileInfo) list.getAdapter().getItem(position);
	}

	private String label() {
		return ((TextView) activity.findViewById(R.id.TVCurrentPath)).getText().toString();
	}

	private void tap(String name) {
		// The name must be present in the list; otherwise indexOf returns -1 and the click goes to
		// an invalid position.
		int p = names().indexOf(name);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
	}

	private void longPress(String name, int item) {
		int p = names().indexOf(name);
		// The long-click listener is called directly with a null view, so it must work from the
		// position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, p, 0);
		choose(item);
	}

	/** Clicks the item of the menu dialog on screen that reads the text of label. */
	private void choose(int label) {
		// The menu dialog's list is the first child of its content layout.
		ListView menu = (ListView) content().getChildAt(0);
		for (int p = 0; p < menu.getAdapter().getCount(); p++) {
			if (menu.getAdapter().getItem(p).toString().equals(activity.getString(label))) {
				menu.performItemClick(menu.getAdapter().getView(p, null, menu), p, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(label));
	}

	private ViewGroup content() {
		return ShadowDialog.getLatestDialog().findViewById(com.pelmerio.globallib.R.id.LLContent);
	}

	private void button(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Types text into the prompt on screen and presses OK. */
	private void prompt(String text) {
		((EditText) ((ViewGroup) content().getChildAt(0)).getChildAt(0)).setText(text);
		button(com.pelmerio.globallib.R.id.BTPositive);
	}

	/** Clicks the screen's button that reads the text of label. */
	private void press(int label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text matches; the label must appear on screen at least once.
		found.get(0).performClick();
	}

	/** Opens the options menu and clicks the items that read the texts of labels, one after the other. */
	private void menu(int... labels) {
		press(R.string.menu);
		for (int label : labels) choose(label);
	}

	@Test
	public void rootListsStorageAndCollectionsAndOpensFoldersWithHistory() throws Exception {
		file("DCIM/Camera/a.txt", 3, 1000);
		// The 40 files plus the Camera folder give DCIM 41 entries, enough to scroll to position
		// 20 and check that the scroll is restored.
		for (int i = 0; i < 40; i++) file("DCIM/f" + (100 + i) + ".txt", 1, 1000);
		file("notes.txt", 5, 1000);
		file("Pictures/a.png", 1, 1000);
		file("Pictures/b.png", 1, 1000);
		file("Music/song.mp3", 1, 1000);
		ApplicationsActivityTest.install(tmp.getRoot(), "User", 10, false);
		ApplicationsActivityTest.install(tmp.getRoot(), "System", 10, true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("favorite_files", storage + "/notes.txt").commit();
		start();

		assertEquals(activity.getString(R.string.folders), label());
		assertEquals(Arrays.asList("Internal storage", "Favorites", "Applications", "Images", "Musics", "Videos"), names());
		int[] counts = new int[5];
		// Rows 1 to 5 are the collections: Favorites 1, Applications 2 (this app and User, but not
		// the system app), Images 2, Musics 1, Videos 0.
		for (int i = 0; i < 5; i++) counts[i] = row(i + 1).getCount();
		// applications: this app and User
		assertArrayEquals(new int[] { 1, 2, 2, 1, 0 }, counts);
		UsedSpaceBar bar = list.getAdapter().getView(0, null, list).findViewById(R.id.UsedSpaceBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(storage.getTotalSpace(), bar.getTotalSize());

		tap("Internal storage");
		// Folders come before files.
		assertEquals(Arrays.asList("DCIM", "Music", "Pictures", "notes.txt"), names());
		tap("DCIM");
		// The scroll position is recorded as the folder is left and must come back on Back (20
		// below), while the newly opened folder starts at the top (0).
		list.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		tap("Camera");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Internal storage/DCIM/Camera", label());
		assertEquals(Arrays.asList("a.txt"), names());
		assertEquals(0, list.getFirstVisiblePosition());
		press(R.string.back);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Internal storage/DCIM", label());
		assertEquals(41, names().size());
		assertEquals(20, list.getFirstVisiblePosition());
		activity.onBackPressed();
		// Two Back presses climb from DCIM to Internal storage, then to the root.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.folders), label());
		assertEquals(6, names().size());

		tap("Images");
		assertEquals("Images", label());
		assertEquals(Arrays.asList("a.png", "b.png"), names());
		press(R.string.back);
		tap("Favorites");
		assertEquals(Arrays.asList("notes.txt"), names());
		press(R.string.back);
		tap("Applications");
		// Applications opens a separate screen instead of listing items here.
		assertEquals(ApplicationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		press(R.string.back);
		// Back at the root finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sortsByEachFieldBothWaysAndKeepsTheOrder() throws Exception {
		file("d/b.txt", 30, 1_000_000);
		file("d/a.txt", 10, 3_000_000);
		file("d/c.txt", 20, 2_000_000);
		// Folder e holds x, yet the expected orders treat e as size 0 with the newest date, so it
		// sorts last by date and first by ascending size.
		file("d/e/x", 1, 500_000); // folder e: size 0, modified now
		start();
		tap("Internal storage");
		tap("d");
		assertEquals("e", names().get(0)); // by type, descending: folders first
		menu(R.string.order_by, R.string.name);
		// Name sorting is descending at this point: e, c, b, a.
		assertEquals(Arrays.asList("e", "c.txt", "b.txt", "a.txt"), names());
		menu(R.string.order_by, R.string.ascending_order);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "e"), names());
		menu(R.string.order_by, R.string.type);
		// By type in ascending order, the folder moves to the end.
		assertEquals("e", names().get(3));
		menu(R.string.order_by, R.string.modified_date);
		// Ascending by date: b at 1,000,000, c at 2,000,000, a at 3,000,000, then e.
		assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt", "e"), names());
		menu(R.string.order_by, R.string.size);
		// Ascending by size: e 0, a 10, c 20, b 30.
		assertEquals(Arrays.asList("e", "a.txt", "c.txt", "b.txt"), names());
		menu(R.string.order_by, R.string.descending_order);
		assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt", "e"), names());

		start();
		tap("Internal storage");
		tap("d");
		// The fresh activity shows size descending, so the chosen field and direction outlive the
		// activity.
		assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt", "e"), names());
		menu();
		assertEquals("Size (descending)", ((MenuAdapter.MenuItem) ((ListView) content().getChildAt(0)).getAdapter().getItem(2)).description);
		choose(R.string.order_by);
		// After the reload, the order-by menu marks positions 3 and 5 as selected.
		assertArrayEquals(new int[] { 3, 5 }, ((MenuAdapter) ((ListView) content().getChildAt(0)).getAdapter()).getSelectedPositions());
	}

	@Test
	public void createsFoldersAndFilesInsideAFolderOnly() throws Exception {
		start();
		menu(R.string.create_folder);
		// At the root, creating a folder or a file is refused with a toast.
		assertEquals(activity.getString(R.string.you_can_not_create_a_folder_here), ShadowToast.getTextOfLatestToast());
		String refused = activity.getString(R.string.you_can_not_create_a_file_here);
		menu(R.string.create_file);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// Resetting the toast log makes the next assertion prove that Favorites raises its own
		// refusal.
		ShadowToast.reset();
		tap("Favorites");
		menu(R.string.create_file);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		press(R.string.back);

		tap("Internal storage");
		menu(R.string.create_folder);
		prompt("new");
		assertTrue(new File(storage, "new").isDirectory());
		assertEquals(Arrays.asList("new"), names());
		menu(R.string.create_folder);
		prompt("new");
		// A duplicate folder name raises a toast and leaves the prompt open.
		assertEquals(activity.getString(R.string.there_is_already_a_folder_with_that_name), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tap("new");
		menu(R.string.create_file);
		prompt("n.txt");
		assertTrue(new File(storage, "new/n.txt").isFile());
		assertEquals(Arrays.asList("n.txt"), names());
		menu(R.string.exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressRenamesDeletesAfterAskingSharesAndShowsInformation() throws Exception {
		file("d/a.txt", 2048, 1000);
		start();
		// Position 0 is Internal storage; a long press there opens no dialog at all.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertNull(ShadowDialog.getLatestDialog()); // no menu for a storage unit or a collection
		tap("Internal storage");
		longPress("d", R.string.information);
		String info = ((TextView) ((ViewGroup) content().getChildAt(0)).getChildAt(0)).getText().toString();
		assertTrue(info, info.contains("Name: d\nType: Folder\n"));
		// The folder's size is 2048, the size of the one file it contains.
		assertTrue(info, info.contains("Size: " + FileTools.formatBytes(2048) + "\nPath: " + storage + "/d"));
		button(com.pelmerio.globallib.R.id.BTPositive);
		longPress("d", R.string.share);
		// Sharing a folder is refused and starts nothing.
		assertEquals(activity.getString(R.string.only_files_can_be_sent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap("d");
		longPress("a.txt", R.string.rename);
		// Renaming to .png changes the type reported when sharing: image/png below.
		prompt("b.png");
		assertEquals(Arrays.asList("b.png"), names());
		assertTrue(new File(storage, "d/b.png").isFile());
		longPress("b.png", R.string.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(Uri.fromFile(new File(storage, "d/b.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		longPress("b.png", R.string.delete);
		assertEquals("Do you really want to delete \"b.png\"?", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(com.pelmerio.globallib.R.id.TVMessage)).getText().toString());
		// Cancelling the confirmation leaves the file in place.
		button(com.pelmerio.globallib.R.id.BTNegative);
		assertTrue(new File(storage, "d/b.png").isFile());
		longPress("b.png", R.string.delete);
		button(com.pelmerio.globallib.R.id.BTPositive);
		assertFalse(new File(storage, "d/b.png").exists());
		assertEquals(0, names().size());
	}

	@Test
	public void favoritesAreAddedAndRemoved() throws Exception {
		file("a.txt", 1, 1000);
		// Naming the folder "a,b" checks that a comma in a name still counts as one favorite: the
		// count is 2, not 3.
		file("a,b/c.txt", 1, 1000);
		start();
		tap("Internal storage");
		longPress("a.txt", R.string.add_to_favorites);
		longPress("a,b", R.string.add_to_favorites);
		press(R.string.back);
		assertEquals(2, row(names().indexOf("Favorites")).getCount());
		tap("Favorites");
		// The folder is listed before the file in Favorites too.
		assertEquals(Arrays.asList("a,b", "a.txt"), names());
		longPress("a.txt", R.string.remove_from_favorites);
		assertEquals(Arrays.asList("a,b"), names());
	}

	@Test
	public void aRemovablePrimaryStorageWithoutItsVariableLeavesTheRootToTheCollections() {
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		start();
		assertEquals(Arrays.asList("Favorites", "Applications", "Images", "Musics", "Videos"), names());
	}

	@Test
	public void opensAFileThroughTheFileProviderOrToasts() throws Exception {
		// A zero-byte file is created first and then overwritten with "hello", which is read back
		// through the content URI.
		Files.write(file("a.txt", 0, 1000).toPath(), "hello".getBytes());
		start();
		tap("Internal storage");
		tap("a.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("text/plain", view.getType());
		// The intent carries only the read grant, and the data is a content URI rather than a file
		// path.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
		assertEquals("hello", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

		// With activity checking on, starting an intent that no activity handles fails, so the tap
		// falls back to the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("a.txt");
		assertEquals(activity.getString(R.string.this_file_can_not_be_opened), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchAsYouTypeFindsHighlightsAndCounts() throws Exception {
		file("docs/Report.TXT", 1, 1000);
		file("docs/old/rep-rep.txt", 1, 1000);
		file("music/x.mp3", 1, 1000);
		file("reports/y.txt", 1, 1000);
		start();
		EditText keyword = activity.findViewById(R.id.ETKeyword);
		keyword.setText("r");
		// The keyword becomes "rEP"; the label reports searching before any walk has run.
		keyword.append("EP");
		assertEquals("Searching... 0 found", label());
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the queued walk; its results wait on the main looper until the steps below.
		background.runAll();
		// A single main-looper task delivers the first published match, giving "1 found".
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Searching... 1 found", label());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Search done: 3 found", label());
		List<String> found = names();
		Collections.sort(found);
		// Matching ignores case and covers folder names too: Report.TXT, rep-rep.txt and the
		// reports folder, but neither x.mp3 nor y.txt.
		assertEquals(Arrays.asList("Report.TXT", "rep-rep.txt", "reports"), found);
		int p = names().indexOf("rep-rep.txt");
		TextView name = list.getAdapter().getView(p, null, list).findViewById(R.id.TVName);
		Spanned spanned = (Spanned) name.getText();
		BackgroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
		assertEquals(2, spans.length);
		// Both occurrences in "rep-rep.txt" are highlighted; the second starts at index 4, after
		// "rep-".
		assertEquals(4, spanned.getSpanStart(spans[1]));

		keyword.setText("");
		tap("Internal storage");
		tap("docs");
		// Searching inside docs walks only that subtree, so reports is not found and the total is
		// 2.
		keyword.setText("rep");
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Search done: 2 found", label());
		keyword.setText("");
		// Clearing the keyword goes back to the folder that was open, with its normal listing.
		assertEquals("Internal storage/docs", label());
		assertEquals(Arrays.asList("old", "Report.TXT"), names());
	}

	@Test
	public void searchTypedQuicklyShowsOnlyTheLastKeywordsRows() throws Exception {
		file("n.txt", 1, 1000);
		file("no.txt", 1, 1000);
		file("not.txt", 1, 1000);
		start();
		EditText keyword = activity.findViewById(R.id.ETKeyword);
		for (String text : new String[] { "n", "no", "not" }) {
			keyword.setText(text);
			background.runAll(); // each walk publishes before the screen takes its rows
		}
		// Each keyword's walk has run by this point, and after idling only the last keyword's
		// match is listed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("not.txt"), names());
		assertEquals("Search done: 1 found", label());
	}
}
