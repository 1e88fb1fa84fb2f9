// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.InterstitialAd): no ad is ever
// filled; a load reports failure (no fill) to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.v("InterstitialAd", "no ad filled for " + adUnitId);
		final AdListener listener = adListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		Log.v("InterstitialAd", "show() called with no ad loaded");
	}
}
