// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColonyAdListener).
package com.jirbo.adcolony;

public interface AdColonyAdListener {

	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
