// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColonyAd): an ad that is never shown.
package com.jirbo.adcolony;

public class AdColonyAd {

	public boolean shown() {
		return false;
	}
}
