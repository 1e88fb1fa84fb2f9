/*
 * Maps each ad format to the identifier string it is known by.
 */
package com.syromex.advertising.sdk.android.data;

public enum AdvertisementType {
	
	RICHMEDIA("richMedia"),
	
	APPWALL("appwall"),
	
	DIALOGAD("dialogAd"),
	
	BANNERFULLSIZE("fullsizeBanner"),
	
	VIDEOAD("video");
	
	private String	identifier;

	private AdvertisementType(final String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * Linear, case-sensitive scan over values that returns null for an unknown or null type; for
	 * example, "Video" matches nothing.
	 */
	public static AdvertisementType getAdType(final String type) {
		for (AdvertisementType advType : AdvertisementType.values()) {
			if (advType.identifier.equals(type)) {
				return advType;
			}
		}
		return null;
	}

}
