// Stand-in for the Fiksu app tracking SDK (com.fiksu.asotracking.FiksuTrackingManager): events go nowhere.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FiksuTrackingManager {

	private static final String TAG = "FiksuTrackingManager";

	private FiksuTrackingManager() {
	}

	public static void initialize(Application application) {
		Log.v(TAG, "tracking not available on this host");
	}

	public static void uploadRegistrationEvent(Context context, String username) {
		Log.v(TAG, "registration event not sent");
	}

	public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
		Log.v(TAG, "purchase event not sent: " + price + " " + currency);
	}
}
