// Stand-in for the Crittercism crash reporting SDK (com.crittercism.app.Crittercism): reports go nowhere.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	private Crittercism() {
	}

	public static void initialize(Context context, String appId) {
		Log.v("Crittercism", "crash reporting not available on this host");
	}
}
