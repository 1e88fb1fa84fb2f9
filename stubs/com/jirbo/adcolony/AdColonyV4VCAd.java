// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColonyV4VCAd): a video-for-reward ad
// of a zone; no video is ever available, so showing it ends the attempt at once, unshown.
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {

	private final String zoneId;
	private AdColonyAdListener listener;

	public AdColonyV4VCAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	// no reward is set up for the zone here, so no view leads to one
	public int getRemainingViewsUntilReward() {
		return 0;
	}

	public void show() {
		Log.v("AdColony", "no video available in zone " + zoneId);
		if (listener != null)
			listener.onAdColonyAdAttemptFinished(this);
	}
}
