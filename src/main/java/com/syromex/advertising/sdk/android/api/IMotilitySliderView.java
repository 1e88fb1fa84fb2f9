package com.syromex.advertising.sdk.android.api;

import java.util.List;

/**
 * View that requests app slider advertisements and shows them in place.
 */
public interface IMotilitySliderView extends IMotilityConfiguration {

	/**
	 * Request an app slider advertisement and show it inside the view.
	 * 
	 * @param keywords
	 *            Any additional keywords describing the current state of the
	 *            application.
	 * 
	 * @param identifier
	 *            Any additional description text.
	 */
	public void requestAds(List<String> keywords, String identifier);

}
