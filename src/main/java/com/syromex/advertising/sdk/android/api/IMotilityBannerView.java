package com.syromex.advertising.sdk.android.api;

import java.util.List;

/**
 * The normal BannerView.
 */
public interface IMotilityBannerView extends IMotilityConfiguration {

	/**
	 * Request a single banner advertisement and display it within the view.
	 *
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestSingleBanner(List<String> keywords, String identifier);

	/**
	 * Request rotating advertisements and display them inside the banner view.
	 *
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestRotatingBanners(List<String> keywords, String identifier);

}
