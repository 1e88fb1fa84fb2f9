// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColonyV4VCReward): the outcome of a
// video-for-reward view (never given here, since no video is shown).
package com.jirbo.adcolony;

/**
 * Only success is given here; the SDK's reward also gives name() and amount().
 */
public class AdColonyV4VCReward {

	private final boolean success;

	AdColonyV4VCReward(boolean success) {
		this.success = success;
	}

	public boolean success() {
		return success;
	}
}
