/*
 * Holds the country and location signals gathered for a device: the SIM and network country codes,
 * the configured locale with its country, and a list of geocoded addresses. The setters normalize
 * as they store: both ISO setters upper-case their input, and the locale setter fills the locale
 * and its country together.
 */
package com.syromex.advertising.apps.android.baseutils;

import android.location.Address;

import java.util.List;
import java.util.Locale;

public class ApplicationLocationData {
	private String simCountryIso;
	private String networkCountryIso;
	private String configCountryIso;
	private Locale configLocale;
	private List<Address> adressLocations;
	
	public String getSimCountryIso() {
		return simCountryIso;
	}

	public String getNetworkCountryIso() {
		return networkCountryIso;
	}

	public String getConfigCountryIso() {
		return configCountryIso;
	}

	public Locale getConfigLocale() {
		return configLocale;
	}

	public List<Address> getAdressLocations() {
		return adressLocations;
	}

	public void setAdressLocations(List<Address> adressLocations) {
		this.adressLocations = adressLocations;
	}

	public void setSimCountryIso(String simCountryIso) {
		// Upper-casing with Locale.US gives the same result whatever the device language is. A
		// null argument throws NullPointerException here.
		this.simCountryIso = simCountryIso.toUpperCase(Locale.US);
	}

	public void setNetworkCountryIso(String networkCountryIso) {
		this.networkCountryIso = networkCountryIso.toUpperCase(Locale.US);
	}

	public void setConfigLocale(Locale configLocale) {
		// A null locale is ignored, so any earlier locale and country are kept. The two fields
		// only ever change together.
		if (configLocale != null) {
			this.configCountryIso = configLocale.getCountry();
			this.configLocale = configLocale;
		}
	}
}
