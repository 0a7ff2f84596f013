package com.pelmerio.wifiarchive;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that the start and the tests share: the phone's storage and its Wi-Fi. */
public class Phone {
	/** Makes storage the phone's storage; Wi-Fi on shows it connected to "Home" at 127.0.0.1. */
	public static void setUp(File storage, boolean wifiOn) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(wifiOn);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"Home\"");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
