/*
 * Holds one ad as a mutable bean with plain getters and setters for its text, click target, media
 * paths, ad user id, beacon URIs and access type. Equality and hashing rest only on id and
 * clickUrl, so two instances with the same pair compare equal even when their text, media or type
 * differ.
 */
package com.syromex.advertising.sdk.android.data;

import java.net.URI;
import java.util.List;

/**
 * This class represents an Advertisement including its type and data: the
 * text, the click url, the image, icon label and video paths, the ad user id
 * and the beacons.
 */
public class Advertisement {

	private String id; // fuer reporting
	private String clickUrl;
	private String adText;
	private String imagePath;
	private String iconLabel;
	private String videoPath;

	private String aduserId;
	/**
	 * Stored and returned as the same list reference that was passed to the setter.
	 */
	private List<URI> beacons;
	private MotilityServiceAccessType advertisementType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getAdText() {
		return adText;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getIconLabel() {
		return iconLabel;
	}

	public void setIconLabel(String iconLabel) {
		this.iconLabel = iconLabel;
	}

	public MotilityServiceAccessType getAdvertisementType() {
		return advertisementType;
	}

	public void setAdvertisementType(MotilityServiceAccessType advertisementType) {
		this.advertisementType = advertisementType;
	}

	public List<URI> getBeacons() {
		return beacons;
	}

	public void setBeacons(List<URI> beacons) {
		this.beacons = beacons;
	}

	public String getAduserId() {
		return aduserId;
	}

	public void setAduserId(String aduserId) {
		this.aduserId = aduserId;
	}

	/**
	 * Combines only clickUrl and id, with null counted as 0, which matches the fields equals
	 * compares. Instances used as HashMap or HashSet keys stay findable as long as those two
	 * fields are not changed while stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clickUrl == null) ? 0 : clickUrl.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals an Advertisement,
		// even with the same id and clickUrl.
		if (getClass() != obj.getClass())
			return false;
		Advertisement other = (Advertisement) obj;
		// Two null clickUrls count as equal, and the same rule applies to id below.
		if (clickUrl == null) {
			if (other.clickUrl != null)
				return false;
		} else if (!clickUrl.equals(other.clickUrl))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Advertisement [id=" + id + ", clickUrl=" + clickUrl + ", adText=" + adText + ", imagePath=" + imagePath + ", iconLabel=" + iconLabel + ", videoPath=" + videoPath + ", aduserId=" + aduserId
				+ ", beacons=" + beacons + ", advertisementType=" + advertisementType + "]";
	}

}
