package com.syromex.advertising.sdk.android.data;

public enum MotilityServiceAccessType {

	/** A banner. */
	BANNERSMALL("banner"),

	/** A notification with an icon and a short text on it. */
	BANNERNOTIFICATION("bannerNotification", "bnfc-inapp-usage"),
	
	/** A text notification with an icon and a short text dynamic title. */
	TEXTNOTIFICATION("notification", "tnfc-inapp-usage"),
	
	/** A rich media interstitial. */
	RICHMEDIA("richMedia"),	

	/**
	 * An ad to open a bigger view in the application on its click, containing
	 * text and other promotion material.
	 */
	APPWALL("appwall", "aw-inapp-usage"),

	/** A number of ads in a horizontal array. */
	APPSLIDER("appslider", "as-inapp-usage"),

	/** A dialog ad. */
	DIALOGAD("dialogAd"),

	/** The full size banner. */
	BANNERFULLSIZE("fullsizeBanner"),
	
	/** The video ad. */
	VIDEOAD("video");

	/**
	 * specialkey stays null for every type built with the one-argument constructor.
	 */
	private String	identifier, specialkey;

	private MotilityServiceAccessType(final String identifier) {
		this.identifier = identifier;
		this.specialkey = null;
	}

	private MotilityServiceAccessType(final String identifier, final String specialkey) {
		this.identifier = identifier;
		this.specialkey = specialkey;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * Exact, case-sensitive match on the identifier. Returns null for an unknown or null type.
	 */
	public static MotilityServiceAccessType getAdType(final String type) {
		for (MotilityServiceAccessType advType : MotilityServiceAccessType.values()) {
			if (advType.identifier.equals(type)) {
				return advType;
			}
		}
		return null;
	}

	/**
	 * Only BANNERNOTIFICATION, TEXTNOTIFICATION, APPWALL and APPSLIDER have a special key, so only
	 * they can be returned. Any other input, including null, gives null.
	 */
	public static MotilityServiceAccessType getSpecialType(final String type) {
		for (MotilityServiceAccessType advType : MotilityServiceAccessType.values()) {
			if (advType.specialkey != null) {
				if (advType.specialkey.equals(type)) {
					return advType;
				}
			}
		}
		return null;
	}
}
