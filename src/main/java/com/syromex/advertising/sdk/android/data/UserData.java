/*
 * Holds optional user demographics: birth date, year of birth, gender and a location.
 */
package com.syromex.advertising.sdk.android.data;

import java.util.Calendar;
import java.util.Date;

public class UserData {

	private Date	dayOfBirth;

	public enum GenderType {
		MALE, FEMALE, OTHER
	};

	private Integer		yob;
	private GenderType	gender;	

	private GeoData		geo;

	public Date getDayOfBirth() {
		return dayOfBirth;
	}

	public void setDayOfBirth(Date dayOfBirth) {

		this.dayOfBirth = dayOfBirth;

		// The year comes from the default Calendar and time zone; a null date clears dayOfBirth
		// but leaves any earlier yob in place.
		if (dayOfBirth != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.dayOfBirth);
			this.yob = Integer.valueOf(cal.get(Calendar.YEAR));
		}
	}
	
	public void setGender(GenderType gender) {		
		this.gender = gender;
	}
	
	public Integer getYob() {
		return yob;
	}

	public void setYob(Integer yob) {
		this.yob = yob;
	}
	
	public String getGender() {
		return this.gender.name();
	}	

	public GeoData getGeo() {
		return geo;
	}

	public void setGeo(GeoData geo) {

		// The passed geo object is tagged as a user location and then stored as that same
		// reference.
		geo.setType(GeoData.LocationType.USER);
		this.geo = geo;
	}
}
