// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColonyAdAvailabilityListener).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
