package com.syromex.advertising.sdk.android.api;

import com.syromex.advertising.sdk.android.data.AdvertisementType;

import java.util.List;

/**
 * Interface for all ad requester.
 */
public interface IMotilityAdRequester extends IMotilityConfiguration {

	/**
	 * Request a fullscreen notification ad.
	 * 
	 * @param templates
	 *            Any additional templates to be requested by your application.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestNotification(List<String> templates,
			List<String> keywords, String identifier);

	/**
	 * Request a fullscreen advertisement.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestInterstitial(List<String> keywords, String identifier);

	/**
	 * Request an appwall.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestAppWall(List<String> keywords, String identifier);

	/**
	 * Request a dialog ad.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestDialog(List<String> keywords, String identifier);

	/**
	 * Request a full size advertisement.
	 *
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestFullsizeBanner(List<String> keywords, String identifier);

	/**
	 * Request a video ad.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestVideo(List<String> keywords, String identifier);

	/**
	 * Requests a rich media advertisement.
	 *
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 *
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestRichMedia(List<String> keywords, String identifier);

	/**
	 * Request an advertisement of the given types.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param types
	 *            Filters the advertisement results.
	 *
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestAd(List<String> keywords,
			List<AdvertisementType> types, String identifier);

}
