// Stand-in for the Tapjoy offers SDK (com.tapjoy.TapjoyConnect): connects to no server, and its
// offer wall has no offers to show.
package com.tapjoy;

import java.util.Hashtable;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	private final String appId;

	private TapjoyConnect(String appId) {
		this.appId = appId;
	}

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, String> flags) {
		instance = new TapjoyConnect(appId);
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
		Log.v("TapjoyConnect", "no offers for app " + appId + " (currency " + currencyId + ")");
	}
}
