// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColony): configuring does nothing
// and no ad is ever available.
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public class AdColony {

	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}

	// a tablet is a device whose screen is large or larger, as the SDK tells them apart
	public static boolean isTablet() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
