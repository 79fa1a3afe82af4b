package com.garvalix.maktaba.sawtiya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Until init gives it a Context, a network counts as available
 * but neither Wi-Fi nor mobile.
 */
final class NetworkState {

	private static Context context;

	static void init(Context appContext) {
		context = appContext;
	}

	static boolean isAvailable() {
		if(context == null) {
			return true;
		}
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	static boolean isMobileDataOnly() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(int type) {
		if(context == null) {
			return false;
		}
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == type;
	}

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
