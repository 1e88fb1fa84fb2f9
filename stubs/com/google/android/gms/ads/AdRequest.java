// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest): a request that no
// ad server answers.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {

	// the SDK's error code for a request that no ad filled
	public static final int ERROR_CODE_NO_FILL = 3;

	private final Set<String> testDevices;

	private AdRequest(Builder builder) {
		testDevices = new HashSet<String>(builder.testDevices);
	}

	@Override
	public String toString() {
		return "AdRequest test devices " + testDevices;
	}

	/**
	 * Only test devices are kept; the SDK's builder also takes keywords, location and extras.
	 */
	public static final class Builder {

		private final Set<String> testDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
