package com.valrenix.musica;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
	/**
	 * Whether the device has a connected network. Callers pass no Context, so the application is
	 * taken from ActivityThread.currentApplication, which is not public API and is reached by
	 * reflection. Without an application or a ConnectivityManager the answer is false.
	 */
	public static boolean isAvailable() {
		try {
			// currentApplication is static, hence invoke(null). A null result falls through to
			// false.
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if (context != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					return (networkInfo != null && networkInfo.isConnected());
				}
			}
		} catch (ReflectiveOperationException ex) {
		}
		// Also reached when reflection fails, so any lookup failure reads as no network.
		return false;
	}
}
