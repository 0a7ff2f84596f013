/*
 * Installs fake packages through Robolectric's shadow package manager, each backed by an apk file
 * of a chosen byte size, then opens the applications screen. The test checks the list order and
 * row contents, then drives the detail dialog's Open, app-details and Cancel buttons. The static
 * install helper is shared with the file manager tests, which count user apps in the same way.
 */
package com.pelmerio.wifiarchive;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.globallib.util.FileTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the applications screen. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsActivityTest {
	/**
	 * The temporary folder holds the apk files and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Installs an app whose apk (sourceDir) has the given size. */
	static void install(File dir, String name, int size, boolean system) throws Exception {
		File apk = new File(dir, name + ".apk");
		// A zero-filled array of size bytes makes the file length equal to size, which the screen
		// shows and sorts by.
		Files.write(apk.toPath(), new byte[size]);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example." + name.toLowerCase();
		info.versionName = size + ".0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = name;
		info.applicationInfo.sourceDir = apk.getPath();
		// FLAG_SYSTEM marks the app as a system app, and the screen leaves it out.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void listsUserAppsLargestFirstAndOpensTheDetailDialog() throws Exception {
		install(tmp.getRoot(), "Small", 100, false);
		install(tmp.getRoot(), "Big", 5000, false);
		// System is the largest apk at 9000 bytes, yet it is absent from the expected names below
		// because it is flagged as a system app.
		install(tmp.getRoot(), "System", 9000, true);
		install(tmp.getRoot(), "Mid", 2048, false);
		ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.ListView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ApplicationsActivity.AppData) list.getAdapter().getItem(i)).name);
		}
		// this app itself (its apk is some hundred KB) is user-installed too
		assertEquals(Arrays.asList(activity.getString(R.string.app_name), "Big", "Mid", "Small"), names);
		// Position 2 is Mid, after this app and Big.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Mid", text(row, R.id.TVName));
		// The size cell uses the same formatter as the assertion, so this checks the byte count
		// that was passed in, not the formatting.
		assertEquals(FileTools.formatBytes(2048), text(row, R.id.TVSize));
		assertEquals("Version 2048.0", text(row, R.id.TVVersion));
		assertNotNull(((ImageView) row.findViewById(R.id.ImageView)).getDrawable());

		ComponentName main = new ComponentName("com.example.big", "com.example.big.Main");
		// Registering a launcher activity for com.example.big gives Open something to resolve; Mid
		// gets none, for the check at the end.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// Position 1 is Big.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("com.example.big", ((TextView) dialog.findViewById(R.id.TVPackage)).getText().toString());
		dialog.findViewById(R.id.BTOpen).performClick();
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		dialog.findViewById(R.id.BTAppDetails).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The settings intent points at the package through a "package:" URI.
		assertEquals("package:com.example.big", details.getDataString());
		dialog.findViewById(R.id.BTCancel).performClick();
		assertFalse(dialog.isShowing());

		// an app without a launcher activity: Open starts nothing
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// Mid has no launcher activity, so Open starts nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.BTOpen).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Reads a row's child text view as a plain string.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
