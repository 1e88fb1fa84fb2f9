package com.syromex.advertising.sdk.android.data;

/**
 * This class holds String constants, that a registered
 * BroadcastIntentReceivers, like the Motility AdView, might have to handle.
 * It is <b>highly recommended</b>, to check on the <a href=
 * "http://developer.android.com/guide/topics/security/permissions.html#enforcement "
 * >security enforcement</a> feature of Android.
 * 
 */
public final class IntentParameter {

	private IntentParameter() {
		// not instantiable, constants only
	}

	/** Request type of this Broadcast. */
	public static final String	AD_TYPE				= "motilityNetworkAdType";

	/** Indicates, if the terms for the SDK have been accepted. */
	public static final String	TERMS_CHECKED		= "motilityNetworkTermsChecked";

	/** The publishers identifier. */
	public static final String	PUBLISHER_APP_ID	= "motilityNetworkAppIdentifier";

	/** The url on the clicked ad. */
	public static final String	AD_URL				= "motilityNetworkAdUrl";

	/** The text on the clicked ad. */
	public static final String	AD_TEXT				= "motilityNetworkAdText";

	/** The image path for the clicked ad. */
	public static final String	AD_IMG				= "motilityNetworkAdImgPath";

	/** The video path for the clicked ad. */
	public static final String	AD_VIDEO			= "motilityNetworkAdVideoPath";

	/**
	 * Each value is the extra key a receiver reads from the broadcast. Changing a string breaks
	 * receivers that still look for the old key.
	 */
	public static final String	DUPLICATE			= "motilityNetworkDuplicate";

}
