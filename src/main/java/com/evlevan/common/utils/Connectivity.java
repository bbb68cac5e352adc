/*
 * Both checks read the active network from ConnectivityManager and answer false when the service
 * or the active network is missing.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class Connectivity {
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// Wi-Fi counts only when it is the active, connected network.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
