/*
 * Tests the searchable spinner through its dialog by typing queries and reading back the filtered
 * rows, and tests the stroked text view by recording every text colour it sets while drawing. The
 * type helper idles every looper because the filter runs on its own thread and then publishes on
 * the main thread. Probe subclasses the stroked view so that each setTextColor call logs the
 * colour together with the paint's stroke width and style at that moment.
 */
package com.pelmerio.globallib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelmerio.globallib.widget.SearchableSpinner;
import com.pelmerio.globallib.widget.StrokedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.pelmerio.globallib.DialogsTest.latest;
import static com.pelmerio.globallib.DialogsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SearchableSpinner (with SearchableListDialog and SearchableAdapter) and StrokedTextView. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Types into the search field and waits for the filter, which runs on its own thread. */
	private List<String> type(String query) {
		((EditText) latest().findViewById(R.id.EditText)).setText(query);
		ListView list = latest().findViewById(R.id.ListView);
		List<String> rows = new ArrayList<>();
		// Idling every looper lets the filter thread finish its work, and the extra main-looper
		// idle afterwards applies the published results to the list.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are read through getView, so the result is the text that is actually displayed, not
		// the raw map.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	@Test
	public void spinnerFiltersAsYouTypeIgnoringAccentsAndCaseAndSelectsTheRow() throws Exception {
		ArrayList<HashMap<String, String>> cities = new ArrayList<>();
		for (String name : new String[]{"São Paulo", "Lisboa", "Santo André", "Porto"}) {
			HashMap<String, String> city = new HashMap<>();
			city.put("name", name);
			cities.add(city);
		}
		SearchableSpinner spinner = new SearchableSpinner(activity);
		activity.setContentView(spinner);
		spinner.setAdapter(new SimpleAdapter(activity, cities, android.R.layout.simple_spinner_dropdown_item,
				new String[]{"name"}, new int[]{android.R.id.text1}));
		// The dialog searches only the "name" key of each row map.
		spinner.getDialog().setFieldMatch("name");
		spinner.getDialog().setSearchFieldHint(R.string.search);
		spinner.getDialog().setNoResultsText(R.string.no_items);
		spinner.performClick();
		assertTrue(spinner.getDialog().isShowing());
		assertEquals("Search", ((EditText) latest().findViewById(R.id.EditText)).getHint().toString());

		// A query that matches nothing leaves the list empty and shows the no-results text in its
		// place.
		assertEquals(List.of(), type("xyz"));
		assertEquals(View.VISIBLE, latest().findViewById(R.id.TextView).getVisibility());
		assertEquals("No items", text(latest(), R.id.TextView));
		// "sao" and "SÃO P" both find São Paulo, so matching ignores both accents and letter case.
		assertEquals(List.of("São Paulo"), type("sao"));
		assertEquals(List.of("São Paulo"), type("SÃO P"));
		// "sa" keeps São Paulo and Santo André in their original order and drops Lisboa and Porto.
		assertEquals(List.of("São Paulo", "Santo André"), type("sa"));
		assertEquals(List.of("Santo André"), type("santo ANDRE"));
		ListView list = latest().findViewById(R.id.ListView);
		// Row 0 of the filtered list is Santo André, which sits at index 2 of the full list, so
		// the spinner's selected position becomes 2 and the dialog closes.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(2, spinner.getSelectedItemPosition());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		spinner.performClick();
		// Reopening the spinner and typing an empty query shows all four cities again.
		assertEquals(4, type("").size());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void strokedTextViewDrawsTheStrokeFromItsXmlAttributes() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.strokeColor, "#ff0000")
				.addAttribute(R.attr.strokeWidth, "2")
				.build();
		// With the attributes set, drawing sets the red stroke colour once while the paint is in
		// STROKE style at 6.0; without attributes, no stroke pass is recorded.
		assertEquals(List.of("ffff0000 6.0 STROKE"), strokes(new Probe(activity, attrs)));
		assertEquals(List.of(), strokes(new Probe(activity, null)));
	}

	/** The colours the view sets while it draws, with the paint's stroke at that moment. */
	private List<String> strokes(Probe view) {
		view.setText("Title");
		view.setTextColor(Color.BLUE);
		// The log starts only after the setup calls, so the blue colour set above is not recorded.
		view.seen = new ArrayList<>();
		view.layout(0, 0, 200, 60);
		view.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
		// After drawing, the view's text colour must be back to the colour set before the draw.
		assertEquals(Color.BLUE, view.getCurrentTextColor());
		// Entries for the blue fill colour are dropped, which leaves only the stroke-colour calls.
		view.seen.removeIf(s -> s.startsWith("ff0000ff"));
		return view.seen;
	}

	static class Probe extends StrokedTextView {
		List<String> seen;

		Probe(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setTextColor(int color) {
			super.setTextColor(color);
			// seen is still null while the superclass constructor runs, and any setTextColor call
			// made then is skipped instead of throwing.
			if (seen != null) {
				seen.add(Integer.toHexString(color) + " " + getPaint().getStrokeWidth() + " " + getPaint().getStyle());
			}
		}
	}
}
