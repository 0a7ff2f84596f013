/*
 * Runs the database helpers against a real SQLite file opened by a Robolectric activity. Each test
 * first loads the globallib.sql asset and then checks plain queries, single-value selects, counts,
 * and the asynchronous query that shows a loading dialog until its listener gets the rows. JUnit
 * builds a new instance for each test, so each test gets its own activity and database handle, and
 * the @After method closes that handle.
 */
package com.pelmerio.globallib;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelmerio.globallib.database.AsyncQuery;
import com.pelmerio.globallib.database.SQLiteTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.pelmerio.globallib.DialogsTest.latest;
import static com.pelmerio.globallib.DialogsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SQLiteTools and AsyncQuery on a real SQLite database, filled from the asset globallib.sql. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteToolsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Both tests open the same "cities.db" name, so the first test starts by asserting that the
	 * city table does not exist yet.
	 */
	private final SQLiteDatabase db = activity.openOrCreateDatabase("cities.db", Context.MODE_PRIVATE, null);

	@After
	public void close() {
		db.close();
	}

	@Test
	public void runsTheSqlAssetThenQueriesSelectsAndCounts() {
		assertFalse(SQLiteTools.isTableExists("city", db));
		// The asset must be run before any query below, since it creates and fills the city table
		// that every later assertion reads.
		assertEquals(4, SQLiteTools.executeSQLFromFile(activity, db, "globallib.sql"));
		assertTrue(SQLiteTools.isTableExists("city", db));
		// The bound argument "1" skips the first row, and ordering by id gives Lisboa then Porto;
		// Porto's country comes back as an empty string, not as a missing key.
		assertEquals(List.of(Map.of("name", "Lisboa", "country", "PT"), Map.of("name", "Porto", "country", "")),
				SQLiteTools.query("select name, country from city where id > ? order by id", db, new String[]{"1"}));
		assertEquals(3, SQLiteTools.query("select * from city", db).size());
		assertEquals("São Paulo", SQLiteTools.selectSingle(db, "city", "name", new String[]{"country = 'BR'"}));
		// Conditions are joined so that all must hold: row 1 is the Brazilian city, so "id = 1"
		// and "country = 'PT'" match nothing, and selectSingle returns "".
		assertEquals("", SQLiteTools.selectSingle(db, "city", "name", new String[]{"id = 1", "country = 'PT'"}));
		assertEquals(3, SQLiteTools.count(db, "city", null));
		// With both conditions applied, only Lisboa has id > 1 and country PT, so the count is 1.
		assertEquals(1, SQLiteTools.count(db, "city", new String[]{"id > 1", "country = 'PT'"}));
	}

	@Test
	public void asyncQueryHandsTheRowsToItsListenerBehindThePreloader() {
		SQLiteTools.executeSQLFromFile(activity, db, "globallib.sql");
		// Running the task's background work inline still leaves its result posted to the main
		// looper, so the listener stays silent until the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<ArrayList<HashMap<String, String>>> results = new ArrayList<>();
		AsyncQuery.exec("select name from city where country = ?", new String[]{"PT"}, activity, db, results::add);
		// The preloader dialog must already be on screen before the looper runs the queued result.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Loading...", text(latest().findViewById(R.id.LLContent), R.id.TVTitle));
		// Idling delivers the posted result, which hands the rows to results::add and dismisses
		// the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(List.of(Map.of("name", "Lisboa"))), results);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
