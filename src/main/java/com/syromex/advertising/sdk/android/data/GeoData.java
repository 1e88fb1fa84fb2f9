package com.syromex.advertising.sdk.android.data;

/**
 * Location data of an advertisement request and where it comes from.
 */
public class GeoData {

	/** origin of the location data.*/
	public enum LocationType {
		/** given by the user data of the app.*/
		USER
	}

	private LocationType	type;

	public void setType(LocationType type) {
		this.type = type;
	}
}
