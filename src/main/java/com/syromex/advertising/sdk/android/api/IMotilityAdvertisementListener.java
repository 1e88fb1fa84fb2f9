package com.syromex.advertising.sdk.android.api;

/***
 * A registered {@link IMotilityAdvertisementListener} is told whether an
 * advertisement was loaded or failed.
 */
public interface IMotilityAdvertisementListener {

	/**
	 * Called when an advertisement was loaded.
	 */
	public void onAdLoaded();

	/**
	 * Called when an advertisement could not be loaded.
	 */
	public void onAdFailed();

}
