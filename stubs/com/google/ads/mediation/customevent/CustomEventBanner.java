// Stand-in for the banner custom event interface of the old AdMob mediation (com.google.ads):
// the mediation host calls requestBannerAd and destroy.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {

	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtras);

	void destroy();
}
