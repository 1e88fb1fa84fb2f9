package com.syromex.advertising.sdk.android.api;

import com.syromex.advertising.sdk.android.data.UserData;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Interface for all configurable ad requester.
 */
public interface IMotilityConfiguration {

	/**
	 * Initializes this advertisement.
	 * 
	 * @param callbackListener
	 *            this listener is called after the advertisement was
	 *            loaded or failed
	 */
	public void initialize(IMotilityAdvertisementListener callbackListener);

	/**
	 * Sets the user data that is sent with advertisement requests.
	 * 
	 * @param userdata
	 *            the data of the current logged in user
	 */
	public void initializeUserData(UserData userdata);

	/**
	 * Activate the developer-test-mode.
	 * <br>Logging is kept on only for requests whose identifier is "Motility-TestApp-Debugmode".
	 */
	public void enableTestMode();

	/***
	 * Set any key-value pairs that are sent with advertisement requests.
	 * 
	 * @param customFields
	 *            a list of custom values.
	 */
	public void setCustomFields(List<NameValuePair> customFields);

}
