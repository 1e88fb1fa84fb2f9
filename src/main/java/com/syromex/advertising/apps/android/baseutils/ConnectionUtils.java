/*
 * Static helpers that ask Android about the device connection: whether the active network is
 * connected, whether it is Wi-Fi, mobile or unknown, and the default browser user-agent string.
 * Each call reads the system services afresh, and nothing is cached between calls.
 */
package com.syromex.advertising.apps.android.baseutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

public class ConnectionUtils {	
	
	/**
	 * Log tag
	 */
	public static final String TAG = ConnectionUtils.class.getSimpleName();

	/**
	 * checks if a Internetconnection is established
	 * @return boolean value if Internet is on or off
	 */
	public static final boolean isInternetOn(Context adContext) {
		// Starts as false, so a missing ConnectivityManager and having no active network both
		// report offline.
		boolean isOnline = false;
		final ConnectivityManager connectionManager = (ConnectivityManager) adContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectionManager != null) {
			final NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
			if (activeNetwork != null) {
				isOnline = activeNetwork.isConnected();
			}
		}

		return isOnline;
	}
	
	public static final String CONNECTION_TYPE_WIFI = "wifi";
	public static final String CONNECTION_TYPE_MOBILE = "mobile";
	public static final String CONNECTION_TYPE_UNKNOWN = "unknown";

	/**
	 * returns the current networkType
	 * @param adContext
	 * @return Network type
	 */
	public static String getNetworkType(Context adContext){
		// This literal matches CONNECTION_TYPE_UNKNOWN, so the result stays unknown when there is
		// no service or no active network.
		String type = "unknown";
		ConnectivityManager connec = (ConnectivityManager)adContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connec != null && connec.getActiveNetworkInfo() != null) {
			// Any type other than Wi-Fi or mobile, for example ethernet, falls through to unknown.
			switch(connec.getActiveNetworkInfo().getType()) {
				case ConnectivityManager.TYPE_WIFI:
					type = CONNECTION_TYPE_WIFI;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					type = CONNECTION_TYPE_MOBILE;
					break;
				default:
					type = CONNECTION_TYPE_UNKNOWN;
			}
		}
				
		return type;
	}
	
	public static String getUserAgent(Context context) {
		// A short-lived WebView is created only to read its default user-agent. It is destroyed
		// right after so it keeps no resources.
		WebView temp = new WebView(context);
		String uaString = temp.getSettings().getUserAgentString();
		temp.destroy();
		return uaString;
	}
}
