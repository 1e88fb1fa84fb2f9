// Stand-in for the listener of the old AdMob mediation (com.google.ads) that receives a custom event's banner view.
package com.google.ads.mediation.customevent;

import android.view.View;

/**
 * Only onReceivedAd exists here; the SDK's listener also reports failures and clicks.
 */
public interface CustomEventBannerListener {

	void onReceivedAd(View view);
}
