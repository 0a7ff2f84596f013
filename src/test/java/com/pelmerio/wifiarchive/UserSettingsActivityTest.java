/*
 * Robolectric tests of the settings screen. Stored preferences fill the form on start. Choosing
 * HTTP or FTP resets the port field to that protocol's default and shows or hides the username
 * row. Save writes the form back and finishes; Back finishes without writing. A port outside the
 * accepted range is stored as 8000. The back test relies on no "port" key being stored when it
 * starts.
 */
package com.pelmerio.wifiarchive;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {
	/**
	 * The app's default preferences, written before the activity is built and read after Save.
	 */
	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Clicks the first view that shows the label's text. The test fails if no such view exists or
	 * if it has no click listener.
	 */
	private void click(UserSettingsActivity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	private EditText field(UserSettingsActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	@Test
	public void loadsSwitchesProtocolAndSaves() {
		// Values stored before the activity starts, which the form must show.
		preferences.edit().putString("protocol_type", "FTP").putInt("port", 2500).putString("password", "pw")
				.putString("username", "me").putBoolean("enable_wifi", true).commit();
		UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();

		assertTrue(((RadioButton) activity.findViewById(R.id.FTP)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LLUsername).getVisibility());
		assertEquals("2500", field(activity, R.id.ETPort).getText().toString());
		assertEquals("pw", field(activity, R.id.ETPassword).getText().toString());
		assertEquals("me", field(activity, R.id.ETUsername).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.CBEnableWifi)).isChecked());

		// Switching protocol overwrites the port field with that protocol's default, discarding
		// the stored 2500: 8000 for HTTP and 2121 for FTP. The username row is shown only for FTP.
		activity.findViewById(R.id.HTTP).performClick();
		assertEquals("8000", field(activity, R.id.ETPort).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.LLUsername).getVisibility());
		activity.findViewById(R.id.FTP).performClick();
		assertEquals("2121", field(activity, R.id.ETPort).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LLUsername).getVisibility());

		field(activity, R.id.ETUsername).setText("you");
		field(activity, R.id.ETPassword).setText("secret");
		// 65535 is the highest TCP port and is stored as typed. The checkbox click turns off the
		// Wi-Fi option, which was stored as true.
		field(activity, R.id.ETPort).setText("65535");
		activity.findViewById(R.id.CBEnableWifi).performClick();
		// Save writes every field and finishes; the protocol saved is FTP, the last one selected.
		click(activity, R.string.save);
		assertTrue(activity.isFinishing());
		assertEquals("FTP", preferences.getString("protocol_type", null));
		assertEquals(65535, preferences.getInt("port", 0));
		assertEquals("you", preferences.getString("username", null));
		assertEquals("secret", preferences.getString("password", null));
		assertFalse(preferences.getBoolean("enable_wifi", true));
	}

	@Test
	public void portOutsideTheRangeIsStoredAs8000() {
		// "1024" shows the lower bound is excluded, "65536" lies above the top, and "x" does not
		// parse; each is saved as 8000. With no protocol stored the form starts on HTTP, and that
		// is saved too.
		for (String port : new String[] { "1024", "65536", "x" }) {
			UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
			field(activity, R.id.ETPort).setText(port);
			click(activity, R.string.save);
			assertEquals(port, 8000, preferences.getInt("port", 0));
			assertEquals("HTTP", preferences.getString("protocol_type", null));
		}
		// 1025 is the lowest port that is stored as typed.
		UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		field(activity, R.id.ETPort).setText("1025");
		click(activity, R.string.save);
		assertEquals(1025, preferences.getInt("port", 0));
	}

	@Test
	public void backClosesWithoutSaving() {
		UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		// The field is edited but never saved.
		field(activity, R.id.ETPort).setText("3000");
		click(activity, R.string.back);
		assertTrue(activity.isFinishing());
		// Back must leave no "port" key at all, not even a default value.
		assertFalse(preferences.contains("port"));
	}
}
