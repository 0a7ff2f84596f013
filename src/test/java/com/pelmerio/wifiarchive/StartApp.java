package com.pelmerio.wifiarchive;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs MainActivity in its host, Robolectric, and does the host's part only.
 * Options: --protocol HTTP|FTP, --port N, --password P, --username U, --storage DIR, --battery N, --seconds N.
 * The test runner runs the start method; the options go through system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) {
		String[] words = String.join(" ", args).trim().split("\\s+");
		for (int i = 0; i + 1 < words.length; i += 2) {
			System.setProperty("start." + words[i].replaceFirst("^--", ""), words[i + 1]);
		}
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String storage = System.getProperty("start.storage");
		File root = storage != null ? new File(storage) : Files.createTempDirectory("storage").toFile();
		Phone.setUp(root, true, Integer.getInteger("start.battery", 100));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String key : new String[]{"protocol_type", "password", "username"}) {
			String value = System.getProperty("start." + (key.equals("protocol_type") ? "protocol" : key));
			if (value != null) editor.putString(key, value);
		}
		if (System.getProperty("start.port") != null) editor.putInt("port", Integer.getInteger("start.port"));
		editor.commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Storage: " + root.getAbsolutePath());
		System.out.println("Address: " + ((TextView) activity.findViewById(R.id.TVUrl)).getText());

		// Instant reads the real clock; Robolectric's stands behind System.currentTimeMillis here.
		Instant end = Instant.now().plusSeconds(Long.getLong("start.seconds", Long.MAX_VALUE / 2000));
		while (Instant.now().isBefore(end)) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
