package com.pelmerio.wifiarchive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that the start and the tests share: the phone's storage, its media store, its Wi-Fi and battery. */
public class Phone {
	/** Makes storage the phone's storage; Wi-Fi on shows it connected to "Home" at 127.0.0.1; the battery is full. */
	public static void setUp(File storage, boolean wifiOn) throws Exception {
		setUp(storage, wifiOn, 100);
	}

	/** The same, with the battery at level percent. */
	public static void setUp(File storage, boolean wifiOn, int battery) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(wifiOn);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home"); // getSSID() quotes it, as a phone does
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		// a phone always holds the last battery broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Stand-in for the phone's media store, which Robolectric lacks. As the phone's media scanner
	 * would, it answers from the storage itself: the images, audio or video collection lists every
	 * file under the storage whose type by name is image/*, audio/* or video/*, in the column that
	 * the query names.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// content://media/external/images/media, .../audio/media, .../video/media
			String kind = uri.getPathSegments().get(1).replaceFirst("s$", "") + "/";
			MatrixCursor cursor = new MatrixCursor(projection);
			try (Stream<Path> paths = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
				paths.filter(Files::isRegularFile).map(Path::toString).forEach(path -> {
					String type = URLConnection.guessContentTypeFromName(path);
					if (type != null && type.startsWith(kind)) cursor.addRow(new Object[] { path });
				});
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
