/*
 * Static helpers only, behind a private constructor; isConnected needs
 * AndromoApplication.appContext set, and reports false when there is no active network or it is
 * not yet connected.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the network, through the application context.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	static boolean isConnected() {
		final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The app has no setting that limits downloads, so any connection allows them.
	 */
	static boolean isDownloadAllowed() {
		return isConnected();
	}
}
