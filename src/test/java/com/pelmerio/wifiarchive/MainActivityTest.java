/*
 * Robolectric tests of the main screen. Each test sets up the simulated phone through Phone.setUp,
 * using a temporary storage folder with Wi-Fi on or off, and builds MainActivity through its
 * lifecycle. It then checks which panels are visible, the address and hint texts, the posted
 * notification, and what each button opens. Preferences are committed before the activity is built
 * so that the screen reads them on start. Buttons are found by their visible label rather than by
 * id.
 */
package com.pelmerio.wifiarchive;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Each test gets a fresh folder that becomes the phone's storage and is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Comes from the Robolectric application, so shadowOf can list the notifications the activity
	 * posted.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window for views whose text equals the string resource and clicks the
	 * first. found.get(0) throws if no view carries the label, and performClick returns false when
	 * no click listener is set, so either case fails the test.
	 */
	private void click(MainActivity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	@Test
	public void wifiOnShowsTheAddressAndTheNotificationForTheSavedProtocol() throws Exception {
		Phone.setUp(tmp.getRoot(), true);
		// A port the OS just reported free, so the server the activity starts can bind it.
		int port = Phone.freePort();
		// commit writes synchronously, so both values are stored before the activity reads them on
		// creation.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("protocol_type", "FTP").putInt("port", port).commit();
		// setup() runs create, start, resume and visible, so all start work is done before the
		// asserts.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.LLWifiOn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.LLWifiOff).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.LLAdMob).getVisibility());
		assertEquals(activity.getString(R.string.ftp), text(activity, R.id.TVProtocol));
		assertEquals("127.0.0.1:" + port, text(activity, R.id.TVUrl));
		// The SSID appears quoted, as WifiInfo.getSSID returns it.
		assertEquals("Connected at \"Home\"", text(activity, R.id.TVConnectedMsg));
		assertEquals(activity.getString(R.string.enter_following_address_ftp_client), text(activity, R.id.TVHint));
		// Notification id 0; its text is the protocol label followed directly by the address, with
		// no separator.
		Notification notification = shadowOf(notifications()).getNotification(0);
		assertEquals(activity.getString(R.string.ftp) + "127.0.0.1:" + port,
				shadowOf(notification).getContentText().toString());

		// Destroying the activity must remove its notification, as the size check confirms.
		controller.destroy();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void wifiOffShowsTheOffPanel() throws Exception {
		// With Wi-Fi off the screen shows the off panel and a "-" address, and posts no
		// notification.
		Phone.setUp(tmp.getRoot(), false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.LLWifiOff).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.LLWifiOn).getVisibility());
		assertEquals("-", text(activity, R.id.TVUrl));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void buttonsOpenTheFileManagerTheSettingsAndAbout() throws Exception {
		Phone.setUp(tmp.getRoot(), false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// getNextStartedActivity pops the most recent intent, so each check sees only the activity
		// started by the click just before it.
		click(activity, R.string.file_manager);
		assertEquals(FileManagerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, R.string.settings);
		assertEquals(UserSettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, R.string.about);
		// About shows a dialog rather than starting an activity.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		ArrayList<View> found = new ArrayList<>();
		// Both searches add to the same list, so the total of 2 counts matches of the app name and
		// of the version text formatted with "1.0" together.
		about.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
		about.getWindow().getDecorView().findViewsWithText(found, String.format(activity.getString(R.string.app_version), "1.0"), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(2, found.size());
	}
}
