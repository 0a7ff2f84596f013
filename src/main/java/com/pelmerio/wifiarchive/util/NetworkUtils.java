package com.pelmerio.wifiarchive.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class NetworkUtils {

    /**
     * Returns the Wi-Fi IPv4 address in dotted form, or "" when the connection has none. The
     * WifiManager gives it as an int with the first byte lowest.
     */
    public static String getWifiIPAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "";
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
